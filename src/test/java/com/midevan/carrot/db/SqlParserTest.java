/*
 * Parses SQL text with SqlParser and checks the clauses getCause returns for SELECT, INSERT,
 * UPDATE and DELETE, plus the helpers that alias select columns and rewrite ORDER BY. The expected
 * WHERE shows that the split is not fooled by a nested SELECT or by a parenthesis inside a quoted
 * string.
 */
package com.midevan.carrot.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * SqlParser: statements split into their clauses, aliases and orders.
 */
public class SqlParserTest {

	@Test
	public void selectIsSplitIntoItsClausesWithAliasesAndOrders() {
		SqlParser parser = new SqlParser("select a.id, a.name nm, COUNT(b.x) cnt, MAX(b.y) FROM tab a, tb b "
				+ "WHERE a.id = b.id AND a.k IN (SELECT k FROM z WHERE q = 'a(b') GROUP BY a.id, a.name HAVING COUNT(b.x) > 1 ORDER BY a.name DESC, cnt");
		assertEquals("SELECT", parser.getSQLKind());
		assertEquals("a.id, a.name nm, COUNT(b.x) cnt, MAX(b.y)", parser.getCause("SELECT"));
		assertEquals("tab a, tb b", parser.getCause("FROM"));
		assertEquals("a.id = b.id AND a.k IN (SELECT k FROM z WHERE q = 'a(b')", parser.getCause("WHERE"));
		assertEquals("a.id, a.name", parser.getCause("GROUP BY"));
		assertEquals("COUNT(b.x) > 1", parser.getCause("HAVING"));
		assertEquals("a.name DESC, cnt", parser.getCause("ORDER BY"));

		String columns = parser.getCause("SELECT");
		String aliased = parser.getSelectAliasCause(columns, 1);
		// Mode 1 keeps each column and adds an alias: a.id gets id from the part after the dot,
		// given aliases stay, and an expression without one gets AL plus its zero-based position,
		// so the fourth column gets AL3.
		assertEquals("a.id id, a.name nm, COUNT(b.x) cnt, MAX(b.y) AL3 ", aliased);
		// Mode 2 keeps only the aliases.
		assertEquals("id, nm, cnt,  AL3 ", parser.getSelectAliasCause(columns, 2));
		// Order terms are rewritten to the aliases found in the aliased select list, so a.name
		// becomes nm.
		assertEquals("nm DESC, cnt  ", parser.getOrderByAlias(aliased, parser.getCause("ORDER BY")));
		// Reversing turns DESC into ASC and gives an unmarked term DESC.
		assertEquals("a.name ASC, cnt DESC ", parser.getReverseOrder(parser.getCause("ORDER BY")));

		// A star column gets no alias.
		assertEquals("a.*, b.x x ", parser.getSelectAliasCause("a.*, b.x", 1));
		// Commas inside parentheses do not split, so the count is 2.
		assertEquals(2, parser.getCauseFactorCnt("a.id, (a.x, a.y) xy", ","));
	}

	@Test
	public void insertUpdateAndDeleteClauses() {
		SqlParser insert = new SqlParser("INSERT INTO t (a, b) VALUES (1, 'x, y')");
		assertEquals("t", insert.getCause("INTO"));
		assertEquals("a, b", insert.getCause("FIELDS"));
		// The comma inside the quoted value stays part of VALUES.
		assertEquals("1, 'x, y'", insert.getCause("VALUES"));
		SqlParser noColumns = new SqlParser("INSERT INTO t VALUES (1, 2)");
		// Without a column list, FIELDS is empty rather than null.
		assertEquals("", noColumns.getCause("FIELDS"));
		assertEquals("1, 2", noColumns.getCause("VALUES"));

		SqlParser update = new SqlParser("UPDATE t SET a = 1, b = 'y' WHERE c = 2");
		assertEquals("t", update.getCause("UPDATE"));
		assertEquals("a = 1, b = 'y'", update.getCause("SET"));
		assertEquals("c = 2", update.getCause("WHERE"));
		// Lower-case keywords work too, and a table name that begins with "set" is not mistaken
		// for the SET keyword.
		update = new SqlParser("update settings set a = 1 where b = 2");
		assertEquals("settings", update.getCause("UPDATE"));
		assertEquals("a = 1", update.getCause("SET"));

		SqlParser delete = new SqlParser("DELETE FROM t WHERE c = 2");
		assertEquals("t", delete.getCause("FROM"));
		assertEquals("c = 2", delete.getCause("WHERE"));
	}
}
