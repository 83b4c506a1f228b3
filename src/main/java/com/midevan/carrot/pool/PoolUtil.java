package com.midevan.carrot.pool;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * <p>Title: Connection Pool 라이브러리 </p>
 */
public class PoolUtil {

	/**
	 * WAS 별 DsConObject 타입에 따른 DataSource Lookup
	 * @param poolManagerName String
	 * @param defaultResourceName String
	 * @return DataSource
	 * @throws Exception
	 */
	public static DataSource getDataSource(String poolManagerName, String defaultResourceName) throws Exception{
    	// resin and tomcat resolve the name under java:comp/env. jeus and jrun look it up directly
    	// in the initial context, so the name must be the full JNDI name there.
    	DataSource ds = null;

    	// A null or empty resource name, or any other manager name, leaves ds null and ends in the
    	// exception below.
    	if( (defaultResourceName != null && !defaultResourceName.equals("")) ){

			// Calling RESIN DB Pool
			if(poolManagerName != null && poolManagerName.equals("resin")){
				Context initContext = (Context)(new InitialContext()).lookup("java:comp/env");
				ds = (DataSource)initContext.lookup(defaultResourceName);

			// Calling TOMCAT DB Pool
			}else if(poolManagerName != null && poolManagerName.equals("tomcat")){
				InitialContext initContext = new InitialContext();
				Context envContext = (Context)initContext.lookup("java:comp/env");
				ds = (DataSource)envContext.lookup(defaultResourceName);

			// Calling JEUS DB Pool
			}else if(poolManagerName != null && poolManagerName.equals("jeus")){
				Context  initContext = new InitialContext();
				ds = (DataSource)initContext.lookup(defaultResourceName);

			// Calling JRUN DB Pool
			}else if(poolManagerName != null && poolManagerName.equals("jrun")){
				InitialContext initContext = new InitialContext();
				ds = (DataSource)initContext.lookup(defaultResourceName);
			}
    	}

    	// 지원하지 않는 WAS 이거나 DataSource 를 찾지 못한 경우 예외처리
    	if( ds == null ){
    		throw new Exception("WAS Pool : " + poolManagerName + ", Default Resource Name : " + defaultResourceName + ", DataSource is null" );
    	}

	return ds;
	}
}
