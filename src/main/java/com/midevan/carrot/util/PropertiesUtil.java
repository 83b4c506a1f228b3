/*
 * Finds and loads configuration files. searchConfFile turns a file name into a path by trying
 * three places in order: the context directory, its WEB-INF subdirectory, and then each entry of
 * the java.class.path system property. getProperties reads a Properties object from such a path.
 * Neither method throws: load failures print a stack trace, and a failed search returns the bare
 * file name.
 */
package com.midevan.carrot.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class PropertiesUtil {

	private PropertiesUtil() {

	}

	/**
	 * Returns null if the file cannot be opened; if load throws partway, the partly filled
	 * Properties object is returned.
	 */
	public static Properties getProperties (String confFileName) {
		Properties props = null;
		File confFile = null;
		FileInputStream confStream = null;

		try {
			confFile = new File (confFileName);
			confStream = new FileInputStream (confFile);
			props =  new Properties ();
			props.load (confStream);
		} catch (Exception e) {
			try {
				if (confStream != null) confStream.close();
			} catch (Exception ce) {
				ce.printStackTrace();
			}

			e.printStackTrace();
		} finally {
			try {
				if (confStream != null) confStream.close();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
 		}

		return props;
	}

	public static String searchConfFile (String fileName) {
		return PropertiesUtil.searchConfFile ("", fileName);
	}

	/**
	 * Returns the absolute path of the first existing candidate, so a file in an earlier location
	 * hides any later one.
	 */
	public static String searchConfFile (String contextPath, String fileName) {
		String ret = null;
		File tmpFile = null;

		// contextPath의 마지막이 경로분리자 이냐 아니냐
		boolean isLastSeparator = false;

		// Checks only the last character, so that joining with fileName does not double the
		// separator.
		if (StringUtil.isNotNull(contextPath) && contextPath.substring(contextPath.length() - 1).equals(File.separator)) {
			isLastSeparator = true;
		}


		// 1. 컨텍스트 경로 바로 아래
		if (isLastSeparator) {
			tmpFile = new File (contextPath + fileName);
		} else {
			tmpFile = new File (contextPath + File.separator + fileName);
		}

		if (tmpFile.exists()) {
			ret = tmpFile.getAbsolutePath ();
		} else {
			// 2. 컨텍스트 경로의 WEB-INF 아래
			if (isLastSeparator) {
				tmpFile = new File (contextPath + "WEB-INF" + File.separator + fileName);
			} else {
				tmpFile = new File (contextPath + File.separator + "WEB-INF" + File.separator + fileName);
			}
			
			if (tmpFile.exists()) {
				ret = tmpFile.getAbsolutePath ();
			} else { // 3. 클래스패스의 각 경로 아래
				String tmpFileName = fileName;

				// 파일명에 경로목록 분리자가 있으면 그 뒤쪽만 사용
				if (fileName.indexOf (File.pathSeparator) > -1) {
					// Keeps only the text after the first path-list separator, so "x:app.conf" on
					// Unix becomes "app.conf".
					tmpFileName = fileName.substring (fileName.indexOf (File.pathSeparator) + 1);
				}

				// 경로 구하기
				String classPath = System.getProperty("java.class.path");
				int tempcounter = 0, separatorCount = 0;

				// 경로사이의 분리자 갯수를 세기
				for (tempcounter = 0; tempcounter < classPath.length(); tempcounter++) {
					if (classPath.charAt(tempcounter) == File.pathSeparatorChar) {
						separatorCount++;
					}
				}

				String classlist[] = new String[separatorCount + 1];

				// 각 경로분리자 별로 문자열을 저장
				for (tempcounter = 0; tempcounter < separatorCount; tempcounter++) {
					if(tempcounter == 0) {
						classlist[tempcounter] = classPath.substring(0, classPath.indexOf(File.pathSeparator));
						ret = classPath.substring(classPath.indexOf(File.pathSeparator) + 1, classPath.length());
					} else {
						classlist[tempcounter] = ret.substring(0, ret.indexOf(File.pathSeparator));
						ret = ret.substring(ret.indexOf(File.pathSeparator) + 1, ret.length());
					}
				}

				// 마지막 분리자 뒤의 경로
				classlist[separatorCount] = (separatorCount == 0) ? classPath : ret;

				// ret still holds leftover classpath text and must be cleared before the search.
				ret = null;

				for (tempcounter = 0; tempcounter <= separatorCount; tempcounter++) {
					File filecheck = new File(classlist[tempcounter] + File.separator + tmpFileName);
					if (filecheck.exists()) {
						ret = filecheck.getAbsolutePath();
						break;
					}
				}

				// 찾지 못하면 파일명이라도 반환
				if (StringUtil.isNull(ret)) {
					ret = tmpFileName;
				}
			}
		}

		return ret;
	}
}
