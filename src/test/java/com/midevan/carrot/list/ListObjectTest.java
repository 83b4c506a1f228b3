/*
 * Builds a 23-row board table in H2 under three compatibility modes and asks ListObject for page 2
 * at 10 rows per page, both as a DataSet and as a list of maps. The rows follow the query's
 * descending order, so page 2 holds numbers 13 down to 4. It also checks that a grouped query is
 * counted by its groups and that a query with no rows gives a null item set.
 */
package com.midevan.carrot.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.midevan.carrot.db.DataSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * Paged lists: page 2 of 23 rows for each database kind, H2 in the matching mode.
 */
public class ListObjectTest {

	static final String QUERY = "SELECT a.no, a.title subject FROM board a WHERE a.no > 0 ORDER BY a.no DESC";

	@Test
	public void pageTwoOfTwentyThreeRowsForEachDatabaseKind() throws Exception {
		String[][] kinds = { { "ORACLE", "Oracle" }, { "MYSQL", "MySQL" }, { "MSSQL", "MSSQLServer" } };
		for (int k = 0; k < kinds.length; k++) {
			Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + kinds[k][1] + ";MODE=" + kinds[k][1]);
			conn.createStatement().execute("CREATE TABLE board (no INT, title VARCHAR(20))");
			for (int i = 1; i <= 23; i++) {
				conn.createStatement().execute("INSERT INTO board VALUES (" + i + ", 'title " + i + "')");
			}
			ListObject list = new ListObject(kinds[k][0], conn);

			// Page 2 at 10 per page skips the first ten rows of the descending order (23 down to
			// 14).
			ListStorage storage = list.getListDataSet(QUERY, 2, 10);
			assertEquals(23, storage.getTotalItemCount());
			assertEquals(3, storage.getTotalPageCount());
			assertEquals(2, storage.getPageNum());
			// 23 rows at 10 per page make 3 pages. Page 2 starts at item 11 counting up, and at 23
			// - 10 = 13 counting down.
			assertEquals(11, storage.getStartPosition("asc"));
			assertEquals(13, storage.getStartPosition("desc"));
			DataSet page = storage.getItemDataSet();
			assertEquals(kinds[k][0], 10, page.getRowCount());
			page.next();
			assertEquals(kinds[k][0], 13, page.getInt("no"));
			assertEquals("title 13", page.getString("subject"));
			page.last();
			assertEquals(4, page.getInt("no"));

			ArrayList rows = list.getListArrayList(QUERY, 2, 10).getItemArrayList();
			assertEquals(10, rows.size());
			// Each row map holds the column values as strings, keyed by the alias, so subject
			// rather than title.
			assertEquals("13", ((HashMap) rows.get(0)).get("no"));
			assertEquals("title 4", ((HashMap) rows.get(9)).get("subject"));

			// Each of the 23 titles forms its own group, so the total is the number of groups, 23.
			assertEquals(23, list.getListDataSet("SELECT a.title, COUNT(a.no) cnt FROM board a GROUP BY a.title ORDER BY a.title", 1, 10).getTotalItemCount());
			assertNull(list.getListDataSet("SELECT a.no FROM board a WHERE a.no > 100 ORDER BY a.no", 1, 10).getItemDataSet());
			conn.close();
		}
		// A ListObject built from null returns null for a list request.
		assertNull(new ListObject(null).getListDataSet(QUERY, 1));
	}
}
