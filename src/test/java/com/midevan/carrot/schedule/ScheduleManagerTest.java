/*
 * Runs the scheduler against an in-memory H2 table built from job_schedule.sql on the class path,
 * with a "job" pool capped at two connections. start inserts rows directly, enables
 * ScheduleManager and records which job seqs it queued. The tests sleep past the due times and
 * read the rows back to check run counts, last run dates and the results that ResultJob writes
 * through saveRes. Both tests share one database and one manager instance, and the second adds
 * jobs through both addJob overloads.
 */
package com.midevan.carrot.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midevan.carrot.TestSupport;
import com.midevan.carrot.pool.PoolManager;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScheduleManager as Initializer starts it, over a JOB_SCHEDULE table made from the shipped schema.
 */
public class ScheduleManagerTest {

	/**
	 * MODE=Oracle and NON_KEYWORDS let the script use HOUR and MINUTE as column names, INIT runs
	 * the schema when the database is first opened, and DB_CLOSE_DELAY keeps it alive between
	 * connections.
	 */
	static final String URL = "jdbc:h2:mem:schedule;DB_CLOSE_DELAY=-1;MODE=Oracle;NON_KEYWORDS=HOUR,MINUTE;INIT=RUNSCRIPT FROM 'classpath:job_schedule.sql'";

	static Connection db;

	/**
	 * One due time, about four seconds after start, is shared by rows 1 to 4.
	 */
	static String due;

	/**
	 * This set is filled once in start, right after the manager is enabled.
	 */
	static Set queued = new HashSet();

	/** The callers' own job: stores its results through saveRes. */
	public static class ResultJob extends ScheduledJob {
		public void run(ScheduledJobEntry jobEntry) throws Exception {
			jobEntry.setRes1("done " + jobEntry.getJobSeq());
			jobEntry.setRes2("ok");
			saveRes(jobEntry);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.settings("usedPoolManager=common", "defaultResourceName=job", "job.db.drivers=org.h2.Driver", "job.db.url=" + URL,
				"job.db.maxconn=2", "scheduler.status=true");
		// This connection is opened before the manager starts, so INIT creates the table here; it
		// stays open for the direct inserts and reads.
		db = DriverManager.getConnection(URL);
		due = at(4000);
		// more runs (two writes each) than maxconn
		for (int seq = 1; seq <= 4; seq++) {
			insert(seq, due, "*");
		}
		// Row 5 allows only this host's address and is due far in the future, so it is expected in
		// the queue but never run during the test.
		insert(5, "20991231235959", InetAddress.getLocalHost().getHostAddress());
		// Row 6 lists two other hosts only.
		insert(6, "20991231235959", "192.0.2.1, 192.0.2.2");

		ScheduleManager.setEnable(true);
		for (Object entry : ScheduleManager.getInstance().jobQueue.list()) {
			queued.add(((ScheduledJobEntry) entry).getJobSeq());
		}
	}

	/**
	 * The yyyyMMddHHmmss form is 14 digits, so string comparison orders times; for example,
	 * at(4000) taken at 12:00:00 ends in 120004.
	 */
	static String at(long millisFromNow) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + millisFromNow));
	}

	static void insert(int seq, String execDate, String allowIp) throws Exception {
		// All four timing fields are -1 with a full exec_date, which is the one-off form that
		// ScheduledJobEntryTest checks.
		db.createStatement().execute("INSERT INTO JOB_SCHEDULE (job_seq, minute, hour, week_day, month_day, job_class, exec_date, exec_cnt, allow_ip, use_yn) VALUES ("
				+ seq + ", -1, -1, -1, -1, '" + ResultJob.class.getName() + "', '" + execDate + "', 0, '" + allowIp + "', 'Y')");
	}

	static ResultSet row(int seq) throws Exception {
		ResultSet rs = db.createStatement().executeQuery("SELECT exec_cnt, last_exec_date, res1, res2 FROM JOB_SCHEDULE WHERE job_seq = " + seq);
		assertTrue(rs.next());
		return rs;
	}

	@Test
	public void loadedJobsRunOnceAndEveryRunIsRecorded() throws Exception {
		// row 6 names other hosts only
		assertEquals(new HashSet(java.util.Arrays.asList(1, 2, 3, 4, 5)), queued);

		// Nine seconds covers the four-second delay plus four runs that share two connections.
		Thread.sleep(9000);
		for (int seq = 1; seq <= 4; seq++) {
			ResultSet rs = row(seq);
			assertEquals(1, rs.getInt("exec_cnt"));
			// The recorded run time must fall between the due time and now.
			assertTrue(rs.getString("last_exec_date").compareTo(due) >= 0);
			assertTrue(rs.getString("last_exec_date").compareTo(at(0)) <= 0);
			assertEquals("done " + seq, rs.getString("res1"));
			assertEquals("ok", rs.getString("res2"));
		}
		assertEquals(0, row(5).getInt("exec_cnt"));
	}

	@Test
	public void addJobStoresTheJobUnderTheNextSeqAndItsRunUpdatesThatRow() throws Exception {
		ScheduleDTO dto = new ScheduleDTO();
		dto.setMinute(-1);
		dto.setHour(-1);
		dto.setWeekDay(-1);
		dto.setMonthDay(-1);
		dto.setExecDate(at(3000));
		dto.setJobClass(ResultJob.class.getName());
		dto.setAllowIp("*");
		int seq = ScheduleManager.getInstance().addJob(dto);
		int seq2 = ScheduleManager.getInstance().addJob(-1, -1, -1, -1, at(3000), ResultJob.class.getName(), "*", "", "");
		// Seqs 1 to 6 were taken in start, so the first added job gets at least 7 and the second
		// gets the next number.
		assertTrue(seq >= 7);
		assertEquals(seq + 1, seq2);

		Thread.sleep(6000);
		assertEquals(1, row(seq).getInt("exec_cnt"));
		assertEquals("done " + seq, row(seq).getString("res1"));
		assertEquals("done " + seq2, row(seq2).getString("res1"));

		// a row the table refuses (res1 over 1000 characters) leaves no job in the queue and no connection out
		int size = ScheduleManager.getInstance().getJobSize();
		// %1001s pads "x" to 1001 characters; addJob then reports -1.
		assertEquals(-1, ScheduleManager.getInstance().addJob(-1, -1, -1, -1, at(60000), ResultJob.class.getName(), "*", String.format("%1001s", "x"), ""));
		assertEquals(size, ScheduleManager.getInstance().getJobSize());
		assertEquals(0, PoolManager.getInstance(true).getcheckedOut("job"));
	}
}
