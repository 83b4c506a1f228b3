package com.midevan.carrot.mail;

import com.midevan.carrot.common.CommonDTO;

/**
 * 메일 보내는 사람 또는 받는 사람
 */
public class MailDTO extends CommonDTO {

	private String name;		// 이름
	private String address;		// 메일 주소

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}
