package com.midevan.carrot.pool;

import com.midevan.carrot.log.LogUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>Title: PoolResource</p>
 */
class PoolResource{
	/**
	 * usedConnections, timeConnections and pageConnections are parallel lists: entry i is a
	 * created connection, its last checkout time and its caller. freeConnections holds the idle
	 * subset of usedConnections.
	 */
	private PoolUnit poolUnit = null;
	private long autocount;
	/**
	 * Connections handed out and not yet returned; maxconn caps this value.
	 */
	private int checkedOut;
	private long totalConnectedCount;
	/**
	 * Round-robin cursor into usedConnections, advanced by autoFreeConnection.
	 */
	private int position;
	private long startTime;

	// 커넥션별 호출 클래스명 리스트
	private List pageConnections = new ArrayList();

	// 사용가능한 커넥션 리스트
	private List freeConnections = new ArrayList();

	// 사용중인 커넥션 리스트
	private List usedConnections = new ArrayList();

	// 접속시작한 시간
	private List timeConnections = new ArrayList();

	/** 로그 출력 Default True ( 커넥션 Open, Close 메시지 출력 ) */
	private boolean printLog = true;

	/**
	 * 생성자
	 * @param poolUnit PoolUnit
	 * @param printLogs boolean
	 */
	public PoolResource(PoolUnit poolUnit, boolean printLogs){
		this.poolUnit = poolUnit;
		this.printLog = printLogs;
	}

	/**
	 * 오래 사용 중인 커넥션을 자동으로 회수한다
	 * @param inv int
	 */
	public synchronized void autoFreeConnection(int inv) {
		Connection usedConn = null;

		// Runs one step every inv checkouts; with inv 5 it examines one connection at the 5th,
		// 10th and 15th checkout. The only caller passes interval when it is above 0, so the
		// modulo never divides by zero.
		if ((totalConnectedCount > 0) && ((totalConnectedCount % inv) == 0)) {
			usedConn = (Connection) usedConnections.get(position);
			if (freeConnections.indexOf(usedConn) == -1) {
				// startTime is the current request's time, so this is the ms since that
				// connection's recorded checkout.
				long elapsedTime = startTime - ((Long) timeConnections.get(position)).longValue();
				// Idle Time 이 0이 아니면(0이면 시간제한을 두지 않는 기본 모드임)
				if (poolUnit.getIdletime() != 0) {
					// 경과 시간이 idletime 보다 큰 경우 목록에서 제거
					if (elapsedTime > poolUnit.getIdletime()) {
						String pageName = (String) pageConnections.get(position);
						usedConnections.remove(position);
						pageConnections.remove(position);
						timeConnections.remove(position);
						try { usedConn.close(); } catch (SQLException e) { LogUtil.error(e); }
						checkedOut--;
						LogUtil.debug(new StringBuffer("Connection close ").append(pageName).toString());
						// Steps back so the increment below lands on the entry that shifted into
						// this index.
						position--; // 한단계 뒤로
					}
				} else {
					// timechk 가 지나면 강제로 반환
					if (elapsedTime > poolUnit.getTimechk()) {
						autocount++;
						// The connection goes back to the free list while its holder still has it;
						// the holder is not told.
						freeConnection(usedConn);
						LogUtil.debug(new StringBuffer("Auto freeConnection ! ").append(pageConnections.get(position)).toString());
					}
				}
			}
			position++;
			if (position == usedConnections.size())
				position = 0;
		}
	}

	/**
	 * 작동된 후 종료 후에 커넥션을 돌려준다
	 * @param conn Connection
	 */
	public synchronized void freeConnection(Connection conn) {
		// 풀이 관리하지 않는(회수되어 닫힌) 커넥션은 받지 않는다
		if (freeConnections.indexOf(conn) > -1 || conn == null || usedConnections.indexOf(conn) == -1) {
			return;
		}

		freeConnections.add(conn);
		checkedOut--;

		// Wakes threads waiting in getConnection(className, timeout).
		notifyAll();
	}

	/**
	 * 풀로부터 커넥션을 얻기 위해 가능한 대기하도록 하고 타이머를 설정한다
	 * @param className String
	 * @param timeout long
	 * @return Connection
	 */
	public synchronized Connection getConnection(String className, long timeout) {
		startTime = new Date().getTime();
		long waitStart = startTime;
		Connection con;

		do {
			if ((con = getConnection(className)) != null) {
				return con;
			}
			try {
				// wait releases the monitor so freeConnection can run. A wakeup does not guarantee
				// a free connection, so the loop retries until timeout has elapsed since
				// waitStart.
				wait(timeout);
			} catch (InterruptedException e) {
				LogUtil.debug("Can't obtain DB Connection!");
				Thread.currentThread().interrupt();
				return null;
			}
		} while ((new Date().getTime() - waitStart) < timeout);
		return null;
	}

	/**
	 * 풀에서 가용한 커넥션 얻기
	 * @param className String
	 * @return Connection
	 */
	public synchronized Connection getConnection(String className) {
		Connection con = null;
		startTime = System.currentTimeMillis();

		if (freeConnections.size() > 0) {
			con = (Connection) freeConnections.get(0);
			freeConnections.remove(0);

			try {
				if (con.isClosed()) {
					LogUtil.debug(new StringBuffer("Removed bad connection from ").append(poolUnit.getPoolname()).toString());
					// The closed connection is discarded and the next idle one is tried. The
					// recursion ends once the free list is empty.
					return getConnection(className);
				}
			} catch (SQLException e) {
				LogUtil.debug(new StringBuffer("Removed bad connection from ").append(poolUnit.getPoolname()).toString());
				return getConnection(className);
			}
		}

		// 최대 허용 커넥션 수 Maxconn
		else if (poolUnit.getMaxconn() == 0 || checkedOut < poolUnit.getMaxconn()) {
			// A new connection is made only when none are idle and checkedOut is below maxconn; 0
			// means no limit.
			con = newConnection(className);
		}

		if (con != null) {
			checkedOut++;
			totalConnectedCount++;

			// Interval 이 0 보다 클경우 체크
			if (poolUnit.getInterval() > 0) {
				// A reused connection's slot gets the new checkout time and caller, but only when
				// interval is above 0.
				timeConnections.set(usedConnections.indexOf(con), new Long(startTime) );
				pageConnections.set(usedConnections.indexOf(con), className );

				// Interval Connection Close
				autoFreeConnection(poolUnit.getInterval());
			}
		} else {
			LogUtil.debug("Can't obtain DB Connection!");
		}

		if(printLog){
			LogUtil.debug(new StringBuffer("[").append(className).append("] active count=").append(checkedOut)
				.append(" used count=").append(usedConnections.size()).append(" free count=").append(freeConnections.size()).toString());
		}

		return con;
	}

	private Connection newConnection(String className) {
		Connection conn = null;
		try {
			// A null user uses the URL-only overload.
			if (poolUnit.getUser() == null) {
				conn = DriverManager.getConnection(poolUnit.getURL());
			} else {
				conn = DriverManager.getConnection(poolUnit.getURL(), poolUnit.getUser(), poolUnit.getPassword());
			}
			// Added to all three parallel lists together so their indices stay aligned.
			usedConnections.add(conn);
			startTime = System.currentTimeMillis();

			timeConnections.add(new Long(startTime));
			pageConnections.add(className);
		} catch (SQLException e) {
			LogUtil.error(new StringBuffer("Can't create a new connection for ").append(poolUnit.getURL()).toString());
			LogUtil.error(e);
			conn = null;
		}
		return conn;
	}

	/**
	 * 풀에 있는 모든 커넥션을 닫고 리스트를 클리어 한다
	 */
	public synchronized void release() {
		// Only idle connections are closed here. Checked-out ones are dropped from the lists but
		// stay open for their holders.
		for (int i = 0; i < freeConnections.size(); i++) {
			Connection conn = (Connection) freeConnections.get(i);
			try {
				conn.close();
				LogUtil.debug(new StringBuffer("Closed connection for pool ").append(poolUnit.getPoolname()).toString());
			} catch (SQLException e) {
				LogUtil.error(new StringBuffer("Can't close connection for pool ").append(poolUnit.getPoolname()).toString());
				LogUtil.error(e);
			}
		}
		freeConnections.clear();
		usedConnections.clear();
		timeConnections.clear();
		pageConnections.clear();
		position = 0;
	}

	/**
	 * pageConnections 리턴
	 * @return List
	 */
	public List getPageConnections(){
		return pageConnections;
	}

	/**
	 * Timechk(초) 리턴
	 * @return long
	 */
	public long gettimechk() {
		// Stored in ms, reported in seconds: 10000 gives 10.
		return poolUnit.getTimechk() / 1000;
	}

	/**
	 * timeConnections 리턴
	 * @return List
	 */
	public List gettimeConnections() {
		return timeConnections;
	}

	/**
	 * usedConnections 리턴
	 * @return List
	 */
	public List getusedConnections() {
		return usedConnections;
	}

	/**
	 * position 리턴
	 * @return int
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * freeConnections 리턴
	 * @return List
	 */
	public List getfreeConnections() {
		return freeConnections;
	}

	public int getinterval() {
		return poolUnit.getInterval();
	}

	/**
	 * maxConn 리턴
	 * @return int
	 */
	public int getmaxConn() {
		return poolUnit.getMaxconn();
	}

	/**
	 * autocount 리턴
	 * @return long
	 */
	public long getAutoCount() {
		return autocount;
	}

	/**
	 * checkedOut 리턴
	 * @return int
	 */
	public int getcheckedOut() {
		return checkedOut;
	}

	/**
	 * totalConnectedCount 리턴
	 * @return long
	 */
	public long getTotalConnectedCount() {
		return totalConnectedCount;
	}

	public void setinterval(int value) {
		poolUnit.setInterval(value);
	}

	/**
	 * maxConn 세팅
	 * @param value int
	 */
	public void setmaxConn(int value) {
		poolUnit.setMaxconn(value);
	}

	/**
	 * Timechk 세팅
	 * @param value long
	 */
	public void settimechk(long value) {
		// Seconds in, stored as ms: 30 becomes 30000.
		poolUnit.setTimechk( value * 1000 );
	}
}
