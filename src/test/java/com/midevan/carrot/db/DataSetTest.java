/*
 * Reads query results into DataSet and checks the typed getters, null handling, cursor movement,
 * and appending one DataSet to another. Column names match whatever their case, a null column
 * reads as an empty string through getString, and the first next lands on row 1. An append needs
 * matching columns, and a rejected append leaves the row count unchanged.
 */
package com.midevan.carrot.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * DataSet: a ResultSet read into memory.
 */
public class DataSetTest {

	@Test
	public void readsNavigatesAndAddsSetsOfTheSameColumns() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:dataset");
		conn.createStatement().execute("CREATE TABLE T (ID INT, NAME VARCHAR(20), PRICE DECIMAL(10,2), RATE DOUBLE, BORN DATE, SEEN TIMESTAMP, NOTE CLOB)");
		conn.createStatement().execute("INSERT INTO T VALUES (1, 'one', 10.50, 0.5, DATE '2020-01-02', TIMESTAMP '2020-01-02 03:04:05', 'long text'), "
				+ "(2, NULL, NULL, 1.5, NULL, NULL, NULL), (3, 'three', 30.00, 2.5, DATE '2021-03-04', TIMESTAMP '2021-03-04 05:06:07', 'x')");
		String query = "SELECT * FROM T ORDER BY ID";
		// The counts are available before any next, so the ResultSet has already been read in by
		// the constructor.
		DataSet ds = new DataSet(conn.createStatement().executeQuery(query));

		assertEquals(3, ds.getRowCount());
		assertEquals(7, ds.getColumnCount());
		assertTrue(ds.next());
		// Index 0 is the first column (ID), unlike JDBC's 1-based ResultSet indices; on the second
		// row index 2 is the null PRICE.
		assertEquals(1, ds.getInt(0));
		assertEquals("one", ds.getString("Name"));
		assertEquals(new BigDecimal("10.50"), ds.getBigDecimal("PRICE"));
		assertEquals(0.5, ds.getDouble("rate"), 0);
		assertEquals(java.sql.Date.valueOf("2020-01-02"), ds.getDate("born"));
		assertEquals(java.sql.Timestamp.valueOf("2020-01-02 03:04:05"), ds.getTimestamp("seen"));
		assertEquals("long text", ds.getClob("note").trim());
		assertFalse(ds.isNull("name"));

		assertTrue(ds.next());
		assertTrue(ds.isNull("NAME"));
		assertTrue(ds.isNull(2));
		assertFalse(ds.isNull("rate"));
		// getString turns SQL NULL into an empty string, so isNull is the way to tell null from
		// empty.
		assertEquals("", ds.getString("name"));

		assertTrue(ds.last());
		assertEquals(3L, ds.getLong("id"));
		assertFalse(ds.next());
		// The failed next left the cursor one past row 3, so move(-2) counts from there and lands
		// on row 2. From row 2, move(5) would reach row 7, so it returns false.
		assertTrue(ds.move(-2));
		assertEquals(2, ds.getInt("ID"));
		assertFalse(ds.move(5));
		assertTrue(ds.first());
		assertEquals(1, ds.getInt("id"));
		assertTrue(ds.printDataSet().contains("1 : name : three"));

		ds.add(new DataSet(conn.createStatement().executeQuery(query)));
		// Appending the same query doubles the rows to 6, and last then stands on the copy of ID
		// 3.
		assertEquals(6, ds.getRowCount());
		assertTrue(ds.last());
		assertEquals(3, ds.getInt("id"));
		try {
			// This query replaces NOTE with OTHER, so add throws and the row count stays at 6.
			ds.add(new DataSet(conn.createStatement().executeQuery("SELECT ID, NAME, PRICE, RATE, BORN, SEEN, 1 AS OTHER FROM T")));
			fail();
		} catch (Exception expected) {
		}
		assertEquals(6, ds.getRowCount());
		conn.close();
	}

	@Test
	public void stepsBackToTheFirstRowKeepExactNumbersAndDuplicateLabelsAreAnError() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:steps");
		conn.createStatement().execute("CREATE TABLE N (ID INT, AMOUNT NUMERIC(20), NOTE VARCHAR(9))");
		conn.createStatement().execute("INSERT INTO N VALUES (1, 1234567890123456789, NULL), (2, 3, 'x')");
		DataSet ds = new DataSet(conn.createStatement().executeQuery("SELECT * FROM N ORDER BY ID"));
		assertTrue(ds.next());
		// NUMERIC(20) values keep every digit: the 19-digit number reads back unchanged as a
		// string and as a long, which is still within the long range.
		assertEquals("1234567890123456789", ds.getString("amount"));
		assertEquals(1234567890123456789L, ds.getLong("amount"));
		assertTrue(ds.next());
		assertTrue(ds.previous());
		assertEquals(1, ds.getInt("id"));
		// From the first row, move(-1) returns true and the cursor stays on row 1, where NOTE is
		// null.
		assertTrue(ds.move(-1));
		assertEquals(1, ds.getInt("id"));
		assertTrue(ds.isNull("note"));

		// An empty DataSet takes its columns and all rows from the first DataSet added, whatever
		// that set's cursor position, so last reaches row 2.
		DataSet all = new DataSet();
		all.add(ds);
		assertTrue(all.last());
		assertEquals("x", all.getString("note"));
		try {
			// Two columns with the label ID make the constructor throw SQLException.
			new DataSet(conn.createStatement().executeQuery("SELECT ID, ID FROM N"));
			fail();
		} catch (SQLException expected) {
		}
		conn.close();
	}
}
