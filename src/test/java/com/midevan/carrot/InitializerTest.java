/*
 * Runs Initializer.init against a temporary copy of the shipped webapp settings and checks what it
 * leaves behind: the common pool manager name, a mail setting, a logged pool check, and a job from
 * the database in the schedule queue. The servlet container is replaced by two dynamic proxies, so
 * Initializer can only see the real path and the config-directory init parameter. The job row is
 * inserted before init runs, which is why it appears in the queue afterwards.
 */
package com.midevan.carrot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midevan.carrot.property.CommonProperty;
import com.midevan.carrot.schedule.ScheduleManager;
import com.midevan.carrot.schedule.ScheduledJobEntry;
import com.midevan.carrot.util.PropertiesUtil;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * The start: Initializer as Tomcat runs it, over src/main/webapp/ and its shipped settings.
 */
public class InitializerTest {

	@Test
	public void startLoadsSettingsChecksThePoolAndQueuesTheScheduledJobs() throws Exception {
		File webapp = java.nio.file.Files.createTempDirectory("carrot").toFile();
		// realPath ends with the separator because it is joined to relative names such as "carrot"
		// and "WEB-INF/config/..." by plain concatenation.
		final String realPath = webapp.getAbsolutePath() + File.separator;
		// the shipped settings, with the pool's database in the test's own folder
		for (String name : new String[] { "carrot.properties", "log4j.properties" }) {
			// Reading and writing as ISO-8859-1 maps each byte to one character and back, so the
			// files pass through unchanged apart from the database URL, which moves from the home
			// folder into the temporary folder.
			String text = new String(java.nio.file.Files.readAllBytes(new File("src/main/webapp/WEB-INF/config/" + name).toPath()), "ISO-8859-1");
			TestSupport.write(new File(webapp, "WEB-INF/config/" + name), text.replace("jdbc:h2:~/carrot", "jdbc:h2:" + realPath + "carrot").getBytes("ISO-8859-1"));
		}
		Properties shipped = PropertiesUtil.getProperties(realPath + "WEB-INF/config/carrot.properties");
		// Opens the same database the pool will use, found through the copied settings, and seeds
		// one JOB_SCHEDULE row with the distinct key 990001 so the queue check below can pick it
		// out from any other rows.
		Connection db = DriverManager.getConnection(shipped.getProperty("carrot.db.url"), "sa", "");
		db.createStatement().execute("INSERT INTO JOB_SCHEDULE (job_seq, minute, hour, week_day, month_day, job_class, exec_date, exec_cnt, allow_ip, use_yn) "
				+ "VALUES (990001, -1, -1, -1, -1, 'some.Job', '20991231235959', 0, '*', 'Y')");
		db.close();

		// Every ServletContext call except getRealPath returns null, and getRealPath returns
		// realPath whatever path is asked for.
		final ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletContext.class },
				(proxy, method, args) -> method.getName().equals("getRealPath") ? realPath : null);
		// getInitParameter answers only for config-directory; any other name, and any other method
		// except getServletContext, gives null.
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletConfig.class },
				(proxy, method, args) -> method.getName().equals("getServletContext") ? context
						: method.getName().equals("getInitParameter") && args[0].equals("config-directory") ? "WEB-INF/config/" : null);
		StringWriter log = new StringWriter();
		// Captures the LogUtil logger's output as text, so the pool check and start lines can be
		// asserted.
		Logger.getLogger("com.midevan.carrot.log.LogUtil").addAppender(new WriterAppender(new SimpleLayout(), log));

		Initializer initializer = new Initializer();
		initializer.init(config);

		assertEquals("common", CommonProperty.getPoolManagerName());
		assertEquals("localhost", CommonProperty.getProperty("mail.host"));
		assertTrue(log.toString(), log.toString().contains("Connection (carrot) check in common Pool Manager : successed"));
		boolean queued = false;
		for (Object entry : ScheduleManager.getInstance().jobQueue.list()) {
			queued |= ((ScheduledJobEntry) entry).getJobSeq() == 990001;
		}
		assertTrue(queued);

		// a GET runs the initialisation again
		initializer.doGet(null, null);
		// Splitting on the start line gives one more piece than it has occurrences, so 2 means
		// init and doGet each logged it once.
		assertEquals(2, log.toString().split("Carrot 1.5.1 initializer Start").length - 1);
	}
}
