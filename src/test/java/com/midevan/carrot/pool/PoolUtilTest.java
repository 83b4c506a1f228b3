/*
 * Checks that PoolUtil finds a container's DataSource through JNDI and that PoolHandler draws its
 * connection from that DataSource. A proxy-based InitialContextFactory is registered as a system
 * property before any test runs. It answers each lookup from a map that holds the H2 DataSource
 * under "jdbc/carrot" and a context over the same map under "java:comp/env". The settings name the
 * tomcat manager and that resource, so the handler is built with no arguments.
 */
package com.midevan.carrot.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.midevan.carrot.TestSupport;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The container's pool: a DataSource bound in JNDI, as Tomcat binds it under java:comp/env.
 */
public class PoolUtilTest {

	/**
	 * One H2 DataSource is shared by the JNDI map and the assertions; its URL is set in settings
	 * before any test touches it.
	 */
	static final JdbcDataSource DATA_SOURCE = new JdbcDataSource();

	/** A JNDI context that only looks names up. */
	public static class Factory implements InitialContextFactory {
		public Context getInitialContext(Hashtable env) {
			Map names = new HashMap();
			names.put("jdbc/carrot", DATA_SOURCE);
			// "java:comp/env" resolves to a context over this same map, so a lookup through the
			// env context also reaches DATA_SOURCE under "jdbc/carrot".
			names.put("java:comp/env", context(names));
			return context(names);
		}

		static Context context(final Map names) {
			// Every Context method other than lookup returns null, so only name lookups carry
			// meaning here.
			return (Context) Proxy.newProxyInstance(Factory.class.getClassLoader(), new Class[] { Context.class },
					(proxy, method, args) -> method.getName().equals("lookup") ? names.get(args[0]) : null);
		}
	}

	@BeforeClass
	public static void settings() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; H2 reports its
		// name in upper case, which is why "CONTAINER" is expected.
		DATA_SOURCE.setURL("jdbc:h2:mem:container;DB_CLOSE_DELAY=-1");
		// This must be set before anything creates an InitialContext, or the proxy factory would
		// not be used.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
		TestSupport.settings("usedPoolManager=tomcat", "defaultResourceName=jdbc/carrot");
	}

	@Test
	public void theHandlerGetsItsConnectionFromTheContainersDataSource() throws Exception {
		assertSame(DATA_SOURCE, PoolUtil.getDataSource("tomcat", "jdbc/carrot"));

		PoolHandler handler = new PoolHandler();
		Connection conn = handler.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("SELECT DATABASE()");
		rs.next();
		assertEquals("CONTAINER", rs.getString(1));
		handler.close();
	}

	@Test
	public void anUnsupportedManagerOrAMissingResourceIsAnException() {
		// The cases are an unsupported manager name, a name the map lacks (so lookup yields null)
		// and an empty name.
		String[][] cases = { { "weblogic", "jdbc/carrot" }, { "tomcat", "jdbc/none" }, { "tomcat", "" } };
		for (int i = 0; i < cases.length; i++) {
			try {
				PoolUtil.getDataSource(cases[i][0], cases[i][1]);
				fail(cases[i][0] + " " + cases[i][1]);
			} catch (Exception expected) {
			}
		}
	}
}
