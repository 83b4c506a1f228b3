/*
 * Holds one schedule definition and works out the epoch-millisecond time of its next run.
 * Constructors validate execDate and jobClass with checkJobEntry, store the fields and call
 * calcRunTime, which asks evaluateJobType which kind of schedule the set fields describe. A usable
 * execDate means a one-time run; otherwise monthDay, weekDay, hour and minute are tried in that
 * order, with -1 meaning unset. calcRunTime has to be called again after each run to move
 * nextExecTime forward, and a one-time entry whose moment has passed gets -1. Private helpers
 * build the current local time as a 14-digit YYYYMMDDHHMMSS string so it can be compared with
 * execDate.
 */
package com.midevan.carrot.schedule;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScheduledJobEntry implements Serializable {

    private int jobSeq = 1;
    /**
     * -1 marks a schedule field as unset; evaluateJobType tests each of these four with >= 0.
     */
    private int minute = -1;
    private int hour = -1;
    private int weekDay = -1;
    private int monthDay = -1;
    protected String jobClass = null;
    /**
     * Either null, "", "-1" (no one-time date) or a 14-digit YYYYMMDDHHMMSS string.
     */
    private String execDate = null;
    private String lastExecDate = "";
    /**
     * Epoch milliseconds of the next run: 0 until calcRunTime runs, -1 for a one-time job already
     * past.
     */
    private long nextExecTime = 0L;
    private int execCnt = 0;
    private String res1 = null;
    private String res2 = null;

    /**
     * Job kind codes returned by evaluateJobType and switched on in calcRunTime.
     */
    private final static int TIME_DELAY = 0;
    private final static int WEEK_DAY = 1;
    private final static int DAY_OF_MONTH = 2;
    private final static int DAILY = 3;
    private final static int ONCE = 4;

    /**
     * Constructor
     */
    public ScheduledJobEntry()
    {
        //do nothing
    }

    /**
     * This Constructor creates a ScheduledJobEntry from a ScheduleDTO
     *
     * @param sd ScheduleDTO
     * @throws Exception
     */
    public ScheduledJobEntry(ScheduleDTO sd) throws Exception
    {
        this(sd.getJobSeq(), sd.getMinute(), sd.getHour(), sd.getWeekDay(),
                sd.getMonthDay(), sd.getExecDate(), sd.getJobClass(), sd.getLastExecDate(),
                sd.getExecCnt(), sd.getAllowIp(), sd.getRes1(), sd.getRes2());
    }

    /**
     * Constructor
     *
     * @param jobseq	jobSeq
     * @param min		minute
     * @param hour		hour
     * @param wd		weekDay
     * @param day_mo	monthDay
     * @param task		jobClass
     * @param last		lastExecDate
     * @param count		execCnt
     * @param ip		allowIp
     * @param res1		res1
     * @param res2		res2
     * @throws Exception
     */
    public ScheduledJobEntry(int jobseq, int min, int hour, int wd, int day_mo,
                             String task, String last, int count, String ip, String res1,
                             String res2) throws Exception
    {
        // Passes "-1" as execDate, which checkJobEntry and evaluateJobType treat as no date, so
        // entries built here are never one-time jobs.
        this(jobseq, min, hour, wd, day_mo, "-1", task, last, count, ip, res1,
                res2);
    }

    /**
     * Constructor
     *
     * @param jobSeq
     *            jobSeq
     * @param min
     *            minute
     * @param hour
     *            hour
     * @param wd
     *            weekDay
     * @param day_mo
     *            monthDay
     * @param at
     *            execDate
     * @param task
     *            jobClass
     * @param last
     *            lastExecDate
     * @param count
     *            execCnt
     * @param ip
     *            allowIp
     * @param res1
     *            res1
     * @param res2
     *            res2
     * @throws Exception
     */
    public ScheduledJobEntry(int jobSeq, int min, int hour, int wd, int day_mo,
                             String at, String task, String last, int count, String ip, String res1, String res2)
            throws Exception
    {
        // Validation happens before any field is assigned; a failure is thrown and no object is
        // built. calcRunTime can still throw afterwards when evaluateJobType rejects the field
        // combination.
        Exception e = checkJobEntry(jobSeq, at, task);

        if (e == null)
        {
            this.jobSeq = jobSeq;
            minute = min;
            this.hour = hour;
            weekDay = wd;
            monthDay = day_mo;
            jobClass = task;
            execDate = at;
            lastExecDate = last;
            execCnt = count;
            this.res1 = res1;
            this.res2 = res2;
            calcRunTime();
        }
        else
        {
            throw e;
        }
    }

    /**
     * @throws Exception
     */
    public void calcRunTime() throws Exception
    {
        // schedrun is moved onto the target time while now stays as the reference for deciding
        // whether that target has already passed.
        Calendar schedrun = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        switch (evaluateJobType()) {
            case TIME_DELAY :
                {
                    // Delay jobs run minute minutes after each recalculation, e.g. minute 15
                    // recalculated at 10:00 gives 10:15.
                    schedrun.add(Calendar.MINUTE, minute);
                    nextExecTime = schedrun.getTime().getTime();

                    break;
                }
            case WEEK_DAY :
                {
                    schedrun.set(Calendar.MINUTE, minute);
                    schedrun.set(Calendar.HOUR_OF_DAY, hour);
                    schedrun.set(Calendar.SECOND, 0);
                    schedrun.set(Calendar.MILLISECOND, 0);
                    // Uses Calendar's day numbering (SUNDAY is 1, SATURDAY is 7) within the
                    // current week. E.g. weekDay 2 at 09:30 computed on a Wednesday lands on this
                    // week's Monday, which is past, so 7 days are added to reach next Monday.
                    schedrun.set(Calendar.DAY_OF_WEEK, weekDay);

                    /*
                     * Since the scheduler calculates the next run when this entry
                     * runs, if this entry is past the current time, it is
                     * scheduled for next week
                     */
                    if (now.before(schedrun))
                    {
                        nextExecTime = schedrun.getTime().getTime();
                    }
                    else
                    {
                        schedrun.add(Calendar.DAY_OF_WEEK, 7);
                        nextExecTime = schedrun.getTime().getTime();
                    }

                    break;
                }
            case DAY_OF_MONTH :
                {
                    // The month-day target is built the same way as the weekly one, except the day
                    // is capped at the current month's last day.
                    schedrun.set(Calendar.MINUTE, minute);
                    schedrun.set(Calendar.HOUR_OF_DAY, hour);
                    schedrun.set(Calendar.SECOND, 0);
                    schedrun.set(Calendar.MILLISECOND, 0);
                    // a day the month lacks (31 in April) is the month's last day
                    schedrun.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, schedrun.getActualMaximum(Calendar.DAY_OF_MONTH)));

                    /*
                     * Since the scheduler calculates the next run when this entry
                     * runs, if this entry is past the current time, it is
                     * scheduled for next month
                     */
                    if (now.before(schedrun))
                    {
                        nextExecTime = schedrun.getTime().getTime();
                    }
                    else
                    {
                        // After moving a month the day is capped again against the new month, e.g.
                        // monthDay 31 past its time on 30 April gives 30 April, then 30 May, then
                        // 31 May.
                        schedrun.add(Calendar.MONTH, 1);
                        schedrun.set(Calendar.DAY_OF_MONTH, Math.min(monthDay, schedrun.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        nextExecTime = schedrun.getTime().getTime();
                    }

                    break;
                }
            case DAILY :
                {
                    schedrun.set(Calendar.MINUTE, minute);
                    schedrun.set(Calendar.HOUR_OF_DAY, hour);
                    schedrun.set(Calendar.SECOND, 0);
                    schedrun.set(Calendar.MILLISECOND, 0);

                    /*
                     * Since the scheduler calculates the next run when this entry
                     * runs, if this entry is past the current time, it is
                     * scheduled for the next day
                     */
                    if (now.before(schedrun))
                    {
                        nextExecTime = schedrun.getTime().getTime();
                    }
                    else
                    {
                        // E.g. 23:00 computed at 23:30 is already past, so the run moves to 23:00
                        // tomorrow.
                        schedrun.add(Calendar.DAY_OF_MONTH, 1);
                        nextExecTime = schedrun.getTime().getTime();
                    }

                    break;
                }
            case ONCE :
                {
                    // Fixed positions of YYYYMMDDHHMMSS; the format is checked by isDateTime only
                    // in the constructor, not for values given later through setExecDate.
                    int year = Integer.parseInt(execDate.substring(0, 4));
                    int month = Integer.parseInt(execDate.substring(4, 6));
                    int day = Integer.parseInt(execDate.substring(6, 8));
                    int hour = Integer.parseInt(execDate.substring(8, 10));
                    int min = Integer.parseInt(execDate.substring(10, 12));
                    int sec = Integer.parseInt(execDate.substring(12, 14));
                    schedrun.set(Calendar.YEAR, year);
                    // Calendar months count from 0, so month 12 becomes 11.
                    schedrun.set(Calendar.MONTH, month - 1);
                    schedrun.set(Calendar.DAY_OF_MONTH, day);
                    schedrun.set(Calendar.HOUR_OF_DAY, hour);
                    schedrun.set(Calendar.MINUTE, min);
                    schedrun.set(Calendar.SECOND, sec);
                    nextExecTime = schedrun.getTime().getTime();
                    // A time equal to or before now gives -1, which ScheduledJobQueue.updateQueue
                    // takes as the signal to drop the entry.
                    if (!now.before(schedrun))
                    {
                        nextExecTime = -1;
                    }
                    break;
                }
        }
    }

    /**
     * @param jobSeq
     * @param at
     * @param task
     * @return
     */
    public Exception checkJobEntry(int jobSeq, String at, String task)
    {
        // Returns the problem instead of throwing it, or null when valid. The task check runs
        // last, so its message replaces a date error when both fail.
        Exception result = null;

        if (at != null && !at.equals("") && !at.equals("-1"))
        {
            if (isDateTime(at))
            {
                // Both values are 14-digit YYYYMMDDHHMMSS numbers, so numeric order matches time
                // order; an execDate equal to now passes, one even a second earlier is rejected.
                long nowDates = this.parseLong(getDateTime());
                long execDates = this.parseLong(at);

                if (execDates < nowDates)
                {
                    result = new Exception("Error in JobEntry(" + jobSeq
                            + "). Past AT JOB");
                }
            }
            else
            {
                result = new Exception("Error in JobEntry(" + jobSeq
                        + "). Bad Job parameter. AT is not DateTime type !!!");
            }
        }

        if (task == null || task.equals(""))
        {
            result = new Exception("Error in JobEntry(" + jobSeq
                    + "). Bad Job parameter. Task not set.");
        }

        return result;
    }

    /**
     * @return int
     * @throws Exception
     */
    private int evaluateJobType() throws Exception
    {
        // Earlier checks win: with monthDay 5 and weekDay 3 both set the entry is monthly and
        // weekDay is ignored. Any of monthDay, weekDay or hour set without both minute and hour
        // throws.
        int result = -1;

        if (execDate == null || execDate.equals("") || execDate.equals("-1"))
        {
            if (monthDay >= 0)
            {
                /* Need minute and hour for DAY_OF_MONTH type */
                if (minute >= 0 && hour >= 0)
                {
                    result = DAY_OF_MONTH;
                }
                else
                {
                    throw new Exception("Error in JobEntry. Bad Job parameter4.");
                }
            }
            else if (weekDay >= 0)
            {
                /* Need minute and hour for WEEK_DAY type */
                if (minute >= 0 && hour >= 0)
                {
                    result = WEEK_DAY;
                }
                else
                {
                    throw new Exception("Error in JobEntry. Bad Job parameter3.");
                }
            }
            else if (hour >= 0)
            {
                /* Need minute and hour for DAILY type */
                if (minute >= 0 && hour >= 0)
                {
                    result = DAILY;
                }
                else
                {
                    throw new Exception("Error in JobEntry. Bad Job parameter2.");
                }
            }
            else if (minute >= 0)
            {
                // Only minute set gives a delay job; every field at -1 throws parameter1.
                result = TIME_DELAY;
            }
            else
            {
                throw new Exception("Error in JobEntry. Bad Job parameter1.");
            }
        }
        else
        {
            // Any execDate other than null, "" or "-1" makes a one-time job whatever the other
            // fields hold.
            result = ONCE;
        }

        return result;
    }

    /**
     * @return execCnt
     */
    public int getExecCnt()
    {
        return execCnt;
    }

    /**
     * @param execCnt
     */
    public void setExecCnt(int execCnt)
    {
        this.execCnt = execCnt;
    }

    /**
     * @return execDate
     */
    public String getExecDate()
    {
        return execDate;
    }

    /**
     * @param execDate
     */
    public void setExecDate(String execDate)
    {
        // Setters change fields only; nextExecTime keeps its old value until calcRunTime is called
        // again, and nothing here is revalidated.
        this.execDate = execDate;
    }

    /**
     * @return hour
     */
    public int getHour()
    {
        return hour;
    }

    /**
     * @param hour
     */
    public void setHour(int hour)
    {
        this.hour = hour;
    }

    /**
     * @return jobClass
     */
    public String getJobClass()
    {
        return jobClass;
    }

    /**
     * @param jobClass
     */
    public void setJobClass(String jobClass)
    {
        this.jobClass = jobClass;
    }

    /**
     * @return jobseq
     */
    public int getJobSeq()
    {
        return jobSeq;
    }

    /**
     * @param jobSeq
     */
    public void setJobSeq(int jobSeq)
    {
        this.jobSeq = jobSeq;
    }

    /**
     * @return lastExecDate
     */
    public String getLastExecDate()
    {
        return lastExecDate;
    }

    /**
     * @param lastExecDate
     */
    public void setLastExecDate(String lastExecDate)
    {
        this.lastExecDate = lastExecDate;
    }

    /**
     * @return minute
     */
    public int getMinute()
    {
        return minute;
    }

    /**
     * @param minute
     */
    public void setMinute(int minute)
    {
        this.minute = minute;
    }

    /**
     * @return monthDay
     */
    public int getMonthDay()
    {
        return monthDay;
    }

    /**
     * @param monthDay
     */
    public void setMonthDay(int monthDay)
    {
        this.monthDay = monthDay;
    }

    /**
     * @return nextExecTime
     */
    public long getNextExecTime()
    {
        return nextExecTime;
    }

    /**
     * @return nextExecTimeAsString
     */
    public String getNextExecTimeAsString()
    {
        // Date.toString formats in the JVM's default time zone.
        return (new Date(nextExecTime)).toString();
    }

    /**
     * @param nextExecTime
     */
    public void setNextExecTime(long nextExecTime)
    {
        this.nextExecTime = nextExecTime;
    }

    /**
     * @return res1
     */
    public String getRes1()
    {
        return res1;
    }

    /**
     * @param res1
     */
    public void setRes1(String res1)
    {
        this.res1 = res1;
    }

    /**
     * @return res2
     */
    public String getRes2()
    {
        return res2;
    }

    /**
     * @param res2
     */
    public void setRes2(String res2)
    {
        this.res2 = res2;
    }

    /**
     * @return WeekDay
     */
    public int getWeekDay()
    {
        return weekDay;
    }

    /**
     * @param weekDay
     */
    public void setWeekDay(int weekDay)
    {
        this.weekDay = weekDay;
    }

    /**
     * @param param
     * @return boolean
     */
    private boolean isDateTime(String param)
    {
        // Exactly 14 characters, split into an 8-digit date and a 6-digit time.
        if (param != null && param.length() == 14)
        {
            if (!isDate(param.substring(0, 8)) || !isTime(param.substring(8, 14)))
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * @param param
     * @return boolean
     */
    private boolean isDate(String param)
    {
        if (param != null && param.length() == 8)
        {
            try
            {
                int year = Integer.parseInt(param.substring(0, 4));
                int month = Integer.parseInt(param.substring(4, 6));
                int day = Integer.parseInt(param.substring(6, 8));

                // Only ranges are checked: day is not matched against the month's length.
                if (year < 1900 || year > 9999)
                {
                    return false;
                }

                if (month < 1 || month > 12)
                {
                    return false;
                }

                if (day < 1 || day > 31)
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                // Non-numeric parts make parseInt throw, which counts as not a date.
                return false;
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * @param param
     * @return boolean
     */
    private boolean isTime(String param)
    {
        if (param != null && param.length() == 6)
        {
            try
            {
                int hour = Integer.parseInt(param.substring(0, 2));
                int min = Integer.parseInt(param.substring(2, 4));
                int sec = Integer.parseInt(param.substring(4, 6));

                // 24-hour clock; seconds run from 0 to 59.
                if (hour < 0 || hour > 23)
                {
                    return false;
                }

                if (min < 0 || min > 59)
                {
                    return false;
                }

                if (sec < 0 || sec > 59)
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                return false;
            }
        }
        else
        {
            return false;
        }

        return true;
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
        // Builds the local date as YYYYMMDD, padding month and day to two digits; the year is
        // written as is.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        StringBuffer buf = new StringBuffer();

        buf.append(Integer.toString(cal.get(Calendar.YEAR)));

        // Calendar.MONTH counts from 0, so 1 is added, e.g. 0 becomes "01".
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
        // Builds the local time as HHMMSS with two-digit, zero-padded parts.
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

    /**
     * @param src
     * @return long
     */
    private long parseLong(String src)
    {
        return parseLong(src, -1);
    }

    /**
     * @param src
     * @param dft
     * @return long
     */
    private long parseLong(String src, long dft)
    {
        // Any parse failure gives dft; the one-argument form uses -1.
        long result = dft;

        try
        {
            result = Long.parseLong(src);
        }
        catch (Exception e)
        {
            result = dft;
        }

        return result;
    }
}
