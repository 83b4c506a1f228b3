/*
 * Reads and writes rows of the JOB_SCHEDULE table over a Connection that the caller supplies; no
 * method here commits or closes it. getScheduleList turns every row with use_yn = 'Y' into a
 * ScheduleDTO. getNextJobSeq derives a new key from the current maximum, and insertSchedule writes
 * a new active row. The three update methods each change one or two columns of the row matched by
 * job_seq. Each method prepares its own statement and closes it on both the normal and the failure
 * path, then rethrows the original exception; ScheduleManager runs getNextJobSeq and
 * insertSchedule on one connection before it commits.
 */
package com.midevan.carrot.schedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * job schedule a data access object
 */
public class ScheduleDAO {

	/**
	 * schedule job table에서 사용 중인(use_yn = 'Y') data를 조회하여 리턴한다.
	 * - 리턴 type: ArrayList<ScheduleDTO>
	 */
	public ArrayList getScheduleList(Connection conn) throws Exception{
		// Stays empty rather than null when no row is active, so callers can loop over it
		// directly.
		ArrayList result	= new ArrayList();
		
		PreparedStatement pstmt	= null;
		ResultSet rs			= null;
		
		StringBuffer sqlStr	= new StringBuffer();
		// use_yn is not selected because the WHERE clause already limits the rows to active ones.
		sqlStr.append("SELECT job_seq, minute, hour, week_day, month_day, job_class, \n");
		sqlStr.append("exec_date, last_exec_date, exec_cnt, allow_ip, res1, res2 \n");
		sqlStr.append("FROM JOB_SCHEDULE WHERE use_yn = 'Y' \n");
		try{
			pstmt	= conn.prepareStatement(sqlStr.toString());
			rs		= pstmt.executeQuery();
			
			// Each row gets a fresh DTO. JDBC getInt gives 0 for a NULL numeric column, and
			// getString gives null for a NULL text column, which replaces the DTO's "" default.
			while(rs.next()){
				ScheduleDTO item	= new ScheduleDTO();
				item.setJobSeq(			rs.getInt("job_seq"));
				item.setMinute(			rs.getInt("minute"));
				item.setHour(			rs.getInt("hour"));
				item.setWeekDay(		rs.getInt("week_day"));
				item.setMonthDay(		rs.getInt("month_day"));
				item.setJobClass(		rs.getString("job_class"));
				item.setExecDate(		rs.getString("exec_date"));
				item.setLastExecDate(	rs.getString("last_exec_date"));
				item.setExecCnt(		rs.getInt("exec_cnt"));
				item.setAllowIp(		rs.getString("allow_ip"));
				item.setRes1(			rs.getString("res1"));
				item.setRes2(			rs.getString("res2"));
				
				result.add(item);
			}
			
			// Closing here and then nulling the reference makes the finally block skip a second
			// close.
			if(rs != null){
				rs.close();
				rs	= null;
			}
			if(pstmt != null){
				pstmt.close();
				pstmt	= null;
			}
		}catch(Exception e){
			// Close errors are swallowed so that they cannot replace the original exception, which
			// is rethrown.
			try{if(rs != null){rs.close();}rs = null;}catch(Exception e1){}
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e1){}
			
			throw e;
		}finally{
			// This does nothing after the try or catch path has run, because both have already
			// nulled the references; it only acts if something escaped before they did.
			try{if(rs != null){rs.close();}rs = null;}catch(Exception e){}
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e){}
		}
		
		return result;
	}

	
	/**
	 * job sequence의 max값 + 1을 다음 job sequence값으로 리턴한다.
	 */
	public int getNextJobSeq(Connection conn) throws Exception{
		int result = 0;
		
		PreparedStatement pstmt	= null;
		ResultSet rs			= null;
		
		StringBuffer sqlStr	= new StringBuffer();
		// NVL turns the MAX of an empty table (NULL) into 0, so the first job gets 1. With keys 3
		// and 7 present, the result is 8.
		sqlStr.append("SELECT NVL(MAX(job_seq), 0) + 1 FROM JOB_SCHEDULE \n");
		try{
			pstmt	= conn.prepareStatement(sqlStr.toString());
			rs		= pstmt.executeQuery();
			
			// An aggregate query yields one row, so result stays 0 only if the driver returns no
			// row at all.
			if(rs.next()){
				result	= rs.getInt(1);
			}
			
			if(rs != null){
				rs.close();
				rs	= null;
			}
			if(pstmt != null){
				pstmt.close();
				pstmt	= null;
			}
		}catch(Exception e){
			try{if(rs != null){rs.close();}rs = null;}catch(Exception e1){}
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e1){}
			
			throw e;
		}finally{
			try{if(rs != null){rs.close();}rs = null;}catch(Exception e){}
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e){}
		}
		
		return result;		
	}
	
	
	/**
	 * Inserts one row marked active and returns the JDBC update count, normally 1. last_exec_date
	 * is written as "" and exec_cnt as "0" whatever the DTO holds, so a new job always starts as
	 * never executed.
	 */
	public int insertSchedule(ScheduleDTO scheduleDTO, Connection conn) throws Exception{
		int result	= -1;
		
		PreparedStatement pstmt	= null;
		
		StringBuffer sqlStr	= new StringBuffer();
		sqlStr.append("INSERT INTO JOB_SCHEDULE \n");
		sqlStr.append("(job_seq, minute, hour, week_day, month_day, job_class, exec_date, last_exec_date, exec_cnt, allow_ip, res1, res2, use_yn) \n");
		sqlStr.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'Y') \n");
		try{
			pstmt	= conn.prepareStatement(sqlStr.toString());
			
			// Numbers are bound as their decimal text; for example, jobSeq 8 is sent as "8".
			pstmt.setString(1, (new StringBuffer(String.valueOf(scheduleDTO.getJobSeq()))).toString());
			pstmt.setString(2, (new StringBuffer(String.valueOf(scheduleDTO.getMinute()))).toString());
			pstmt.setString(3, (new StringBuffer(String.valueOf(scheduleDTO.getHour()))).toString());
			pstmt.setString(4, (new StringBuffer(String.valueOf(scheduleDTO.getWeekDay()))).toString());
			pstmt.setString(5, (new StringBuffer(String.valueOf(scheduleDTO.getMonthDay()))).toString());
			pstmt.setString(6, scheduleDTO.getJobClass());
			pstmt.setString(7, scheduleDTO.getExecDate());
			pstmt.setString(8, "");
			pstmt.setString(9, "0");
			// String.valueOf turns a null allowIp into the text "null", whereas res1 and res2 are
			// bound as they are.
			pstmt.setString(10, (new StringBuffer(String.valueOf(scheduleDTO.getAllowIp()))).toString());
			pstmt.setString(11, scheduleDTO.getRes1());
			pstmt.setString(12, scheduleDTO.getRes2());
			
			result	= pstmt.executeUpdate();
			
			if(pstmt != null){
				pstmt.close();
				pstmt	= null;
			}
		}catch(Exception e){
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e1){}
			
			throw e;
		}finally{
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e){}
		}
		
		return result;
	}
	
	
	/**
	 * Returns the number of rows changed: 1 for an existing job_seq, 0 when no row has that key.
	 */
	public int updateLastExecDate(ScheduleDTO scheduleDTO, Connection conn) throws Exception{
		int result		= -1;
		
		PreparedStatement pstmt	= null;
		
		StringBuffer sqlStr	= new StringBuffer();
		sqlStr.append("UPDATE JOB_SCHEDULE SET last_exec_date = ? WHERE job_seq = ? \n");
		try{
			pstmt	= conn.prepareStatement(sqlStr.toString());
			pstmt.setString(1, scheduleDTO.getLastExecDate());
			pstmt.setString(2, (new StringBuffer(String.valueOf(scheduleDTO.getJobSeq()))).toString());
			
			result	= pstmt.executeUpdate();
			
			if(pstmt != null){
				pstmt.close();
				pstmt	= null;
			}
		}catch(Exception e){
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e1){}
			
			throw e;
		}finally{
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e){}
		}
		return result;
	}
	
	
	/**
	 * Stores execCnt exactly as set on the DTO, so any counting must be done before this call.
	 */
	public int updateExecCnt(ScheduleDTO scheduleDTO, Connection conn) throws Exception{
		int result		= -1;
		
		PreparedStatement pstmt	= null;
		
		StringBuffer sqlStr	= new StringBuffer();
		sqlStr.append("UPDATE JOB_SCHEDULE SET exec_cnt = ? WHERE job_seq = ? \n");
		try{
			pstmt	= conn.prepareStatement(sqlStr.toString());
			pstmt.setString(1, (new StringBuffer(String.valueOf(scheduleDTO.getExecCnt()))).toString());
			pstmt.setString(2, (new StringBuffer(String.valueOf(scheduleDTO.getJobSeq()))).toString());
			
			result	= pstmt.executeUpdate();
			
			if(pstmt != null){
				pstmt.close();
				pstmt	= null;
			}
		}catch(Exception e){
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e1){}
			
			throw e;
		}finally{
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e){}
		}
		
		return result;
	}
	
	
	/**
	 * Both extension columns are written together, so a null in either DTO field overwrites that
	 * column.
	 */
	public int updateRes(ScheduleDTO scheduleDTO, Connection conn) throws Exception{
		int result		= -1;
		
		PreparedStatement pstmt	= null;
		
		StringBuffer sqlStr	= new StringBuffer();
		sqlStr.append("UPDATE JOB_SCHEDULE SET res1 = ?, res2 = ? WHERE job_seq = ? \n");
		try{
			pstmt	= conn.prepareStatement(sqlStr.toString());
			pstmt.setString(1, scheduleDTO.getRes1());
			pstmt.setString(2, scheduleDTO.getRes2());
			pstmt.setString(3, (new StringBuffer(String.valueOf(scheduleDTO.getJobSeq()))).toString());
			
			result	= pstmt.executeUpdate();
			
			if(pstmt != null){
				pstmt.close();
				pstmt	= null;
			}
		}catch(Exception e){
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e1){}
			
			throw e;
		}finally{
			try{if(pstmt != null){pstmt.close();}pstmt = null;}catch(Exception e){}
		}
		
		return result;
	}
}
