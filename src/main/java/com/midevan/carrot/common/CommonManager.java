package com.midevan.carrot.common;

import com.midevan.carrot.pool.PoolHandler;
import com.midevan.carrot.property.CommonProperty;
import com.midevan.carrot.request.FileStorage;
import com.midevan.carrot.request.SmartRequest;

import java.sql.Connection;
import java.util.ArrayList;

public class CommonManager extends PoolHandler {

	protected boolean isCommit;

	protected Connection conn;

	/**
	 * This method will store the uploaded files of the given parameter into
	 * the directory given by the property <code>filePathName</code>.
	 *
	 * The detail implementation is in {@link FileStorage}.
	 *
	 * @param srequest
	 *            request holding the uploaded files
	 * @param parameterName
	 *            attribute name(html form element)
	 * @param filePathName
	 *            property key of the storage directory
	 * @exception Exception
	 *                등록 중 문제시 발생
	 */
	public void saveFile(SmartRequest srequest, String parameterName, String filePathName) throws Exception {
		// A parameter with no uploaded files gives null, and then nothing is saved.
		ArrayList<FileStorage> fileStorageList = srequest.getFileStorageList(parameterName);

		for (int i = 0; fileStorageList != null && i < fileStorageList.size(); i++) {
			FileStorage fileStorage = fileStorageList.get(i);
			// filePathName is a property key, not a path; the directory comes from CommonProperty
			// and is looked up again for each file.
			fileStorage.saveFile(CommonProperty.getProperty(filePathName));
		}
	}

	/**
	 * This method will delete the stored files named by the values of the
	 * given parameter from the directory given by the property
	 * <code>filePathName</code>.
	 *
	 * @param srequest
	 *            request holding the file names
	 * @param parameterName
	 *            attribute name(html form element)
	 * @param filePathName
	 *            property key of the storage directory
	 * @exception Exception
	 *                삭제 중 문제시 발생
	 */
	public void deleteFile(SmartRequest srequest, String parameterName, String filePathName) throws Exception {

		// The names to delete are the values of the request parameter, taken relative to the
		// directory named by the property key.
		FileStorage.deleteFile(CommonProperty.getProperty(filePathName), srequest.getParameterList(parameterName));

	}

}
