/*
 * Helpers shared by the tests: settings builds a temporary home folder with one properties file
 * and points CommonProperty at it, write creates a file together with its parent folders, and
 * request makes a proxy HttpServletRequest that answers only a handful of methods. Each settings
 * call sets a new web-app home and reloads from it, so tests that call it do not share a settings
 * folder.
 */
package com.midevan.carrot;

import com.midevan.carrot.property.CommonProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Test helpers: settings folders and small HttpServletRequests.
 */
public class TestSupport {

	/** Writes the lines as home/config/test.properties and loads that folder into CommonProperty. */
	public static File settings(String... lines) throws Exception {
		File home = java.nio.file.Files.createTempDirectory("carrot").toFile();
		// The lines are joined with newlines, and ISO-8859-1 writes each character below 256 as a
		// single byte.
		write(new File(home, "config/test.properties"), String.join("\n", lines).getBytes("ISO-8859-1"));
		CommonProperty.setWebAppHome(home.getAbsolutePath() + File.separator);
		// init is given the folder relative to the home set just above, which is where
		// test.properties was written.
		CommonProperty.init("config/");
		return home;
	}

	public static void write(File file, byte[] data) throws Exception {
		// mkdirs creates the whole missing parent chain, so callers can pass nested paths such as
		// WEB-INF/config/carrot.properties.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** A request with the given parameters, or with a body of the given content type when body is not null. */
	public static HttpServletRequest request(final Map<String, String[]> params, final String contentType, final byte[] body) {
		// getParameterValues is answered from params, so params must not be null if the code under
		// test asks for parameters. getMethod always reports POST.
		return (HttpServletRequest) Proxy.newProxyInstance(TestSupport.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getParameterValues":
				return params.get(args[0]);
			case "getMethod":
				return "POST";
			case "getContentType":
				return contentType;
			case "getContentLength":
				// With no body the length is -1, which the servlet API uses for an unknown length.
				return body == null ? -1 : body.length;
			case "getInputStream":
				// A fresh stream is built on each getInputStream call, so every call reads the
				// body from its start; body must not be null on this path.
				final ByteArrayInputStream in = new ByteArrayInputStream(body);
				return new ServletInputStream() {
					public int read() {
						return in.read();
					}

					public boolean isFinished() {
						// Finished once every byte of the body has been read.
						return in.available() == 0;
					}

					public boolean isReady() {
						return true;
					}

					public void setReadListener(ReadListener listener) {
					}
				};
			// Every other request method answers null, so the code under test can rely only on the
			// cases above.
			default:
				return null;
			}
		});
	}
}
