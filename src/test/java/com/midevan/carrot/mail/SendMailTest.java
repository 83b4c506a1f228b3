/*
 * Sends through SendMail to a GreenMail SMTP server started fresh for each test on a free loopback
 * port. mail builds a message with a sender, one recipient, a non-ASCII subject and HTML text. The
 * tests then add BCC addresses and an attachment, or turn on authentication and check that a wrong
 * password fails with IOException and delivers nothing.
 */
package com.midevan.carrot.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * SendMail to a GreenMail SMTP server on loopback.
 */
public class SendMailTest {

	GreenMail smtp;

	@Before
	public void start() {
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		// The free port chosen by the server is passed on through this system property before any
		// test sends.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
	}

	@After
	public void stop() {
		smtp.stop();
	}

	static SendMail mail(String isAuth, String user, String password) {
		SendMail mail = new SendMail();
		// The arguments are host, protocol, character set, the auth flag as the string true or
		// false, user, and password.
		mail.init("127.0.0.1", "smtp", "UTF-8", isAuth, user, password);
		mail.setFromName("Carrot");
		mail.setFromMail("carrot@example.com");
		mail.setToName("김철수");
		mail.setToMail("kim@example.com");
		mail.setSubject("안녕하세요");
		mail.setMessage("<b>hello</b>");
		return mail;
	}

	@Test
	public void sendsHtmlWithBccAndAttachment() throws Exception {
		File attach = File.createTempFile("report", ".txt");
		Files.write(attach.toPath(), "report body".getBytes());
		SendMail mail = mail("false", null, null);
		// Several BCC addresses go in one string, separated by semicolons.
		mail.setAddrBcc("boss@example.com;audit@example.com");
		mail.setFileName(attach.getAbsolutePath());
		mail.sendMail();

		MimeMessage[] received = smtp.getReceivedMessages();
		// one for the recipient, one for each BCC address
		assertEquals(3, received.length);
		MimeMessage msg = smtp.getReceivedMessagesForDomain("kim@example.com")[0];
		assertEquals("안녕하세요", msg.getSubject());
		// The TO address may carry a display name, so everything up to < and the closing > are
		// stripped before comparing.
		assertEquals("kim@example.com", msg.getRecipients(Message.RecipientType.TO)[0].toString().replaceAll(".*<|>", ""));
		MimeMultipart parts = (MimeMultipart) msg.getContent();
		assertEquals("<b>hello</b>", parts.getBodyPart(0).getContent());
		// The first part is the HTML text and the second is the attachment, under the file's own
		// name.
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		assertEquals(attach.getName(), parts.getBodyPart(1).getFileName());
		assertEquals("report body", GreenMailUtil.getBody(parts.getBodyPart(1)));
	}

	@Test
	public void authenticatesWithTheUsersPassword() throws Exception {
		smtp.setUser("carrot@example.com", "carrot", "secret");
		try {
			// A rejected login shows up as IOException, and no message is stored.
			mail("true", "carrot", "wrong").sendMail();
			fail();
		} catch (IOException expected) {
		}
		assertEquals(0, smtp.getReceivedMessages().length);

		mail("true", "carrot", "secret").sendMail();
		assertEquals(1, smtp.getReceivedMessages().length);
	}
}
