package com.midevan.carrot.util;

/**
 * 문자열 처리 유틸리티
 */
public class StringUtil {

	private StringUtil() {

	}

	/**
	 * null 이거나 빈 문자열이면 true
	 */
	public static boolean isNull(String str) {
		return str == null || str.equals("");
	}

	/**
	 * null 도 아니고 빈 문자열도 아니면 true
	 */
	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	/**
	 * "true" (대소문자, 앞뒤 공백 무시) 이면 true
	 */
	public static boolean parseBoolean(String str) {
		return str != null && str.trim().equalsIgnoreCase("true");
	}

	/**
	 * source 의 모든 from 문자열을 to 문자열로 바꾼다. (정규식이 아닌 문자 그대로)
	 */
	public static String replaceString(String source, String from, String to) {
		if (source == null || isNull(from)) {
			return source;
		}

		StringBuffer result = new StringBuffer();
		int start = 0;
		int pos = source.indexOf(from);
		while (pos > -1) {
			result.append(source.substring(start, pos)).append(to);
			start = pos + from.length();
			pos = source.indexOf(from, start);
		}
		result.append(source.substring(start));

		return result.toString();
	}
}
