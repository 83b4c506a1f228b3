package com.midevan.carrot.request;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups uploaded files by form field name. Each name maps to an ArrayList of FileStorage kept in
 * the order the files were added.
 */
final class FileForm
{

    /**
     * file의 정보를 저장하는 HashMap
     */
    private HashMap fileStorage = null;
 
    /**
     * Default 생성자.
     */
    public FileForm()
    {
        fileStorage = new HashMap();
    }


    /**
     * 파라미터 값에 해당하는 파일들을 내포하고 있는 FileStorage 객체의 리스트를 반환한다.
     *
     * @param paramId  파라미터 값 (폼 필드명).
     * @return FileStorage 객체 목록, 해당하는 file이 없는 경우에는 null을 반환한다.
     */
    public ArrayList getFileStorageList(String paramId)
    {
        // Returns the stored list itself, so a caller's changes show up here. An unknown name
        // gives null.
        return (ArrayList) fileStorage.get(paramId);
    }


    /**
     * 파라미터 값에 해당하는 첫번째 파일에 대한 정보를 제공하는 FileStorage 객체를 반환한다.
     *
     * @param paramId 파라미터 값 (폼 필드명).
     * @return FileStorage 객체.
     *         해당하는 file이 없는 경우에는 null을 반환한다.
     *         해당 attribute가 해당 file의 개수가 2이상일 때, 파일의 개수에 대한 체크를 수행하지 않고,
     *         해당 파일 중 첫번째 파일에 대한 정보를 중계한다.
     */
    public FileStorage getFileStorage(String paramId)
    {
        FileStorage result = null;
        ArrayList   fileInfo = getFileStorageList(paramId);

        // Extra files under the same name are ignored here.
        if(fileInfo != null && fileInfo.size() > 0)
            result = (FileStorage) fileInfo.get(0);

        return result;
    }
    
    /**
     * FileStorage를 ArrayList에 저장한다.
     *
     * @param paramId    parameter 값
     * @param fileInfo   저장하고자 하는 FileStorage구조체 정보
     */
    public void setFileStorage(String paramId, FileStorage fileInfo)
    {
        // A repeated name appends to the existing list rather than replacing it.
        if(fileStorage.containsKey(paramId))
        {
            ArrayList tempStorage = (ArrayList) fileStorage.get(paramId);
            
            tempStorage.add(fileInfo);
            fileStorage.put(paramId, tempStorage);
        }
        else
        {
            ArrayList tempStorage = new ArrayList();
            tempStorage.add(fileInfo);
            fileStorage.put(paramId, tempStorage);
        }
    }
}
