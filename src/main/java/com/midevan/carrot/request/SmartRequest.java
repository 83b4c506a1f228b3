/*
 * Wraps a servlet request so callers read parameters and uploaded files the same way whether or
 * not the body is multipart. The constructor decides once. For multipart it parses every item with
 * Commons FileUpload, putting form fields into parameters and named file parts into fileForm.
 * Otherwise parameters stays null, and each lookup falls through to the servlet request. Parsing
 * reads the request body inside the constructor.
 */
package com.midevan.carrot.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 일반 요청과 multipart/form-data 요청의 파라미터, 업로드 파일을 같은 방법으로 제공한다.
 */
public class SmartRequest
{
    private HttpServletRequest request = null;

    /**
     * multipart 요청의 파라미터 (이름 - ArrayList), 일반 요청이면 null
     */
    private HashMap parameters = null;

    private FileForm fileForm = new FileForm();

    /**
     * 생성자. multipart 요청이면 폼 필드와 업로드 파일을 읽어 둔다.
     *
     * @param request
     * @throws Exception
     */
    public SmartRequest(HttpServletRequest request) throws Exception
    {
        this.request = request;

        if (ServletFileUpload.isMultipartContent(request))
        {
            parameters = new HashMap();
            // The request's declared charset decodes field values. When it is null, getString()
            // uses the library's default instead.
            String encoding = request.getCharacterEncoding();
            List items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);

            for (Iterator iter = items.iterator(); iter.hasNext();)
            {
                FileItem item = (FileItem) iter.next();

                if (item.isFormField())
                {
                    // A repeated field name appends to the same list in arrival order, so a field
                    // sent twice yields two values.
                    ArrayList values = (ArrayList) parameters.get(item.getFieldName());
                    if (values == null)
                    {
                        values = new ArrayList();
                        parameters.put(item.getFieldName(), values);
                    }
                    values.add(encoding == null ? item.getString() : item.getString(encoding));
                }
                else if (item.getName() != null && !item.getName().equals(""))
                {
                    // File parts whose name is null or empty are skipped. Each other part is
                    // stored in fileForm under its field name.
                    fileForm.setFileStorage(item.getFieldName(), new FileStorage(item));
                }
            }
        }
    }

    /**
     * 파라미터 값들, 없으면 null
     */
    public String[] getParameterArray(String name)
    {
        if (parameters == null)
        {
            // Non-multipart requests go straight to the servlet API.
            return request.getParameterValues(name);
        }

        ArrayList values = (ArrayList) parameters.get(name);
        return values == null ? null : (String[]) values.toArray(new String[values.size()]);
    }

    /**
     * 파라미터 값들의 목록, 없으면 null
     */
    public ArrayList getParameterList(String name)
    {
        String[] values = getParameterArray(name);
        // The fixed-size Arrays.asList view is wrapped in a new ArrayList so the returned list can
        // grow or shrink.
        return values == null ? null : new ArrayList(Arrays.asList(values));
    }

    /**
     * 폼 필드에 업로드된 파일(FileStorage)들의 목록, 없으면 null
     */
    public ArrayList getFileStorageList(String name)
    {
        return fileForm.getFileStorageList(name);
    }
}
