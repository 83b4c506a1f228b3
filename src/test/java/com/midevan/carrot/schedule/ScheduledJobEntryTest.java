/*
 * Tests ScheduledJobEntry and ScheduledJobQueue without a database. They cover the constructor's
 * refusals, next-run times for interval, daily, weekly, monthly and one-off settings, and the
 * queue's ordering by next-run time. entry fixes the seq, class, run count and allow-list, and
 * varies only the timing fields.
 */
package com.midevan.carrot.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the scheduler rests on: entry checks, next-run times and the queue order.
 */
public class ScheduledJobEntryTest {

	static ScheduledJobEntry entry(int min, int hour, int weekDay, int monthDay, String at) throws Exception {
		// The arguments are seq 1, the four timing fields, the exec date, the class name, an empty
		// string, run count 0 and the "*" allow-list.
		return new ScheduledJobEntry(1, min, hour, weekDay, monthDay, at, "some.Job", "", 0, "*", "", "");
	}

	static Calendar next(ScheduledJobEntry entry) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(entry.getNextExecTime());
		return cal;
	}

	@Test
	public void pastMalformedOrClasslessEntriesAreRefused() {
		// The refused cases are a past date, a 10-digit date, month 13, and an empty class name.
		String[][] cases = { { "20000101000000", "some.Job" }, { "2099123123", "some.Job" }, { "20991331000000", "some.Job" }, { "-1", "" } };
		for (int i = 0; i < cases.length; i++) {
			try {
				new ScheduledJobEntry(1, 5, -1, -1, -1, cases[i][0], cases[i][1], "", 0, "*", "", "");
				fail(cases[i][0]);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void nextRunTimes() throws Exception {
		long now = System.currentTimeMillis();
		// With only a minute set, the entry repeats on that interval: the next run is about five
		// minutes away, within one second either way.
		long delay = entry(5, -1, -1, -1, "-1").getNextExecTime() - now;
		assertTrue(delay >= 5 * 60000 - 1000 && delay <= 5 * 60000 + 1000);

		Calendar daily = next(entry(30, 3, -1, -1, "-1"));
		assertEquals(3, daily.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, daily.get(Calendar.MINUTE));
		assertTrue(daily.getTimeInMillis() > now && daily.getTimeInMillis() <= now + 24L * 3600000);

		// Calendar.WEDNESDAY is passed as the week day, so the field uses Calendar's DAY_OF_WEEK
		// numbering.
		Calendar weekly = next(entry(0, 12, Calendar.WEDNESDAY, -1, "-1"));
		assertEquals(Calendar.WEDNESDAY, weekly.get(Calendar.DAY_OF_WEEK));
		assertEquals(12, weekly.get(Calendar.HOUR_OF_DAY));
		assertTrue(weekly.getTimeInMillis() > now && weekly.getTimeInMillis() <= now + 7L * 24 * 3600000);

		Calendar monthly = next(entry(0, 1, -1, 15, "-1"));
		assertEquals(15, monthly.get(Calendar.DAY_OF_MONTH));
		assertTrue(monthly.getTimeInMillis() > now && monthly.getTimeInMillis() <= now + 31L * 24 * 3600000);
		Calendar monthEnd = next(entry(0, 1, -1, 31, "-1"));
		// Day 31 in a shorter month is expected to fall on that month's last day, for example 30
		// in a 30-day month.
		assertEquals(Math.min(31, monthEnd.getActualMaximum(Calendar.DAY_OF_MONTH)), monthEnd.get(Calendar.DAY_OF_MONTH));

		// With every field -1 and a full timestamp, the run is set to that exact time, down to the
		// second.
		Calendar once = next(entry(-1, -1, -1, -1, "20990102030405"));
		assertEquals(2099, once.get(Calendar.YEAR));
		assertEquals(5, once.get(Calendar.SECOND));
	}

	@Test
	public void queueKeepsEntriesInNextRunOrder() throws Exception {
		ScheduledJobQueue queue = new ScheduledJobQueue();
		// Minute 5 appears twice, so all six entries, duplicates included, must stay in the queue.
		int[] minutes = { 30, 5, 50, 1, 20, 5 };
		for (int i = 0; i < minutes.length; i++) {
			queue.addJob(entry(minutes[i], -1, -1, -1, "-1"));
		}
		Vector list = queue.list();
		assertEquals(6, list.size());
		for (int i = 1; i < list.size(); i++) {
			assertTrue(((ScheduledJobEntry) list.get(i - 1)).getNextExecTime() <= ((ScheduledJobEntry) list.get(i)).getNextExecTime());
		}
		// The one-minute interval is due soonest, so it heads the queue.
		assertEquals(1, queue.getNextJob().getMinute());
	}
}
