/*
 * Loads settings for three H2 in-memory pools and drives them through PoolHandler while watching
 * PoolManager's checked-out counts. main is the default resource with at most two connections,
 * other allows one, and idle has an interval and idle time of 1 so a held connection is taken back
 * quickly. A handler holds one connection: getConnection without a name uses the default, asking
 * for another resource returns the held one first, and close hands it back. Settings load once per
 * class, so pool state carries over between tests.
 */
package com.midevan.carrot.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midevan.carrot.TestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The common pool: PoolHandler over pools that PoolManager builds from the settings.
 */
public class PoolHandlerTest {

	@BeforeClass
	public static void settings() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection closes,
		// so tables survive connections being returned or replaced.
		TestSupport.settings("usedPoolManager=common", "defaultResourceName=main", "main.db.drivers=org.h2.Driver",
				"main.db.url=jdbc:h2:mem:main;DB_CLOSE_DELAY=-1", "main.db.user=sa", "main.db.maxconn=2",
				"other.db.drivers=org.h2.Driver", "other.db.url=jdbc:h2:mem:other;DB_CLOSE_DELAY=-1", "other.db.maxconn=1",
				"idle.db.drivers=org.h2.Driver", "idle.db.url=jdbc:h2:mem:idle;DB_CLOSE_DELAY=-1", "idle.db.interval=1", "idle.db.idletime=1");
	}

	static int count(Connection conn) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM T");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void commitKeepsRollbackUndoesAndCloseHandsTheConnectionBack() throws Exception {
		PoolHandler handler = new PoolHandler();
		Connection conn = handler.getConnection("other");
		// Pool connections come with auto-commit off, and close turns it back on.
		assertFalse(conn.getAutoCommit());
		conn.createStatement().execute("CREATE TABLE T (ID INT)");
		conn.createStatement().execute("INSERT INTO T VALUES (1)");
		handler.commit();
		conn.createStatement().execute("INSERT INTO T VALUES (2)");
		// Rollback undoes only the second insert; the committed row stays, which count confirms
		// later.
		handler.rollback();
		assertEquals(1, PoolManager.getInstance(true).getcheckedOut("other"));
		handler.close();
		assertTrue(conn.getAutoCommit());
		assertEquals(0, PoolManager.getInstance(true).getcheckedOut("other"));

		PoolHandler next = new PoolHandler();
		// other allows one connection, so the next handler gets the very connection just returned.
		assertSame(conn, next.getConnection("other"));
		assertEquals(1, count(conn));
		next.close();
	}

	@Test
	public void whenMaxconnIsReachedRequestsWaitAndGetNone() throws Exception {
		// These two handlers use up main's maxconn of 2.
		PoolHandler first = new PoolHandler();
		PoolHandler second = new PoolHandler();
		assertNotNull(first.getConnection());
		assertNotNull(second.getConnection());

		final Connection[] waited = new Connection[2];
		Thread[] waiters = new Thread[2];
		long start = System.currentTimeMillis();
		for (int i = 0; i < 2; i++) {
			final int n = i;
			// Each waiter blocks and then gets null instead of a connection; any exception is
			// swallowed so that only the null is checked.
			waiters[i] = new Thread(() -> {
				try {
					waited[n] = new PoolHandler().getConnection();
				} catch (Exception e) {
				}
			});
			waiters[i].start();
		}
		for (int i = 0; i < 2; i++) {
			waiters[i].join(10000);
			assertFalse(waiters[i].isAlive());
			assertNull(waited[i]);
		}
		// At least 1900 ms passed, which shows the waiters blocked before giving up.
		assertTrue(System.currentTimeMillis() - start >= 1900);

		first.close();
		second.close();
		assertEquals(0, PoolManager.getInstance(true).getcheckedOut("main"));
	}

	@Test
	public void anotherPoolsNameHandsTheOpenConnectionBackFirstAndAnUnknownOneIsAnError() throws Exception {
		PoolHandler handler = new PoolHandler();
		handler.getConnection();
		handler.getConnection("other");
		// The main connection was handed back when other was requested, so main's count is 0 while
		// other's is 1.
		assertEquals(0, PoolManager.getInstance(true).getcheckedOut("main"));
		assertEquals(1, PoolManager.getInstance(true).getcheckedOut("other"));
		handler.close();
		try {
			// An unknown resource name raises SQLException rather than returning null.
			new PoolHandler().getConnection("nosuch");
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void aConnectionHeldPastTheIdleTimeIsClosedAndItsHolderCannotCommit() throws Exception {
		PoolHandler holder = new PoolHandler();
		// The 1100 ms sleep passes idle's idle time of 1. The next request closes the held
		// connection and hands out a new one, so the count stays at 1.
		Connection held = holder.getConnection("idle");
		Thread.sleep(1100);
		PoolHandler next = new PoolHandler();
		next.getConnection("idle");
		assertTrue(held.isClosed());
		assertEquals(1, PoolManager.getInstance(true).getcheckedOut("idle"));
		try {
			// The holder's connection has been closed, so commit fails.
			holder.commit();
			fail();
		} catch (SQLException expected) {
		}
		holder.close();
		next.close();
		PoolHandler again = new PoolHandler();
		assertFalse(again.getConnection("idle").isClosed());
		again.close();
		// Closing the stale holder did not count it a second time, so the count returns to 0.
		assertEquals(0, PoolManager.getInstance(true).getcheckedOut("idle"));
	}

	@Test
	public void aConnectionClosedBehindThePoolsBackIsReplacedAndCountedOnce() throws Exception {
		PoolHandler handler = new PoolHandler();
		Connection conn = handler.getConnection();
		handler.close();
		// Closing it after it was handed back leaves a closed connection in the pool.
		conn.close();

		PoolHandler next = new PoolHandler();
		// The closed connection is replaced, and only the replacement is counted as checked out.
		Connection replacement = next.getConnection();
		assertFalse(replacement.isClosed());
		assertNotSame(conn, replacement);
		assertEquals(1, PoolManager.getInstance(true).getcheckedOut("main"));
		next.close();
		assertEquals(0, PoolManager.getInstance(true).getcheckedOut("main"));
	}
}
