/*
 * Checks trim, init and toString of CommonDTO through a nested subclass with String, int and
 * Integer fields.
 */
package com.midevan.carrot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * DTO helpers on a CommonDTO subclass of the caller's.
 */
public class CommonDTOTest {

	static class MemberDTO extends CommonDTO {
		String id = " kim ";
		String name;
		int age = 30;
		Integer level;
	}

	@Test
	public void initFillsNullStringsTrimTrimsAndToStringListsTheFields() {
		MemberDTO dto = new MemberDTO();
		dto.trim();
		assertEquals("kim", dto.id);
		assertNull(dto.name);

		dto.init();
		assertEquals("", dto.name);
		assertNull(dto.level);
		// toString lists the fields in declaration order as name=value. It shows the empty name
		// set by init and the null Integer that init left alone.
		assertEquals(MemberDTO.class.getName() + "[id=kim, name=, age=30, level=null]", dto.toString());
	}
}
