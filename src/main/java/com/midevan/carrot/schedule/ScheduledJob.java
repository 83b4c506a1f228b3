/*
 * Abstract base for scheduled jobs: subclasses supply run, and the base provides three helpers
 * that write an entry's progress to the database through ScheduleDAO. Each helper copies the
 * needed fields into a ScheduleDTO keyed by jobSeq, gets a connection from its own new
 * PoolHandler, runs one update, then commits and closes. On failure it rolls back when a
 * connection was obtained, logs the message and swallows the exception, so callers learn of
 * failure only from the return value. A null entry makes every helper do nothing.
 */
package com.midevan.carrot.schedule;

import com.midevan.carrot.log.LogUtil;
import com.midevan.carrot.pool.PoolHandler;

import java.io.Serializable;
import java.sql.Connection;

public abstract class ScheduledJob implements Serializable {

    /**
     * @param jobEntry
     * @throws Exception
     */
    public abstract void run(ScheduledJobEntry jobEntry) throws Exception;

    /**
     * @param jobEntry
     * @param nowDate
     * @return String
     */
    public String saveLastRunTime(ScheduledJobEntry jobEntry, String nowDate)
    {
        // Holds the previous lastExecDate to return; it stays null when jobEntry is null.
        String lastExecDate = null;

        if (jobEntry != null)
        {
            lastExecDate = jobEntry.getLastExecDate();

            // The in-memory entry takes nowDate before the database write, so it keeps the new
            // value even if the update below fails.
            jobEntry.setLastExecDate(nowDate);

            Connection conn = null;
            PoolHandler poolHandler = new PoolHandler();

            try
            {
                ScheduleDTO scheduleDTO = new ScheduleDTO();

                scheduleDTO.setLastExecDate(nowDate);
                scheduleDTO.setJobSeq(jobEntry.getJobSeq());
                conn = poolHandler.getConnection();

                ScheduleDAO scheduleDAO = new ScheduleDAO();
                scheduleDAO.updateLastExecDate(scheduleDTO, conn);

                // Commit and close go through poolHandler, not conn; setting conn to null
                // afterwards stops the finally block from closing it a second time.
                poolHandler.commit();
                poolHandler.close();
                conn = null;
            }
            catch (Exception e)
            {
                try
                {
                    // A non-null conn means getConnection succeeded, so only then is there work to
                    // roll back; if getConnection itself threw, only the log line runs.
                    if (conn != null)
                    {
                        poolHandler.rollback();
                        poolHandler.close();
                    }

                    conn = null;
                }
                catch (Exception ignore) {
                    //do nothing
                }

                LogUtil.error("[Schedule Job] : "+e.getMessage());
            }
            finally
            {
                try
                {
                    // conn is still set here only when rollback or close threw inside the catch
                    // block, so this closes the connection directly as a last resort.
                    if (conn != null)
                        conn.close();

                    conn = null;
                }
                catch (Exception ignore) {
                    //do nothing
                }
            }
        }

        return lastExecDate;
    }

    /**
     * @param jobEntry
     * @return boolean
     */
    public boolean increaseCount(ScheduledJobEntry jobEntry)
    {
        boolean result = false;

        if (jobEntry != null)
        {
            Connection conn = null;
            PoolHandler poolHandler = new PoolHandler();

            try
            {
                int execCnt = jobEntry.getExecCnt();

				// The count is raised in memory before the write, e.g. 4 becomes 5, and the entry
				// keeps 5 even when the update fails and false is returned.
				execCnt++;

                jobEntry.setExecCnt(execCnt);

                ScheduleDTO scheduleDTO = new ScheduleDTO();

                scheduleDTO.setExecCnt(execCnt);
                scheduleDTO.setJobSeq(jobEntry.getJobSeq());
                conn = poolHandler.getConnection();

                ScheduleDAO scheduleDAO = new ScheduleDAO();
                scheduleDAO.updateExecCnt(scheduleDTO, conn);
                poolHandler.commit();
                poolHandler.close();
                conn = null;

                // True only after the update, commit and close all succeeded.
                result = true;
            }
            catch (Exception e)
            {
                try
                {
                    if (conn != null)
                    {
                        poolHandler.rollback();
                        poolHandler.close();
                    }

                    conn = null;
                }
                catch (Exception ignore) {
                    //do nothing
                }

                LogUtil.error("[Schedule Job] : "+e.getMessage());
            }
            finally
            {
                try
                {
                    if (conn != null)
                        conn.close();

                    conn = null;
                }
                catch (Exception ignore) {
                    //do nothing
                }
            }
        }

        return result;
    }

    /**
     * @param jobEntry
     * @return boolean
     */
    public boolean saveRes(ScheduledJobEntry jobEntry)
    {
        boolean result = false;

        if (jobEntry != null)
        {
            Connection conn = null;
            PoolHandler poolHandler = new PoolHandler();

            try
            {
                ScheduleDTO scheduleDTO = new ScheduleDTO();

                // Unlike the other two helpers, this one changes nothing on the entry; it only
                // persists res1 and res2 as the entry currently holds them.
                scheduleDTO.setRes1(jobEntry.getRes1());
                scheduleDTO.setRes2(jobEntry.getRes2());
                scheduleDTO.setJobSeq(jobEntry.getJobSeq());
                conn = poolHandler.getConnection();

                ScheduleDAO scheduleDAO = new ScheduleDAO();
                scheduleDAO.updateRes(scheduleDTO, conn);
                poolHandler.commit();
                poolHandler.close();
                conn = null;

                result = true;
            }
            catch (Exception e)
            {
                try
                {
                    if (conn != null)
                    {
                        poolHandler.rollback();
                        poolHandler.close();
                    }

                    conn = null;
                }
                catch (Exception ignore) {
                    //do nothing
                }

                LogUtil.error("[Schedule Job] : "+e.getMessage());
            }
            finally
            {
                try
                {
                    if (conn != null)
                        conn.close();

                    conn = null;
                }
                catch (Exception ignore) {
                    //do nothing
                }
            }
        }

        return result;
    }

}
