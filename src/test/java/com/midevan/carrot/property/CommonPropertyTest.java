/*
 * Tests settings loading: TestSupport.settings writes a settings file into a temporary web-app
 * home, the test adds more .properties files to its config folder, and CommonProperty.init reads
 * that folder. The assertions cover the pool manager and resource names, plain and defaulted
 * lookups, the skipping of log4j.properties, a message stored as KSC5601 bytes, the full set of
 * property names, and real and virtual paths. A second test checks where
 * PropertiesUtil.searchConfFile finds a file and what it returns when nothing matches.
 */
package com.midevan.carrot.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.midevan.carrot.TestSupport;
import com.midevan.carrot.util.PropertiesUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * Settings: CommonProperty over a config folder, and PropertiesUtil's search for a settings file.
 */
public class CommonPropertyTest {

	@Test
	public void loadsEveryPropertiesFileButLog4jAndGivesPathsAndMessages() throws Exception {
		File home = TestSupport.settings("usedPoolManager=common", "defaultResourceName=main", "upload.dir=/files/upload", "image.base=/data",
				"image.dir=/img");
		// a Korean value stored as its KSC5601 bytes
		String greeting = new String("안녕하세요".getBytes("KSC5601"), "ISO-8859-1");
		// Writing as ISO-8859-1 puts each KSC5601 byte into the file unchanged, so getMessage has
		// to turn those bytes back into the original text.
		TestSupport.write(new File(home, "config/mail.properties"), ("mail.host=localhost\ngreeting=" + greeting).getBytes("ISO-8859-1"));
		// Its key must show up neither through getProperty nor among the property names.
		TestSupport.write(new File(home, "config/log4j.properties"), "log4j.rootLogger=INFO".getBytes());
		CommonProperty.init("config/");

		assertEquals("common", CommonProperty.getPoolManagerName());
		assertEquals("main", CommonProperty.getDefaultResourceName());
		assertEquals("localhost", CommonProperty.getProperty("mail.host"));
		assertNull(CommonProperty.getProperty("log4j.rootLogger"));
		assertEquals("none", CommonProperty.getProperty("missing", "none"));
		assertEquals("안녕하세요", CommonProperty.getMessage("greeting"));
		// Seven names are expected: the five from the settings file plus the two from
		// mail.properties, and no log4j key.
		HashSet names = new HashSet(java.util.Arrays.asList("usedPoolManager", "defaultResourceName", "upload.dir", "image.base", "image.dir", "mail.host", "greeting"));
		assertEquals(names, new HashSet(Collections.list(CommonProperty.getPropertyNames())));
		// PoolManager reads the names once at the start; pages read them after it
		assertEquals(names, new HashSet(Collections.list(CommonProperty.getPropertyNames())));

		// without <prefix>.base the web-app home (less its last "/") is the base
		assertEquals(home.getAbsolutePath() + "/files/upload", CommonProperty.getRealPath("upload.dir"));
		// With image.base set, the base is prepended: "/data" + "/img" gives "/data/img", while
		// the virtual path is the bare value.
		assertEquals("/data/img", CommonProperty.getRealPath("image.dir"));
		assertEquals("/img", CommonProperty.getVirtualPath("image.dir"));
	}

	@Test
	public void searchConfFileLooksInTheContextPathItsWebInfThenTheClassPath() throws Exception {
		File context = java.nio.file.Files.createTempDirectory("context").toFile();
		TestSupport.write(new File(context, "top.properties"), "a=1".getBytes());
		TestSupport.write(new File(context, "WEB-INF/inner.properties"), "b=2".getBytes());
		String path = context.getAbsolutePath();

		assertEquals(path + "/top.properties", PropertiesUtil.searchConfFile(path, "top.properties"));
		// A context path that ends in "/" still yields a single separator, and the file is found
		// under WEB-INF.
		assertEquals(path + "/WEB-INF/inner.properties", PropertiesUtil.searchConfFile(path + "/", "inner.properties"));
		// Neither folder holds this file, so the search falls back to the class path, here
		// target/classes.
		assertEquals(new File("target/classes/job_schedule.sql").getAbsolutePath(), PropertiesUtil.searchConfFile(path, "job_schedule.sql"));
		// When no location holds the file, the bare name comes back unchanged.
		assertEquals("nowhere.properties", PropertiesUtil.searchConfFile(path, "nowhere.properties"));
		assertEquals("2", PropertiesUtil.getProperties(path + "/WEB-INF/inner.properties").getProperty("b"));
	}
}
