package com.midevan.carrot.schedule;

/**
 * 주기적으로 실행할 작업의 정보를 저장하는 객체
 * - 설정하지 않은 항목은 기본값으로 구성된다.
 */
public class ScheduleDTO{

	/**
	 * -1 means no sequence has been assigned yet. ScheduleManager replaces it with the value
	 * inserted into the table.
	 */
	private int jobSeq			= -1;		// 등록된 작업 index
	private int minute			= 0;		// 실행 주기(분)
	private int hour			= 0;		// 실행 주기(시)
	private int weekDay			= 0;		// 실행 주기(요일)
	private int monthDay		= 0;		// 실행 주기(일)
	/**
	 * String fields start as "" rather than null. Rows read by ScheduleDAO can still carry null
	 * from getString.
	 */
	private String jobClass		= "";		// 작업 명
	private String execDate		= "";		// 실행날짜(일회성 job 설정 시)
	private String lastExecDate	= "";		// 마지막 실행 날짜
	/**
	 * Always stored as 0 on insert; this value is ignored by insertSchedule.
	 */
	private int execCnt			= 0;		// 실행횟수
	private String allowIp		= "";		// server ip
	private String res1			= "";		// 확장 용 field
	private String res2			= "";		// 확장 용 field


	public String getAllowIp() {
		return allowIp;
	}
	public void setAllowIp(String allowIp) {
		this.allowIp = allowIp;
	}
	public int getExecCnt() {
		return execCnt;
	}
	public void setExecCnt(int execCnt) {
		this.execCnt = execCnt;
	}
	public String getExecDate() {
		return execDate;
	}
	public void setExecDate(String execDate) {
		this.execDate = execDate;
	}
	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public String getJobClass() {
		return jobClass;
	}
	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}
	public int getJobSeq() {
		return jobSeq;
	}
	public void setJobSeq(int jobSeq) {
		this.jobSeq = jobSeq;
	}
	public String getLastExecDate() {
		return lastExecDate;
	}
	public void setLastExecDate(String lastExecDate) {
		this.lastExecDate = lastExecDate;
	}
	public int getMinute() {
		return minute;
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}
	public int getMonthDay() {
		return monthDay;
	}
	public void setMonthDay(int monthDay) {
		this.monthDay = monthDay;
	}
	public String getRes1() {
		return res1;
	}
	public void setRes1(String res1) {
		this.res1 = res1;
	}
	public String getRes2() {
		return res2;
	}
	public void setRes2(String res2) {
		this.res2 = res2;
	}
	public int getWeekDay() {
		return weekDay;
	}
	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

}
