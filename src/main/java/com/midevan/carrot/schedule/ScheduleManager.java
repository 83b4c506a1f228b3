/*
 * Runs one scheduler per JVM. The first getInstance call checks the scheduler.status property,
 * records the local IP, builds the job queue and the MainLoop, loads active JOB_SCHEDULE rows
 * whose allow-ip list matches this host, and starts one loop thread. That thread waits in nextJob
 * on this object's monitor until the earliest queued entry is due, then runs the entry on a new
 * ScheduleRunner thread. addJob and removeJob call notify so that a waiting loop rechecks the
 * queue. The public addJob overloads queue the entry first, then assign a key and insert the row,
 * and take the entry back out of the queue if the database step fails.
 */
package com.midevan.carrot.schedule;

import com.midevan.carrot.log.LogUtil;
import com.midevan.carrot.pool.PoolHandler;
import com.midevan.carrot.property.CommonProperty;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * 로컬 컴퓨터의 자동화 작업 일정을 관리하는 클래스
 * - 등록된 백그라운드 작업을 처리
 */
public class ScheduleManager{
	/**
	 * volatile lets the double-checked locking in getInstance hand other threads a fully
	 * constructed instance.
	 */
	private static volatile ScheduleManager instance	= null;		// 싱글톤 instance
	public MainLoop mainLoop				= null;		// daemon loop
	public ScheduledJobQueue jobQueue		= null;		// 스케줄러 Queue
	private Thread thread					= null;		// 스케줄러 수행 thread
	private String addr						= null;		// local ip address
	/**
	 * Becomes true only after every start-up step succeeds. While it is false, addJob and
	 * removeJob for entries refuse, so the public addJob methods return -1.
	 */
	private boolean isInitialized;
	/**
	 * This flag is separate from scheduler.status. load reads stored jobs only when it is true, so
	 * setEnable(true) must run before the first getInstance for those jobs to be queued.
	 */
	private static boolean isEnable 		= false;	// 스케줄러 운영 여부

	private ScheduleManager(){
		initialize();
	}

	public static ScheduleManager getInstance(){
		// The outer check avoids locking once the instance exists; the inner check under the lock
		// stops two threads from both constructing one.
		if(instance == null){
			synchronized(ScheduleManager.class){
				if(instance == null){
					instance	= new ScheduleManager();
				}
			}
		}
		return instance;
	}


	public void initialize(){
		if(!isInit()){
			String enable = CommonProperty.getProperty("scheduler.status");

			// Any value other than a case-insensitive "true" leaves the scheduler uninitialized,
			// and nothing is queued or started.
			if (enable.equalsIgnoreCase("true")) {
				try{
					// local ip 확인
					InetAddress inetA	= InetAddress.getLocalHost();
					// allow_ip entries are compared as exact text with this value, so they must be
					// written in the form getHostAddress returns.
					addr				= inetA.getHostAddress();
					// 작업 queue 생성
					jobQueue			= new ScheduledJobQueue();
					LogUtil.info("\t1) 스케줄 작업 Queue 생성");

					// 스케줄러 생성
					mainLoop			= new MainLoop();
					LogUtil.info("\t2) 스케줄러 생성");

					// 등록된 작업 로딩
					load();
					// Loading happens before the loop starts and while isInitialized is still
					// false, which is why addScheduleJob writes to jobQueue directly instead of
					// going through addJob(ScheduledJobEntry).
					LogUtil.info("\t3) 스케줄 작업 로딩");

					// 스케줄러 thread 실행
					startMainLoop();
					LogUtil.info("\t4) 스케줄러 실행");
					// An exception skips this line, so the scheduler stays uninitialized. The
					// error is only logged, and getInstance still returns the instance.
					setInit(true);
				}catch(Exception e){
					LogUtil.error("\t* 스케줄러 초기화 실패 : "+e.toString());
					e.printStackTrace();
				}
			}
			else {
				setInit(false);
				LogUtil.info("\t* Scheduler is not used.");
			}
		}
	}

	/**
	 * 등록된 백그라운드 작업들을 조회하여, queue에 등록한다.
	 */
	private void load() throws Exception{
		if(isEnable){
			Connection conn	= null;
			PoolHandler poolHandler = new PoolHandler();

			try{
				conn = poolHandler.getConnection();

				ScheduleDAO scheduleDAO	= new ScheduleDAO();
				ArrayList scheduleList	= scheduleDAO.getScheduleList(conn);

				// The handler is closed and conn cleared before queueing, so the finally block
				// does not close the connection a second time.
				poolHandler.close();
				conn	= null;

				// Queue에 등록
				for(int i=0; (scheduleList != null && i<scheduleList.size()); i++){
					addScheduleJob((ScheduleDTO)scheduleList.get(i));
				}
			}catch(Exception e){
				// Rollback runs only if a connection was obtained. The error is then wrapped and
				// rethrown to initialize, which logs it.
				try{if(conn != null){poolHandler.rollback(); poolHandler.close();}conn = null;}catch(Exception e1){}

				LogUtil.error(e);
				throw new Exception(e);
			}finally{
				try{if(conn != null){conn.close();}conn = null;}catch(Exception e){}
			}
		}
	}


	/**
	 * schedule job data를 job queue에 등록
	 * - ScheduledJobEntry 생성 -> queue에 추가
	 * - 허용 ip를 비교하여, 스케줄러를 기동할 수 있는 경우에만 처리
	 */
	private void addScheduleJob(ScheduleDTO item) throws Exception{
		int jobSeq		= item.getJobSeq();
		String allowIp	= item.getAllowIp();

		// A row that does not match is logged and never queued, so it never runs on this host.
		if(isAllowIp(addr, allowIp)){
			ScheduledJobEntry job	= new ScheduledJobEntry(item);
			jobQueue.addJob(job);
		}else{
			LogUtil.info("\t\t* JOB("+jobSeq+") is not allowed Address : "+addr);
		}
	}


	/**
	 * allow host ip 목록을 참조하여 현재 스케줄러를 수행할 수 있는지 확인
	 */
	private boolean isAllowIp(String addr, String ip){
		boolean result	= false;

		if((ip != null) && (!ip.equals("*"))){
			StringTokenizer st	= new StringTokenizer(ip, ",");

			while(st.hasMoreElements()){
				String value	= st.nextToken();
				if(value != null){
					value	= value.trim();
				}

				if(addr.equals(value)){
					result	= true;
					break;
				}
			}
		}else if((ip != null) && (ip.equals("*"))){
			result	= true;
		}
		return result;
	}


	/**
	 * 새로운 백그라운드 작업을 등록한다.
	 * - db에도 등록할 수 있도록 한다.
	 */
	public int addJob(int min, int hour, int day_of_week, int day_of_month, String task, String ip, String res1, String res2){
		// Passes the text "-1" as the at argument, which is also stored as exec_date.
		return addJob(min, hour, day_of_week, day_of_month, "-1", task, ip, res1, res2);
	}

	/**
	 * 새로운 백그라운드 작업을 등록한다.
	 * - db에도 등록할 수 있도록 한다.
	 */
	public synchronized int addJob(int min, int hour, int day_of_week, int day_of_month, String at, String task, String ip, String res1, String res2){
		// Returns the new job_seq, or -1 if the scheduler is not initialized or any step fails.
		int result				= -1;
		Connection conn			= null;
		ScheduledJobEntry je	= null;
		PoolHandler poolHandler = new PoolHandler();

		try{
			// The entry starts with jobSeq -1, an empty last execution date and a count of 0,
			// matching what insertSchedule writes. Its real key is set only after the insert.
			je	= new ScheduledJobEntry(-1, min, hour, day_of_week, day_of_month, at, task, "", 0, ip, res1, res2);
			if(addJob(je)){
				conn = poolHandler.getConnection();

				// job_seq 생성
				ScheduleDAO scheduleDAO	= new ScheduleDAO();
				// The key lookup and the insert share one connection, and the commit happens only
				// after both succeed.
				result		= scheduleDAO.getNextJobSeq(conn);

				// db에도 등록
				ScheduleDTO scheduleDTO	= setScheduleDTO(result, min, hour, day_of_week, day_of_month, at, task, ip, res1, res2);
				scheduleDAO.insertSchedule(scheduleDTO, conn);
				je.setJobSeq(result);

				poolHandler.commit();
				poolHandler.close();
				conn	= null;
			}else{
				LogUtil.error("\t\t* Cannot add job to queue!!");
				result	= -1;
			}
		}catch(Exception e){
			// On failure the transaction is rolled back and the entry is taken out of the queue,
			// so the queue does not keep a job that has no row.
			try{if(conn != null){poolHandler.rollback(); poolHandler.close();}conn = null;}catch(Exception e1){}

			// db에 등록하지 못한 작업은 queue에서 뺀다
			if(je != null){removeJob(je);}
			result	= -1;
			LogUtil.error("\t\t\t* Job add failed : ");
			LogUtil.error(e);
		}finally{
			try{if(conn != null){conn.close();}conn = null;}catch(Exception e){}
		}

		return result;
	}



	/**
	 * 새로운 백그라운드 작업을 등록한다.
	 * - db에도 등록할 수 있도록 한다.
	 */
	public synchronized int addJob(ScheduleDTO scheduleDTO){
		int result				= -1;
		Connection conn			= null;
		ScheduledJobEntry je	= null;
		PoolHandler poolHandler = new PoolHandler();

		try{
			je	= new ScheduledJobEntry(scheduleDTO);
			if(addJob(je)){
				conn = poolHandler.getConnection();

				// job_seq 생성
				ScheduleDAO scheduleDAO	= new ScheduleDAO();
				result		= scheduleDAO.getNextJobSeq(conn);
				// The caller's DTO receives the new key here, before the insert, and keeps it even
				// if the insert then fails and -1 is returned.
				scheduleDTO.setJobSeq(result);

				scheduleDAO.insertSchedule(scheduleDTO, conn);
				je.setJobSeq(result);

				poolHandler.commit();
				poolHandler.close();
				conn	= null;
			}else{
				LogUtil.error("\t\t* Cannot add job to queue!!");
				result	= -1;
			}
		}catch(Exception e){
			try{if(conn != null){poolHandler.rollback(); poolHandler.close();}conn = null;}catch(Exception e1){}

			// db에 등록하지 못한 작업은 queue에서 뺀다
			if(je != null){removeJob(je);}
			result	= -1;
			LogUtil.error("\t\t* Job add failed : ");
			LogUtil.error(e);
		}finally{
			try{if(conn != null){conn.close();}conn = null;}catch(Exception e){}
		}

		return result;
	}

	/**
	 * Fields that are not set keep the DTO defaults, for example an empty lastExecDate and an
	 * execCnt of 0.
	 */
	private ScheduleDTO setScheduleDTO(int jobSeq, int min, int hour, int day_of_week, int day_of_month, String at, String task, String ip, String res1, String res2){
		ScheduleDTO result	= new ScheduleDTO();
		result.setJobSeq(jobSeq);
		result.setMinute(min);
		result.setHour(hour);
		result.setWeekDay(day_of_week);
		result.setMonthDay(day_of_month);
		result.setExecDate(at);
		result.setJobClass(task);
		result.setAllowIp(ip);
		result.setRes1(res1);
		result.setRes2(res2);

		return result;
	}



	private boolean isInit(){
		return isInitialized;
	}

	private void setInit(boolean value){
		isInitialized	= value;
	}

	/**
	 * Creates a thread only when none is recorded. Otherwise notify wakes a loop that is waiting
	 * on this monitor. clearThread resets the field when a loop ends, so a later call can start a
	 * new one.
	 */
	private synchronized void startMainLoop(){
		if (thread == null){
			thread = new Thread(mainLoop);
			thread.start();
		}else{
			notify();
		}
	}

	public synchronized void clearThread(){
		thread	= null;
	}


	/**
	 * notify wakes a loop that is waiting in nextJob, so it reads the queue again, for example to
	 * pick up a new entry that is due sooner than the one it was sleeping for.
	 */
	protected synchronized boolean addJob(ScheduledJobEntry je){
		boolean result	= false;
		if(isInit()){
			this.jobQueue.addJob(je);
			notify();
			result	= true;
		}
		return result;
	}

	protected synchronized boolean removeJob(ScheduledJobEntry je){
		boolean result	= false;
		if(isInit()){
			this.jobQueue.removeJob(je);
			notify();
			result	= true;
		}
		return result;
	}


	/**
	 * Synchronized so that wait releases the monitor to addJob and removeJob. An empty queue waits
	 * until notified. If the head entry is due at now+90000 ms, the loop waits 90000 ms and then
	 * checks again, because a notify can wake it early. A due entry goes through updateQueue
	 * before it is returned.
	 */
	private synchronized ScheduledJobEntry nextJob() throws Exception{
		try{
			while(!Thread.interrupted()){
				ScheduledJobEntry je = jobQueue.getNextJob();
				if (je != null){
					long now	= System.currentTimeMillis();
					long when	= je.getNextExecTime();

					// 수행시간이 현재보다 크면 아직 수행할 때가 아니다.
					// 해당 시각만큼 sleep시킨다.
					if (when > now){
						wait(when - now);
						continue;
					}else{
						jobQueue.updateQueue(je);
						// The next execution time is read after updateQueue, so the log shows the
						// value the entry holds after that call.
						LogUtil.info("["+ScheduleManager.SCHEDULE_JOB_ENTRY+" : "+je.jobClass+"] "+ScheduleManager.EXECUTE_DATE+" : "+getDateTimeStr(now)+", "+ScheduleManager.NEXT_EXECUTE_DATE+" : "+getDateTimeStr(je.getNextExecTime()));
						return je;
					}
				}else{
					wait();
				}
			}
		}catch(InterruptedException ex){
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		}
		// Reached only when the interrupt flag is found set; MainLoop then treats the null as the
		// end of work.
		return null;
	}


	/**
	 * Formats the time as year.month.day-hour:minute:second in the default time zone.
	 * Calendar.MONTH counts from 0, so 1 is added, and single digits are padded: March becomes
	 * "03".
	 */
	private String getDateTimeStr(long dateTime){
		Calendar cal		= Calendar.getInstance();
		cal.setTimeInMillis(dateTime);
		StringBuffer buf	= new StringBuffer();
		buf.append(Integer.toString(cal.get(Calendar.YEAR))+".");
		String month		= Integer.toString(cal.get(Calendar.MONTH)+1);
		if(month.length() == 1){
			month	= "0"+month;
		}
		buf.append(month+".");
		String day			= Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
		if(day.length() == 1){
			day	= "0"+day;
		}
		buf.append(day+"-");
		String hour			= Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
		if(hour.length() == 1){
			hour	= "0"+hour;
		}
		buf.append(hour+":");
		String min			= Integer.toString(cal.get(Calendar.MINUTE));
		if(min.length() == 1){
			min	= "0"+min;
		}
		buf.append(min+":");
		String sec			= Integer.toString(cal.get(Calendar.SECOND));
		if(sec.length() == 1){
			sec	= "0"+sec;
		}
		buf.append(sec);
		return buf.toString();
	}


	/**
	 * Returns 0 when initialization never created the queue.
	 */
	public int getJobSize(){
		return jobQueue == null ? 0 : jobQueue.size();
	}


	public static boolean isEnable() {
		return isEnable;
	}

	public static void setEnable(boolean isEnable) {
		ScheduleManager.isEnable = isEnable;
	}


	/**
	 * Each due entry runs on its own new thread, so a long job does not hold back the next due
	 * time. The loop ends on a null entry or an exception, and finally clears the thread field.
	 */
	private class MainLoop implements Runnable{
		public void run(){
			try{
				while (true){
	            	// 다음 수행시간이 지나서 작업을 수행할 수 있을때 다음 수행작업을 얻어온다.
					ScheduledJobEntry je = nextJob();
					if (je == null){
						break;	// 작업이 더 이상 없을 경우
					}else{
						Runnable wt		= new ScheduleRunner(je);
						Thread helper	= new Thread(wt);
						helper.start();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				clearThread();
			}
		}
	}


	private static final String EXECUTE_DATE = "Execute date";
	private static final String NEXT_EXECUTE_DATE = "Next execute date";
    private static final String SCHEDULE_JOB_ENTRY = "Schedule Job Entry";

}
