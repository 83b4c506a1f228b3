package com.midevan.carrot.schedule;

/**
 * schedule job entry를 비교하기 위한 interface 
 */
public interface Comparable {
	
	/**
	 * Orders two schedule job entries; the argument types are not checked here.
	 */
	public int compare(Object j1, Object j2);

}
