/*
 * Reads and rewrites an object's instance fields by reflection. getFields gathers every
 * non-static, non-final field from the object's class up through its superclasses, stopping before
 * Object, and makes each one accessible. The public methods loop over that list to blank null
 * Strings, trim Strings, or print name=value pairs. An IllegalAccessException is rethrown as an
 * IllegalStateException that carries only the message text.
 */
package com.midevan.carrot.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * DTO 의 속성들을 reflection 으로 다루는 유틸리티
 */
public class ClassUtil {

	private ClassUtil() {

	}

	/**
	 * null 인 String 속성에 "" 을 넣는다.
	 */
	public static void dtonvl(Object dto) {
		ArrayList fields = getFields(dto);
		try {
			for (int i = 0; i < fields.size(); i++) {
				Field field = (Field) fields.get(i);
				// Only fields declared exactly as String qualify, so a field typed Object or
				// CharSequence that holds a String is skipped.
				if (field.getType() == String.class && field.get(dto) == null) {
					field.set(dto, "");
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * String 속성들을 trim 한다.
	 */
	public static void dtoTrim(Object dto) {
		ArrayList fields = getFields(dto);
		try {
			for (int i = 0; i < fields.size(); i++) {
				Field field = (Field) fields.get(i);
				if (field.getType() == String.class && field.get(dto) != null) {
					field.set(dto, ((String) field.get(dto)).trim());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * 클래스명과 속성들의 이름, 값을 돌려준다.
	 */
	public static String dtoToString(Object dto) {
		ArrayList fields = getFields(dto);
		StringBuffer result = new StringBuffer(dto.getClass().getName()).append("[");
		try {
			for (int i = 0; i < fields.size(); i++) {
				Field field = (Field) fields.get(i);
				if (i > 0) {
					result.append(", ");
				}
				// Fields appear subclass first, each class in getDeclaredFields order, which the
				// JVM does not guarantee, and null values print as "null".
				result.append(field.getName()).append("=").append(field.get(dto));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e.toString());
		}
		return result.append("]").toString();
	}

	// static, final 이 아닌 속성들 (상위 클래스 포함)
	private static ArrayList getFields(Object dto) {
		ArrayList result = new ArrayList();
		for (Class clazz = dto.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			Field[] fields = clazz.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				int mod = fields[i].getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
					fields[i].setAccessible(true);
					result.add(fields[i]);
				}
			}
		}
		return result;
	}
}
