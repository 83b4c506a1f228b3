/*
 * Builds a multipart body by hand, parses it with SmartRequest, then has CommonManager save the
 * attach files into the folder named by the upload.path setting and delete the files named by the
 * remove fields. The three attach parts show how names are handled: a client path is cut to its
 * last segment, and a part with an empty file name is not counted as a file.
 */
package com.midevan.carrot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midevan.carrot.TestSupport;
import com.midevan.carrot.request.SmartRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Uploads: a multipart request's files stored in the folder a setting names, then deleted by name.
 */
public class CommonManagerTest {

	static String part(String name, String fileName, String content) {
		// Each part opens with the XyZ boundary. A file part also gets a filename and a
		// Content-Type header, and the blank line separates the headers from the content.
		return "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"" + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain")
				+ "\r\n\r\n" + content + "\r\n";
	}

	@Test
	public void uploadedFilesAreSavedAndDeletedByName() throws Exception {
		File folder = Files.createTempDirectory("upload").toFile();
		TestSupport.settings("upload.path=" + folder.getAbsolutePath());
		// The backslashes in the first file name form a client-side path; only first.txt is kept
		// as the stored name.
		String body = part("attach", "C:\\Users\\kim\\first.txt", "first file") + part("attach", "second.txt", "second file") + part("attach", "", "")
				+ part("remove", null, "first.txt") + part("remove", null, "none.txt") + "--XyZ--\r\n";
		SmartRequest request = new SmartRequest(TestSupport.request(null, "multipart/form-data; boundary=XyZ", body.getBytes("UTF-8")));

		assertEquals(Arrays.asList("first.txt", "none.txt"), request.getParameterList("remove"));
		assertEquals(2, request.getFileStorageList("attach").size());

		CommonManager manager = new CommonManager();
		manager.saveFile(request, "attach", "upload.path");
		assertEquals("first file", new String(Files.readAllBytes(new File(folder, "first.txt").toPath())));
		assertEquals("second file", new String(Files.readAllBytes(new File(folder, "second.txt").toPath())));

		// none.txt does not exist, and deleting a missing name raises no error. second.txt is not
		// named, so it stays.
		manager.deleteFile(request, "remove", "upload.path");
		assertFalse(new File(folder, "first.txt").exists());
		assertTrue(new File(folder, "second.txt").exists());
	}
}
