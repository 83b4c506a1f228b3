/*
 * Runs one job entry on its own thread through the ScheduledJobExtractor singleton. A null entry
 * does nothing, and a failure is logged, not rethrown.
 */
package com.midevan.carrot.schedule;

import com.midevan.carrot.log.LogUtil;

/**
 * schedule job을 수행하는 class
 * - job별로 각각의 ScheduleRunner를 사용한다.
 */
public class ScheduleRunner implements Runnable {
	private ScheduledJobEntry jobEntry	= null;

	public ScheduleRunner(ScheduledJobEntry jobEntry){
		this.jobEntry	= jobEntry;
	}

	public void run(){
		if(jobEntry != null){
			try{
				ScheduledJobExtractor.getInstance().execute(jobEntry);
			}catch(Exception e){
				LogUtil.error(e);
			}
		}
	}
}
