/*
 * Feeds parallel arrays of search-form fields through SqlBuilder and compares the WHERE and ORDER
 * BY text it builds. The arrays are read by index, so couplers[i], columns[i], operators[i],
 * values[i] and formats[i] together describe one condition. The second test replaces one field at
 * a time with a word outside its allowed set and expects IllegalArgumentException.
 */
package com.midevan.carrot.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.midevan.carrot.TestSupport;
import com.midevan.carrot.request.SmartRequest;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Search-form SQL from the fields of a plain request.
 */
public class SqlBuilderTest {

	@Test
	public void whereAndOrderByFromTheSearchForm() throws Exception {
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("couplers", new String[] { "and", "and", "or", "and", "and", "and", "and", "and", "and", "and" });
		// A slash in a column, or in a value, splits it into alternatives that are grouped in
		// parentheses, as the expected kind and title/content lines show.
		params.put("columns", new String[] { "kind", "title/content", "writer", "price", "reg_date", "code", "name", "hits", "kind", "city" });
		params.put("operators", new String[] { "equal", "like[_%", "like", "between", "between", "in", "equal", ">=", "not equal", "like" });
		params.put("values", new String[] { "a/b", "carrot", "kim", "10/20", "/20201231", "1/2/3", "O'Brien or x--", "", "c/d", "Orl\\ando" });
		params.put("formats", new String[] { "c", "c", "c", "n", "c", "n", "c", "n", "c", "c" });
		params.put("sort_columns", new String[] { "reg_date", "no" });
		params.put("sort_methods", new String[] { "desc", "asc" });
		SmartRequest request = new SmartRequest(TestSupport.request(params, null, null));

		// Traced from the arrays: format n leaves values unquoted and c quotes them. between with
		// an empty first value becomes reg_date <= the second value, and in splits 1/2/3. The
		// empty value for hits drops that condition, and not equal with two values joins them with
		// AND. A single quote is doubled while the word or and the -- are removed. like[_% gives a
		// prefix match, plain like matches anywhere, and the backslash is dropped from the city
		// value.
		assertEquals(" AND (kind = 'a' OR kind = 'b')\n"
				+ " AND (title LIKE 'carrot%' OR content LIKE 'carrot%') \n"
				+ " OR writer LIKE '%kim%'\n"
				+ " AND price BETWEEN 10 AND 20 \n"
				+ " AND reg_date <= '20201231'\n"
				+ " AND code IN (1, 2, 3)\n"
				+ " AND name = 'O''Brien  x'\n"
				+ " AND (kind <> 'c' AND kind <> 'd')\n"
				+ " AND city LIKE '%Orlando%'\n", SqlBuilder.makeWhereStatement(request));
		// Sort columns and sort methods pair by index and are joined with a comma and a space.
		assertEquals("ORDER BY reg_date desc, no asc", SqlBuilder.makeOrderByStatment(request));

		// With no search fields the WHERE text is empty rather than null.
		assertEquals("", SqlBuilder.makeWhereStatement(new SmartRequest(TestSupport.request(new HashMap<String, String[]>(), null, null))));
		// Removing sort_methods from the map changes what the existing request reports, so the
		// methods come out blank and each column keeps a trailing space.
		params.remove("sort_methods");
		assertEquals("ORDER BY reg_date , no ", SqlBuilder.makeOrderByStatment(request));
	}

	@Test
	public void wordsOutsideTheirFormsAreRefused() throws Exception {
		// Each case swaps one field of an otherwise valid numeric price condition: an unknown
		// coupler, a column containing a space, an unknown operator, non-numeric text under format
		// n, and an unknown sort method.
		String[][] cases = { { "couplers", "but" }, { "columns", "first name" }, { "operators", "contains" }, { "values", "ten" }, { "sort_methods", "down" } };
		for (int i = 0; i < cases.length; i++) {
			Map<String, String[]> params = new HashMap<String, String[]>();
			params.put("couplers", new String[] { "and" });
			params.put("columns", new String[] { "price" });
			params.put("operators", new String[] { "equal" });
			params.put("values", new String[] { "10" });
			params.put("formats", new String[] { "n" });
			params.put("sort_columns", new String[] { "price" });
			params.put(cases[i][0], new String[] { cases[i][1] });
			SmartRequest request = new SmartRequest(TestSupport.request(params, null, null));
			try {
				SqlBuilder.makeWhereStatement(request);
				SqlBuilder.makeOrderByStatment(request);
				// Reached only if neither builder threw; the message names the field that was let
				// through.
				fail(cases[i][0]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
