package com.midevan.carrot.pool;

import com.midevan.carrot.log.LogUtil;
import com.midevan.carrot.property.CommonProperty;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Holds at most one connection for its caller. Autocommit is off while the connection is held, and
 * the original setting is restored on release.
 */
public class PoolHandler {
	private String defaultResourceName = "";
	private String callClassName = "unknown";
	private PoolConnector poolConnector = null;
	private Connection conn = null;
	private boolean isAutoCommit;
	private boolean printLog = true;

	/**
	 * 생성자
	 */
	public PoolHandler() {
		defaultResourceName = CommonProperty.getDefaultResourceName();
		poolConnector = new PoolConnector(printLog);
	}

	/**
	 * Pool handler Property Constructor
	 * @param printLogs boolean
	 */
	public PoolHandler(boolean printLogs) {
		defaultResourceName = CommonProperty.getDefaultResourceName();
		this.printLog = printLogs ;
		poolConnector = new PoolConnector(printLog);
	}

	/**
	 * 콜하는 Class Name 을 지정
	 * @param className String
	 */
	public void setCallClassName(String className) {
		this.callClassName = className;
	}

	/**
	 * Connection을 채크하고 돌려준다
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getConnection() throws Exception {
		// An already held connection is reused, whatever resource it came from.
		createConnection();
		return this.conn;
	}

	/**
	 * 해당 자원명으로 설정하고 Connection을 채크하고 돌려준다
	 * @param dataResourceName String
	 * @return Connection
	 * @throws Exception
	 */
	public Connection getConnection(String dataResourceName) throws Exception {
		// 다른 자원의 커넥션은 그 풀에 먼저 돌려준다
		if (conn != null && !dataResourceName.equals(defaultResourceName)) {
			// This must run before the name changes below, because release frees the connection
			// under the current defaultResourceName.
			close();
		}
		defaultResourceName = dataResourceName;
		createConnection();
		return this.conn;
	}

	/**
	 * Commit 한다
	 * @throws Exception commit 이 실패하면
	 */
	public void commit() throws Exception {
		if (this.conn != null) {
			try {
				conn.commit();
			} catch (Exception e) {
				LogUtil.error(e);
				throw e;
			}
		}
	}

	/**
	 * RollBack 한다
	 */
	public void rollback() {
		// Failures are only logged and never thrown.
		if (conn != null) {
			try {
				conn.rollback();
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
	}

	/**
	 * Core Connection을 닫는다.
	 */
	public void close() {
		if (this.conn != null) {
			try {
				releaseConnection();
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
		// Cleared even when the release fails, so the next getConnection fetches a fresh
		// connection.
		this.conn = null;
	}

	/**
	 * 커넥션 가져오기
	 * @throws Exception
	 */
	private void createConnection() throws Exception{
		if (conn == null) {
			try {
				conn = poolConnector.getConnectionResource(defaultResourceName, callClassName);
				if (conn == null) {
					throw new SQLException(new StringBuffer("Can't obtain DB Connection : ").append(defaultResourceName).toString());
				}
				// Remembered so the pool connection gets its original autocommit back before
				// reuse.
				isAutoCommit = conn.getAutoCommit();
				conn.setAutoCommit(false);

				if(printLog){
					LogUtil.debug(new StringBuffer(">> Connection created [at ").append(callClassName).append("] : ").append(conn.toString()).toString());
				}
			} catch (Exception ex) {

				// Connection Leak 현상 방지
				if (conn != null) {
					// After a partial setup the connection is restored and closed instead of being
					// returned to the pool. Errors here are ignored so the original exception is
					// the one rethrown.
					try{ if( !conn.isClosed() ){ conn.setAutoCommit(isAutoCommit); conn.close(); } } catch(Exception dummy){}
				}

				conn = null;
				LogUtil.error(ex);
				throw ex;
			}
		}
	}

	/**
	 * 커넥션 반환
	 * @throws Exception
	 */
	private void releaseConnection() throws Exception{
		// A connection that is already closed is not handed back to the pool.
		if( !conn.isClosed() ){
			conn.setAutoCommit(isAutoCommit);
			if(printLog){
				LogUtil.debug(new StringBuffer(">> Connection closed  [at ").append(callClassName).append("] : ").append(conn.toString()).toString());
			}

			poolConnector.freeConnectionResource(defaultResourceName, conn );
		}
	}
}
