package com.midevan.carrot.request;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.fileupload.FileItem;

/**
 * 업로드된 파일 하나
 */
public class FileStorage
{
    /**
     * 업로드된 파일
     */
    private FileItem fileItem = null;

    /**
     * 클라이언트 경로를 뺀 파일명
     */
    private String fileName = null;

    FileStorage(FileItem fileItem)
    {
        String name = fileItem.getName();

        this.fileItem = fileItem;
        this.fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /**
     * 파일을 dirPath 폴더에 자신의 파일명으로 저장한다.
     *
     * @param dirPath 저장 폴더
     * @throws Exception
     */
    public void saveFile(String dirPath) throws Exception
    {
        fileItem.write(new File(dirPath, fileName));
    }

    /**
     * dirPath 폴더에서 fileNames 의 파일들을 삭제한다.
     *
     * @param dirPath   파일 폴더
     * @param fileNames 삭제할 파일명 목록
     */
    public static void deleteFile(String dirPath, ArrayList fileNames)
    {
        for (int i = 0; fileNames != null && i < fileNames.size(); i++)
        {
            new File(dirPath, (String) fileNames.get(i)).delete();
        }
    }
}
