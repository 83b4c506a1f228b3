/*
 * Starts a GreenMail SMTP server and a small HTTP server on loopback, writes a mail template under
 * the settings home and serves the same file over HTTP, then sends through each MailManager entry
 * point. The expected bodies show SUBJECT, NAME and CONTENT filled from the call, CODE from the
 * values map, and SERVER_URL from the mail.server.url setting. Each recipient gets a separate
 * mail, so 2 + 2 + 1 template sends and 2 plain sends make seven messages.
 */
package com.midevan.carrot.mail;

import static org.junit.Assert.assertEquals;

import com.midevan.carrot.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Template mail: placeholders replaced, one mail per recipient, templates given, read from a file or fetched over HTTP.
 */
public class MailManagerTest {

	static final String TEMPLATE = "<h1>$SUBJECT$</h1><p>$NAME$: $CONTENT$ ($CODE$) http://$SERVER_URL$</p>";

	static MailDTO person(String name, String address) {
		MailDTO dto = new MailDTO();
		dto.setName(name);
		dto.setAddress(address);
		return dto;
	}

	static String body(MimeMessage msg) throws Exception {
		return (String) ((MimeMultipart) msg.getContent()).getBodyPart(0).getContent();
	}

	@Test
	public void templatesAreFilledInForEachRecipient() throws Exception {
		// Port 0 lets each server pick a free port, which is passed on below through settings and
		// the mail.smtp.port system property.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// mail.template.path is relative to the settings home, and mail.server.port points at the
		// HTTP server, so sendUrlTemplate fetches the file written below.
		File home = TestSupport.settings("mail.host=127.0.0.1", "mail.protocol=smtp", "mail.characterSet=UTF-8", "mail.isAuth=false",
				"mail.template.path=mail/template", "mail.server.url=127.0.0.1", "mail.server.port=" + http.getAddress().getPort());
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		final File template = new File(home, "mail/template/notice.html");
		// The file gets leading spaces and a trailing newline, and the expected bodies show
		// neither, so both the file and HTTP paths trim the template text.
		TestSupport.write(template, ("  " + TEMPLATE + "\n").getBytes("UTF-8"));
		http.createContext("/mail/template/notice.html", exchange -> {
			byte[] page = Files.readAllBytes(template.toPath());
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		http.start();

		try {
			MailDTO from = person("Carrot", "carrot@example.com");
			MailDTO[] to = { person("Kim", "kim@example.com"), person("Lee", "lee@example.com") };
			HashMap values = new HashMap();
			// The $ inside this value must appear literally in the bodies below, not be treated as
			// part of a marker.
			values.put("CODE", "A-1 $5");
			MailManager manager = new MailManager();

			manager.send(TEMPLATE, "Notice", "hello", from, to, values);
			manager.sendFileTemplate("notice.html", "File", "from a file", from, to, values);
			// sendUrlTemplate takes a single recipient rather than an array.
			manager.sendUrlTemplate("notice.html", "Url", "over http", from, to[1], values);
			// Without a template, the content is sent as the body as it is.
			manager.send("Plain", "no template", from, to);

			MimeMessage[] received = smtp.getReceivedMessages();
			Set bodies = new HashSet();
			for (int i = 0; i < received.length; i++) {
				// Each message is reduced to its first recipient, subject and first body part and
				// compared as a set, so the order of arrival does not matter.
				bodies.add(received[i].getAllRecipients()[0] + " " + received[i].getSubject() + " " + body(received[i]));
			}
			assertEquals(7, received.length);
			assertEquals(new HashSet(Arrays.asList("Kim <kim@example.com> Notice <h1>Notice</h1><p>Kim: hello (A-1 $5) http://127.0.0.1</p>",
					"Lee <lee@example.com> Notice <h1>Notice</h1><p>Lee: hello (A-1 $5) http://127.0.0.1</p>",
					"Kim <kim@example.com> File <h1>File</h1><p>Kim: from a file (A-1 $5) http://127.0.0.1</p>",
					"Lee <lee@example.com> File <h1>File</h1><p>Lee: from a file (A-1 $5) http://127.0.0.1</p>",
					"Lee <lee@example.com> Url <h1>Url</h1><p>Lee: over http (A-1 $5) http://127.0.0.1</p>",
					"Kim <kim@example.com> Plain no template", "Lee <lee@example.com> Plain no template")), bodies);
		} finally {
			http.stop(0);
			smtp.stop();
		}
	}
}
