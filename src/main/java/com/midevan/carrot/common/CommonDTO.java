package com.midevan.carrot.common;

import com.midevan.carrot.util.ClassUtil;

import java.io.Serializable;

/**
 * Base for DTOs. init, trim and toString each hand this whole instance to ClassUtil.
 */
public class CommonDTO implements Serializable {

	/**
	 * This method will set "" at the attribute, which has <code>null</code>
	 * data.
	 */
	public void init() {
		ClassUtil.dtonvl(this);
	}

	/**
	 * This method will <code>trim</code> all attributes.
	 */
	public void trim() {
		ClassUtil.dtoTrim(this);
	}

	/**
	 * This method will return all information on its own.
	 *
	 * @return String
	 */
	public String toString() {
		return ClassUtil.dtoToString(this);
	}
}
