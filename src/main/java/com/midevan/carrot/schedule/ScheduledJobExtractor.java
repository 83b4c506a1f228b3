/*
 * Runs one scheduled entry: it loads the job class named by the entry by reflection, runs it, then
 * raises the stored run count and saves the current local time as YYYYMMDDHHMMSS as the last run.
 * A shared instance comes from the no-argument getInstance, while getInstance(String) builds a new
 * job object on every call.
 */
package com.midevan.carrot.schedule;

import java.util.Calendar;
import java.util.Locale;

public class ScheduledJobExtractor
{
    /**
     * Shared instance, created on the first call to getInstance().
     */
    private static ScheduledJobExtractor instance = null;
    /**
     * Constructor
     */
    public ScheduledJobExtractor()
    {
        //do nothing
    }

    /**
     * @return ScheduledJobExtractor
     */
	public static ScheduledJobExtractor getInstance() {
		// Fast path without locking; the second null check under the lock stops two threads that
		// both saw null from each creating an instance.
		if (instance != null) {
			return instance;
		}

		synchronized (ScheduledJobExtractor.class) {
			if (instance == null) {
				instance = new ScheduledJobExtractor();
			}
		}

		return instance;
	}

    /**
     * @param jobEntry
     * @throws Exception
     */
    public void execute(ScheduledJobEntry jobEntry) throws Exception
    {
        ScheduledJob scheduleJob = getInstance(jobEntry.getJobClass());

        if (scheduleJob != null)
        {
            // If run throws, the exception propagates and neither the count nor the last-run time
            // is recorded. Failures in those two updates are only logged, since their results are
            // not checked here.
            scheduleJob.run(jobEntry);
            scheduleJob.increaseCount(jobEntry);
            scheduleJob.saveLastRunTime(jobEntry, getDateTime());
        }
    }

    /**
     * @param className
     * @return ScheduledJob
     * @throws Exception
     */
    public ScheduledJob getInstance(String className) throws Exception
    {
        ScheduledJob scheduleJob = null;

        try
        {
            // The class must be a ScheduledJob subclass with a no-argument constructor; a missing
            // class, failed cast or failed construction is printed and rethrown as a plain
            // Exception carrying only a message.
            Class sClass = Class.forName(className);
            scheduleJob = (ScheduledJob) sClass.newInstance();
        }
        catch (Exception e)
        {
            System.out.println("[ERROR]ScheduledJob#getInstance:"+e.getMessage()+" "+className);
            throw new Exception("Can't loading "+className+" scheduledJob");
        }

        return scheduleJob;
    }

    /**
     * @return String
     */
    private String getDateTime()
    {
        /* YYYYMMDDHH24MISS */
        return new StringBuffer().append(getDate()).append(getTime()).toString();
    }

    /**
     * @return String
     */
    private String getDate()
    {
        // Produces the same YYYYMMDD local-date format as ScheduledJobEntry, so the saved last-run
        // time matches the format used for execDate.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        StringBuffer buf = new StringBuffer();

        buf.append(Integer.toString(cal.get(Calendar.YEAR)));

        String month = Integer.toString(cal.get(Calendar.MONTH) + 1);

        if (month.length() == 1)
        {
            month = new StringBuffer().append("0").append(month).toString();
        }

        String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));

        if (day.length() == 1)
        {
            day = new StringBuffer().append("0").append(day).toString();
        }

        buf.append(month);
        buf.append(day);

        return buf.toString();
    }

    /**
     * @return String
     */
    private String getTime()
    {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        StringBuffer buf = new StringBuffer();

        String hour = Integer.toString(cal.get(Calendar.HOUR_OF_DAY));

        if (hour.length() == 1)
        {
            hour = new StringBuffer().append("0").append(hour).toString();
        }

        String min = Integer.toString(cal.get(Calendar.MINUTE));

        if (min.length() == 1)
        {
            min = new StringBuffer().append("0").append(min).toString();
        }

        String sec = Integer.toString(cal.get(Calendar.SECOND));

        if (sec.length() == 1)
        {
            sec = new StringBuffer().append("0").append(sec).toString();
        }

        buf.append(hour);
        buf.append(min);
        buf.append(sec);

        return buf.toString();
    }
}
