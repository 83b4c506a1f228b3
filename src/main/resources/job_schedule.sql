-- JOB_SCHEDULE: the jobs that ScheduleManager loads (use_yn = 'Y') and ScheduledJob updates.
-- minute, hour, week_day, month_day: -1 where unused; exec_date, last_exec_date: YYYYMMDDHHMISS.
CREATE TABLE IF NOT EXISTS JOB_SCHEDULE (
	job_seq			NUMBER(10)		PRIMARY KEY,
	minute			NUMBER(4),
	hour			NUMBER(4),
	week_day		NUMBER(4),
	month_day		NUMBER(4),
	job_class		VARCHAR2(200),
	exec_date		VARCHAR2(14),
	last_exec_date	VARCHAR2(14),
	exec_cnt		NUMBER(10),
	allow_ip		VARCHAR2(200),
	res1			VARCHAR2(1000),
	res2			VARCHAR2(1000),
	use_yn			CHAR(1)
);
