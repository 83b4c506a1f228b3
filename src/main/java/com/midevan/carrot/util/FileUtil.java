package com.midevan.carrot.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 파일 처리 유틸리티
 */
public class FileUtil {

	private FileUtil() {

	}

	/**
	 * 파일의 내용을 읽어 돌려준다.
	 *
	 * @param path 파일 경로
	 * @return 파일 내용
	 * @throws IOException
	 */
	public static StringBuffer read(String path) throws IOException {
		StringBuffer result = new StringBuffer();
		BufferedReader reader = new BufferedReader(new FileReader(path));

		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				result.append(line).append("\n");
			}
		} finally {
			reader.close();
		}

		return result;
	}
}
