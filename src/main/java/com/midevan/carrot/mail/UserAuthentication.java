/*
 * Holds one user name and password, built once in the constructor, and gives them to JavaMail
 * whenever a session asks for authentication.
 */
package com.midevan.carrot.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP 인증에 쓰이는 사용자, 비밀번호
 */
public class UserAuthentication extends Authenticator {

	private PasswordAuthentication auth;

	public UserAuthentication(String user, String password) {
		auth = new PasswordAuthentication(user, password);
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return auth;
	}
}
