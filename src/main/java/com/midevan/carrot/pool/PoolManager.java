package com.midevan.carrot.pool;

import com.midevan.carrot.log.LogUtil;
import com.midevan.carrot.property.CommonProperty;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Title: PoolManager</p>
 * <p>Description: 커넥션 풀 매니저
 */
public class PoolManager {
	// 클라이언트 수
	private static int clients;
	/**
	 * Time of initialization as yyyy/MM/dd HH:mm:ss, set once at the end of loadDrivers.
	 */
	private static String dbconstart;
	private static PoolManager instance;

	// JDBC 소스 드라이버 리스트들
	private Vector drivers = new Vector();

	// POOL 리스트
	private Hashtable pools = new Hashtable();
	private Vector poolsname = new Vector();

	// 로그 출력 Default True ( 커넥션 Open, Close 메시지 출력 )
	private boolean printLog = true;

	/**
	 * 싱글톤 인스턴스 생성 및 조회
	 * @param printLog boolean
	 * @return PoolManager
	 */
	public static synchronized PoolManager getInstance(boolean printLog) {
		// Only the first caller's printLog takes effect; later values are ignored.
		if (instance == null) {
			instance = new PoolManager(printLog);
		}

		// Every call counts as a client. release() only tears down when the count returns to zero,
		// so each getInstance needs exactly one matching release.
		clients++;
		return instance;
	}

	/**
	 * 생성자
	 */
	private PoolManager(boolean printLog) {
		this.printLog = printLog;
		init();
	}

	/**
	 * 커넥션 가져오기
	 * @param dataSourceName String
	 * @param className String
	 * @param time long
	 * @return Connection
	 */
	public Connection getConnection(String dataSourceName, String className, long time) {
		// An unknown pool name gives null, which PoolHandler turns into an SQLException.
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getConnection(className, time);
		}
		return null;
	}

	/**
	 * 커넥션 가져오기
	 * @param dataSourceName String
	 * @param className String
	 * @return Connection
	 */
	public Connection getConnection(String dataSourceName, String className) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getConnection(className);
		}
		return null;
	}

	/**
	 * 커넥션 반환
	 * @param dataSourceName String
	 * @param conn Connection
	 */
	public void freeConnection(String dataSourceName, Connection conn) {
		// For an unknown pool name the connection is neither returned nor closed.
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			pool.freeConnection(conn);
		}
	}

	/**
	 * 모든 등록된 풀과 드라이버를 종료한다
	 */
	public synchronized void release() {
		// 마지막 클라이언트만 해제가 가능하다
		if (--clients != 0) {
			return;
		}

		// Each pool closes its idle connections and drops its tracking of checked-out ones.
		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements()) {
			PoolResource pool = (PoolResource) allPools.nextElement();
			pool.release();
		}
		Enumeration allDrivers = drivers.elements();
		while (allDrivers.hasMoreElements()) {
			Driver driver = (Driver) allDrivers.nextElement();
			try {
				// Every driver is tried even if earlier ones fail; failures are only logged.
				DriverManager.deregisterDriver(driver);
				LogUtil.debug(new StringBuffer("Deregistered JDBC driver ").append(driver.getClass().getName()).toString());
			} catch (SQLException e) {
				LogUtil.error(new StringBuffer("Can't deregister JDBC driver : ").append(driver.getClass().getName()).toString());
				LogUtil.error(e);
			}
		}
	}

	/**
	 * 해당 소스명의 자동 반환 횟수 리턴
	 * @param dataSourceName String
	 * @return long
	 */
	public long getAutoCount(String dataSourceName) {
		// Like the other per-pool accessors, an unknown name gives 0 or null rather than an
		// exception.
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getAutoCount();
		}
		return 0;
	}

	/**
	 * 해당 소스명을 리턴하는 checkedOut 리턴
	 * @param dataSourceName String
	 * @return int
	 */
	public int getcheckedOut(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getcheckedOut();
		}
		return 0;
	}

	/**
	 * 참조자의 카운트를 리턴한다.
	 * @return int
	 */
	public int getclientcount() {
		return clients;
	}

	/**
	 * 해당 소스명을 리턴하는 PoolResourceTotalConCount 리턴
	 * @param dataSourceName String
	 * @return long
	 */
	public long getTotalConnectedCount(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getTotalConnectedCount();
		}
		return 0;
	}

	/**
	 * 해당 소스명을 리턴하는 position 리턴
	 * @param dataSourceName String
	 * @return int
	 */
	public int getPosition(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getPosition();
		}
		return 0;
	}

	/**
	 * 풀 초기화 시각 구하기
	 * @return String
	 */
	public String getdbconstart() {
		return dbconstart;
	}

	/**
	 * 해당 소스명을 리턴하는 freeconList 리턴
	 * @param dataSourceName String
	 * @return List
	 */
	public List getfreeConnections(String dataSourceName) {
		// The pool's live list is returned, not a copy, so callers see later changes.
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getfreeConnections();
		}
		return null;
	}

	/**
	 * 해당 소스명을 리턴하는 interval 리턴
	 * @param dataSourceName String
	 * @return int
	 */
	public int getinterval(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getinterval();
		}
		return 0;
	}

	/**
	 * 해당 소스명을 리턴하는 maxConn 리턴
	 * @param dataSourceName String
	 * @return int
	 */
	public int getmaxConn(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getmaxConn();
		}
		return 0;
	}

	/**
	 * 해당 소스명을 리턴하는 PageConList 리턴
	 * @param dataSourceName String
	 * @return List
	 */
	public List getPageConnections(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getPageConnections();
		}
		return null;
	}

	/**
	 * pool 크기를 리턴하는 메소드
	 * @return int
	 */
	public int getpoolsize() {
		return pools.size();
	}

	/**
	 * pool 이름을 리턴하는 메소드
	 * @return Vector
	 */
	public Vector getpoolsName() {
		// The live Vector is returned; it lists pool names in load order.
		return poolsname;
	}

	/**
	 * 해당 소스명을 리턴하는 timechk 리턴
	 * @param dataSourceName String
	 * @return long
	 */
	public long gettimechk(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.gettimechk();
		}
		return 0;
	}

	/**
	 * 해당 소스명을 리턴하는 timeConList 리턴
	 * @param dataSourceName String
	 * @return List
	 */
	public List gettimeConnections(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.gettimeConnections();
		}
		return null;
	}

	/**
	 * 해당 소스명을 리턴하는 useConList 리턴
	 * @param dataSourceName String
	 * @return List
	 */
	public List getusedConnections(String dataSourceName) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			return pool.getusedConnections();
		}
		return null;
	}

	/**
	 * 해당 소스명을 설정하는 interval 설정
	 * @param dataSourceName String
	 * @param value int
	 */
	public void setinterval(String dataSourceName, int value) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			pool.setinterval(value);
		}
	}

	/**
	 * 해당 소스명을 설정하는 maxConn 설정
	 * @param dataSourceName String
	 * @param value int
	 */
	public void setmaxConn(String dataSourceName, int value) {
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			pool.setmaxConn(value);
		}
	}

	/**
	 * 해당 소스명을 설정하는 timechk 설정
	 * @param dataSourceName String
	 * @param value   long
	 */
	public void settimechk(String dataSourceName, long value) {
		// The value is in seconds; PoolResource stores it as milliseconds.
		PoolResource pool = (PoolResource) pools.get(dataSourceName);
		if (pool != null) {
			pool.settimechk(value);
		}
	}

	private void init() {
		loadDrivers();
	}

	/**
	 * A pool is defined by any property name ending in ".drivers", and the pool name is the text
	 * before the first dot. For example, "orders.db.drivers" gives pool "orders", which then reads
	 * orders.db.url, orders.db.user and so on.
	 */
	private void loadDrivers() {
		Enumeration propNames = CommonProperty.getPropertyNames();
		while (propNames.hasMoreElements()) {
			String name = (String) propNames.nextElement();
			if (name.endsWith(".drivers")) {
				String poolName = name.substring(0, name.indexOf("."));
				String driverClassNames = CommonProperty.getProperty(new StringBuffer(poolName).append(".db.drivers").toString(), "sun.jdbc.odbc.JdbcOdbcDriver");

				if (driverClassNames == null || driverClassNames.equals("")) {
					LogUtil.error(new StringBuffer("No driverClasses specified for ").append(poolName).toString());
					continue;
				}

				// Several driver classes may be listed, separated by whitespace.
				StringTokenizer st = new StringTokenizer(driverClassNames);
				while (st.hasMoreElements()) {
					String driverClassName = st.nextToken().trim();

					try {
						// A driver that fails to load is logged, and the remaining drivers and the
						// pool itself are still set up.
						Driver driver = (Driver) Class.forName(driverClassName).newInstance();
						DriverManager.registerDriver(driver);
						drivers.addElement(driver);
					} catch (Exception e) {
						LogUtil.error(new StringBuffer("Can't register JDBC driver: ").append(driverClassName).toString());
						LogUtil.error(e);
					}
				}

				String url = CommonProperty.getProperty(new StringBuffer(poolName).append(".db.url").toString());
				// Without a URL no pool is created, but drivers already registered for it stay
				// registered.
				if (url == null || url.equals("")) {
					LogUtil.error(new StringBuffer("No URL specified for ").append(poolName).toString());
					continue;
				}

				PoolUnit poolUnit = new PoolUnit();
				poolUnit.setPoolname(poolName);
				poolUnit.setURL(url);
				poolUnit.setUser(CommonProperty.getProperty(new StringBuffer(poolName).append(".db.user").toString(), ""));
				poolUnit.setPassword(CommonProperty.getProperty(new StringBuffer(poolName).append(".db.password").toString(), ""));

				try {
					// Defaults are maxconn 20, interval 0, timechk 10 s and idletime 0. timechk
					// and idletime are given in seconds and stored in ms, so timechk 30 becomes
					// 30000.
					poolUnit.setMaxconn(Integer.valueOf(CommonProperty.getProperty(new StringBuffer(poolName).append(".db.maxconn").toString(), "20")));
					poolUnit.setInterval(Integer.valueOf(CommonProperty.getProperty(new StringBuffer(poolName).append(".db.interval").toString(), "0")));
					poolUnit.setTimechk(Long.valueOf(CommonProperty.getProperty(new StringBuffer(poolName).append(".db.timechk").toString(), "10")).intValue() * 1000);
					poolUnit.setIdletime(Long.valueOf(CommonProperty.getProperty(new StringBuffer(poolName).append(".db.idletime").toString(), "0")).intValue() * 1000);
				} catch (NumberFormatException e) {
					LogUtil.error(new StringBuffer("Invalid value maxconn, interval, logprint, timechk, idletime for ").append(poolName).toString());
					// One bad number resets all four values, including ones already parsed.
					// maxconn 0 means no limit in PoolResource.
					poolUnit.setMaxconn(0);
					poolUnit.setInterval(0);
					poolUnit.setTimechk(10000);
					poolUnit.setIdletime(0);
				}
				PoolResource pool = new PoolResource(poolUnit, printLog);
				// The pool is registered under the name taken from the property key.
				pools.put(poolName, pool);
				poolsname.addElement(poolName);
			}
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    dbconstart = formatter.format(new Date());
	}
}
