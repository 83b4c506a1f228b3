package com.midevan.carrot.pool;

import com.midevan.carrot.property.CommonProperty;

import java.sql.Connection;

/**
 * <p>Title: PoolConnector</p>
 * <p>Description: 커넥션 풀러 클래스
 */
public class PoolConnector{
	private PoolManager connectionPoolManager = null;

	// WAS Pool 일 경우 DataSource 사용
	private boolean usedWasPool = false;
	private String usedPoolManager = "";

	// DB 커넥션 타임아웃 시간 ms
	private long GET_CONNECTION_TIMEOUT = 2000;

	/**
	 * 생성자
	 * @param printLog boolean
	 */
	public PoolConnector(boolean printLog){
		// Common Property 에 있는 Pool Manager Name 알아낸다.
		usedPoolManager = CommonProperty.getPoolManagerName();

		// Any pool manager name other than "common", including a missing one, sends connections
		// through a container DataSource looked up under that name.
		if(usedPoolManager == null || (  usedPoolManager != null && !usedPoolManager.equals("common")) )
			usedWasPool = true ;

		// 원하는 PoolManager 조회
		connectionPoolManager = PoolManager.getInstance(printLog);
	}

	/**
	 * DB 접속 커넥션 생성
	 * @param defaultResourceName String
	 * @param callClassName String
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getConnectionResource(String defaultResourceName, String callClassName) throws Exception {
		Connection conn = null;

		// Acquire and release branch on the same flag, so a container connection is never handed
		// to the common pool.
		if(usedWasPool){
			// WAS Pool 일 경우 DataSource 사용
			conn = PoolUtil.getDataSource(usedPoolManager, defaultResourceName).getConnection();
		}else{
			// Common Connection Pool 일 경우
			conn = connectionPoolManager.getConnection(defaultResourceName, callClassName, GET_CONNECTION_TIMEOUT);
		}
		return conn;
	}

	/**
	 * 생성된 DB 커넥션 회수
	 * @param defaultResourceName String
	 * @param conn Connection
	 * @throws Exception
	 */
	public void freeConnectionResource(String defaultResourceName, Connection conn ) throws Exception {

		if(usedWasPool){
			// The connection came from a DataSource, so it is closed here rather than given to
			// PoolManager.
			conn.close();
		}else{
			connectionPoolManager.freeConnection(defaultResourceName, conn);
		}
	}
}
