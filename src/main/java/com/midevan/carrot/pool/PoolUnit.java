/*
 * Holds the settings of a single connection pool as plain get/set properties. There is no
 * constructor, validation or default here, so unset fields stay at Java's null and zero, and
 * readers get exactly what was set.
 */
package com.midevan.carrot.pool;

/**
 * <p>Title: PoolUnit</p>
 * <p>Description: 풀 하나의 설정값 (시간은 ms)
 */
class PoolUnit {
	private String poolname;
	private String URL;
	private String user;
	private String password;
	/**
	 * Stays 0 until setMaxconn is called, because nothing in this class assigns a default.
	 */
	private int maxconn;
	private int interval;
	/**
	 * Stored as long, unlike interval, which is an int, so values above Integer.MAX_VALUE fit here
	 * but not there.
	 */
	private long timechk;
	private long idletime;

	public String getPoolname() {
		return poolname;
	}

	public void setPoolname(String poolname) {
		this.poolname = poolname;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMaxconn() {
		return maxconn;
	}

	public void setMaxconn(int maxconn) {
		this.maxconn = maxconn;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public long getTimechk() {
		return timechk;
	}

	public void setTimechk(long timechk) {
		this.timechk = timechk;
	}

	public long getIdletime() {
		return idletime;
	}

	public void setIdletime(long idletime) {
		this.idletime = idletime;
	}
}
