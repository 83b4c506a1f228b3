/*
 * Keeps scheduled entries in a Vector sorted by nextExecTime ascending, so the head is always the
 * next job due. Adding, removing, updating and batch loading each re-sort the whole Vector through
 * QuickSorter, using this object's compare. After a job runs, updateQueue recalculates its time
 * and drops the entry when the result is zero or negative, as with a one-time job whose moment has
 * passed.
 */
package com.midevan.carrot.schedule;

import java.util.Vector;

public class ScheduledJobQueue implements Comparable
{
    public ScheduledJobEntry theJobEntry;
    private Vector queue = null;

    /**
     * Constructor
     *
     * @throws Exception
     */
    public ScheduledJobQueue() throws Exception
    {
		queue = new Vector(10);
    }

    /**
     * @return ScheduledJobEntry
     */
    public synchronized ScheduledJobEntry getNextJob()
    {
        // Peeks at the head without removing it; the entry stays queued until updateQueue or
        // removeJob deals with it.
        if (queue.size() > 0)
            return (ScheduledJobEntry) queue.elementAt(0);
        else
            return null;
    }

    /**
     * @param je ScheduledJobEntry
     */
    public synchronized void addJob(ScheduledJobEntry je)
    {
        queue.addElement(je);

        sortQueue();
    }

    /**
     * @param je ScheduledJobEntry
     */
    public synchronized void removeJob(ScheduledJobEntry je)
    {
        queue.removeElement(je);

        sortQueue();
    }

    /**
     * @return Vector
     */
    public synchronized Vector list()
    {
        if (queue != null && queue.size() > 0)
        {
            // The clone is a new Vector holding the same entry objects; an empty queue gives null
            // rather than an empty Vector.
            return (Vector) queue.clone();
        }
        else
        {
            return null;
        }
    }

    /**
     * @return boolean
     */
    public boolean isEmpty()
    {
        boolean result = true;

        if (queue != null && !queue.isEmpty())
        {
            result = false;
        }

        return result;
    }

    /**
     * @return int
     */
    public int size()
    {
        int result = 0;

        if (queue != null && !queue.isEmpty())
        {
            result = queue.size();
        }

        return result;
    }

    /**
     * @param je
     * @throws Exception
     */
    public synchronized void updateQueue(ScheduledJobEntry je) throws Exception
    {
		je.calcRunTime();

		long when = je.getNextExecTime();

		// E.g. a one-time entry recalculated after its time gets -1 from calcRunTime and is
		// removed; any positive time just re-sorts.
		if (when <= 0)
		{
			/* the next runtime is in the past, remove it from the queue */
			removeJob(je);
		}
		else
		{
			sortQueue();
		}
    }

    /**
     * @param data
     */
    public synchronized void batchLoad(Vector data)
    {
		// The caller's Vector itself becomes the queue, so later changes made through that
		// reference also change the queue.
		queue = data;

		sortQueue();
    }

    /**
     * @param obj1
     * @param obj2
     * @return int
     */
    public int compare(Object obj1, Object obj2)
    {
        long run1 = ((ScheduledJobEntry) obj1).getNextExecTime();
        long run2 = ((ScheduledJobEntry) obj2).getNextExecTime();

        // Ascending by next run time; Long.compare avoids the overflow that subtracting the two
        // longs could cause.
        return Long.compare(run1, run2);
    }

    /**
     * queue sorting
     */
    private void sortQueue()
    {
        /* sort addJobs/updateQ'd scheduled jobs by next runtime */
        Object[] data = new Object[queue.size()];
        // Sorting works on an array copy, then the Vector is emptied and refilled in sorted order.
        queue.copyInto(data);

        QuickSorter.quickSort(data, 0, data.length - 1, this);

        queue.removeAllElements();

        for (int i = 0; i < data.length; i++)
        {
            queue.addElement(data[i]);
        }
    }
}
