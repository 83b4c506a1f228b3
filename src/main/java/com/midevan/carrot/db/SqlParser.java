/*
 * Splits one SQL statement, given to the constructor, into clause strings, and offers helpers that
 * break a clause into items and rewrite select lists and ORDER BY lists. The constructor takes the
 * first six characters as the statement kind and accepts only SELECT, INSERT, UPDATE or DELETE. It
 * normalizes INSERT and DELETE text, appends an end marker, and cuts the text at each clause
 * keyword in a fixed order per kind, passing over keywords that sit inside parentheses. The
 * clauses are kept in a map that getCause reads. The public helpers all go through
 * makeCauseFactor, which turns a clause into rows of expression, alias and trailing delimiter
 * while keeping parenthesized groups whole.
 */
package com.midevan.carrot.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlParser {
	
	/**
	 * Maps each clause keyword of the kind, such as SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER
	 * BY or [EOF], to its clause text, or to an empty string when the clause is absent; it stays
	 * null when the statement is rejected.
	 */
	private HashMap resultFactor = null;
	/**
	 * Upper-cased first six characters of the trimmed statement, kept even when the kind is
	 * rejected, and empty when the statement has six characters or fewer.
	 */
	private String SQLKind = "";


	public SqlParser(String sql) {
		parseSQL(sql.trim());
	}

	/**
	 * Returns an empty string when no parse ran, and null for a keyword that is not in the map,
	 * for example "FROM" on an INSERT.
	 */
	public String getCause(String id) {
		String result = "";
		if (this.resultFactor != null) {
			result = (String) this.resultFactor.get(id);
		}
		return result;
	}

	/**
	 * Rebuilds a select list. Kind 1 gives each item as expression plus alias, and kind 2 gives
	 * only the alias. When no alias is written, one is derived: AL plus the item index for
	 * anything with parentheses, the part after the first dot, or the column itself. With kind 1,
	 * "t.a, COUNT(*), b x" becomes "t.a a, COUNT(*) AL1, b x ", and kind 2 gives "a,  AL1, x ".
	 */
	public String getSelectAliasCause(String causeStr, int kind) {
		String result = "";
		if (this.SQLKind.equals("SELECT")) {
			String[][] cause = makeCauseFactor(causeStr, new String[] { "," });
			if (cause != null) {
				int causeLength = cause.length;
				for (int i = 0; i < causeLength; i++) {
					if (kind == 1) {
						if ((cause[i][1] != null) && (!cause[i][1].equals(""))) {
							result = result + cause[i][0] + " " + cause[i][1];
						} else {
							if ((cause[i][0].indexOf("(") != -1) || (cause[i][0].indexOf(")") != -1)) {
								result = result + cause[i][0] + " AL" + i;
							} else if (cause[i][0].endsWith("*")) {
								result = result + cause[i][0];
							} else if (cause[i][0].indexOf(".") == -1) {
								result = result + cause[i][0] + " " + cause[i][0];
							} else {
								result = result + cause[i][0] + " " + cause[i][0].substring(cause[i][0].indexOf(".") + 1);
							}
						}
					} else if (kind == 2) {
						if ((cause[i][1] != null) && (!cause[i][1].equals(""))) {
							result = result + cause[i][1];
						} else {
							if ((cause[i][0].indexOf("(") != -1) || (cause[i][0].indexOf(")") != -1)) {
								result = result + " AL" + i;
							} else if (cause[i][0].indexOf(".") == -1) {
								result = result + cause[i][0];
							} else {
								result = result + cause[i][0].substring(cause[i][0].indexOf(".") + 1);
							}
						}
					}

					// Column 2 holds the delimiter that followed the item in the clause, and the
					// last row's delimiter is empty; every item is still followed by a space.
					if (i < causeLength - 1) {
						result = result + cause[i][2];
					}
					result = result + " ";
				}
			} else {
				System.out.println("[SmartSQLParser : SELECT \uad6c\uc808\uc774 \uc5c6\uc2b5\ub2c8\ub2e4]");
			}
		} else {
			System.out.println("[SmartSQLParser : SELECT SQL \ubb38\uc774 \uc544\ub2d9\ub2c8\ub2e4]");
		}
		return result;
	}

	/**
	 * Counts the items the clause splits into, which is 0 for a null or empty clause.
	 */
	public int getCauseFactorCnt(String causeStr, String delimeter) {
		int result = 0;
		String[][] tempFactor = makeCauseFactor(causeStr, new String[] { delimeter });
		if (tempFactor != null) {
			result = tempFactor.length;
		}

		return result;
	}

	public int getCauseFactorCnt(String causeStr, String[] delimeters) {
		int result = 0;
		String[][] tempFactor = makeCauseFactor(causeStr, delimeters);
		if (tempFactor != null) {
			result = tempFactor.length;
		}

		return result;
	}

	public String[][] getCauseFactor(String causeStr, String delimeter) {
		return makeCauseFactor(causeStr, new String[] { delimeter });
	}

	public String[][] getCauseFactor(String causeStr, String[] delimeters) {
		return makeCauseFactor(causeStr, delimeters);
	}

	public String getSQLKind() {
		return this.SQLKind;
	}

	/**
	 * Replaces each ORDER BY expression that exactly matches a select expression,
	 * case-sensitively, with that select item's alias. The direction word lands in column 1
	 * because the split treats the last word as the alias. Select "t.name nm, id" with order
	 * "t.name DESC" gives "nm DESC ".
	 */
	public String getOrderByAlias(String selectCause, String orderCause) {
		String result = "";

		String[][] sFactor = makeCauseFactor(selectCause, new String[] { "," });
		String[][] oFactor = makeCauseFactor(orderCause, new String[] { "," });

		for (int i = 0; i < sFactor.length; i++) {
			for (int j = 0; j < oFactor.length; j++) {
				if (sFactor[i][0].compareTo(oFactor[j][0]) == 0) {
					oFactor[j][0] = sFactor[i][1];
					// Each select item replaces at most the first ORDER BY item that matches it.
					break;
				}
			}
		}
		for (int k = 0; k < oFactor.length; k++) {
			result = result + oFactor[k][0] + " " + oFactor[k][1] + oFactor[k][2] + " ";
		}

		return result;
	}

	/**
	 * Flips each direction: ASC or none becomes DESC, and DESC becomes ASC, so "a, b DESC" yields
	 * "a DESC, b ASC ". A last word that is neither of these is dropped.
	 */
	public String getReverseOrder(String orderCause) {
		String result = "";

		String[][] tempFactor = makeCauseFactor(orderCause, new String[] { "," });

		for (int i = 0; i < tempFactor.length; i++) {
			result = result + tempFactor[i][0];
			if ((tempFactor[i][1].equalsIgnoreCase("ASC")) || (tempFactor[i][1].equals(""))) {
				result = result + " DESC";
			}
			if (tempFactor[i][1].equalsIgnoreCase("DESC")) {
				result = result + " ASC";
			}
			result = result + tempFactor[i][2] + " ";
		}

		return result;
	}

	private void parseSQL(String sql) {
		// More than six characters are needed so that the kind can be cut out and something
		// follows it.
		if (sql.length() > 6) {
			this.SQLKind = sql.substring(0, 6).toUpperCase();

			if ((this.SQLKind == null) || (this.SQLKind.equals("")) || (!checkSQL())) {
				System.out.println("[\uc801\uc808\ud55c SQL\ubb38\uc774 \uc544\ub2d9\ub2c8\ub2e4.]");
			} else {
				// makeCause runs only for the four accepted kinds, so getFlagWord returns a
				// keyword list there.
				makeCause(getSQL(sql));
			}
		} else {
			System.out.println("[SQL \ubb38\uc774 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc74c]");
		}
	}

	// Splits the statement into its clauses, keyed by the clause keyword
	private void makeCause(String sql) {
		// For each keyword in order, tries the later keywords one by one and keeps the first
		// whole-word occurrence that checkBraceClose accepts. The text between the current keyword
		// and that occurrence becomes the clause, and everything before the occurrence is dropped.
		// "SELECT a, b FROM t WHERE x = 1 [EOF]" stores SELECT "a, b", FROM "t", WHERE "x = 1" and
		// empty strings for the rest.
		this.resultFactor = new HashMap();

		String result = "";
		String keys = this.SQLKind;

		int ePos = 0;
		int sFlagPos = 0;
		int eFlagPos = 0;

		int exitFlag = 0;
		String tempStr = "";
		String tailStr = "";

		String[] flag = getFlagWord(keys);

		for (int g = 0; g < flag.length; ++g) {
			for (int h = g + 1; h < flag.length; ++h) {
				while (exitFlag == 0) {
					eFlagPos = getIndexIgnoreCase(sql, flag[h], sFlagPos);
					// A match at 0 means the next keyword already starts the remaining text, so
					// the current clause is absent (exit 2); -1 moves on to the following keyword
					// (exit 3).
					if ((eFlagPos != -1) && (eFlagPos != 0)) {
						tempStr = sql.substring(sFlagPos, eFlagPos);
						tailStr = sql.substring(eFlagPos);
						if (!checkBraceClose(tempStr, tailStr)) {
							// This occurrence is inside parentheses, so the search resumes just
							// after it.
							sFlagPos = eFlagPos + flag[h].length();
						} else {
							ePos = eFlagPos;
							exitFlag = 1;
						}

					} else if (eFlagPos == 0) {
						exitFlag = 2;
					} else {
						exitFlag = 3;
					}
				}

				// Each candidate keyword is searched for from the start of the remaining text.
				sFlagPos = 0;
				eFlagPos = 0;

				if (exitFlag == 3) {
					exitFlag = 0;
				} else {
					break;
				}
			}
			if (exitFlag == 1) {
				// The remaining text begins with flag[g], because each cut lands on the found
				// keyword and getSQL supplies the first keyword.
				result = sql.substring(flag[g].length(), ePos).trim();
				sql = sql.substring(ePos).trim();
			}

			this.resultFactor.put(flag[g], result);
			exitFlag = 0;
			result = "";
		}
	}

	/**
	 * Accepts a keyword position only when the text before it leaves no parenthesis open and the
	 * text from it balances to exactly zero, counting only outside single quotes. tokenStr begins
	 * after the last skipped keyword, so a leading ")" that closes an earlier group resets the
	 * count. In "SELECT (SELECT x FROM y) FROM t", the first FROM fails with one group open; for
	 * the second, " y) " resets to 0 and the tail balances.
	 */
	private boolean checkBraceClose(String tokenStr, String tailStr) {
		boolean result = false;
		int braceCnt = 0;
		int quoteCnt = 0;

		int openFlag = 0;
		int closeFlag = 0;

		String tempChar = "";

		for (int i = 0; i < tokenStr.length(); ++i) {
			tempChar = tokenStr.substring(i, i + 1);
			if (tempChar.equals("'")) {
				++quoteCnt;
			}
			if (quoteCnt % 2 == 0) {
				if (tempChar.equals("(")) {
					++openFlag;
					++braceCnt;
				} else if (tempChar.equals(")")) {
					if ((openFlag == 0) && (closeFlag == 0)) {
						braceCnt = 0;
					} else {
						--braceCnt;
						++closeFlag;
					}
				}
			}
		}

		if (braceCnt <= 0) {
			braceCnt = 0;
			quoteCnt = 0;
			for (int i = 0; i < tailStr.length(); ++i) {
				tempChar = tailStr.substring(i, i + 1);
				if (tempChar.equals("'")) {
					++quoteCnt;
				}
				if (quoteCnt % 2 == 0) {
					if (tempChar.equals("(")) {
						++braceCnt;
					} else if (tempChar.equals(")")) {
						--braceCnt;
					}
				}
			}
			if (braceCnt == 0) {
				result = true;
			}
			return result;
		}
		return result;
	}

	// Splits a clause on the given delimiters (outside parentheses) into {expression, alias, delimiter} rows
	private String[][] makeCauseFactor(String cause, String[] deli) {
		// A null or empty clause gives an empty array rather than null, and the last row's
		// delimiter is always empty. "a, b x" with "," gives [["a","",","],["b","x",""]].
		ArrayList resultCause = new ArrayList();
		ArrayList resultAlias = new ArrayList();
		ArrayList resultDeli = new ArrayList();
		String[][] result = null;

		int eFlagPos = 0;
		int braceCnt = 0;
		int quoteCnt = 0;
		String tempStr = "";

		boolean braceFlag = true;

		if ((cause != null) && (!cause.equals("")) && (deli != null)) {
			int i = 0;
			int j = 0;
			int causeLength = 0;

			// deli[0] is appended as a sentinel so that the last item ends like the others; its
			// delimiter is not reported.
			cause = cause + deli[0];
			for (i = 0; braceFlag; ++i) {
				causeLength = cause.length();

				// The scan stops once every character has been consumed into items and the text is
				// empty.
				if ((i < causeLength) || (!cause.equals(""))) {
					tempStr = cause.substring(i, i + 1).toUpperCase();

					if (tempStr.equals("(")) {
						++braceCnt;
						// Moves to the character after the matching ")", ignoring parentheses
						// inside quotes; an unclosed group ends the whole scan.
						for (j = i + 1; braceCnt > 0;) {
							if (j >= cause.length()) {
								braceFlag = false;
								eFlagPos = j;
								break;
							}
							tempStr = cause.substring(j, j + 1);
							if (tempStr.equals("'")) {
								++quoteCnt;
							}
							if (quoteCnt % 2 == 0) {
								if (tempStr.equals("(")) {
									++braceCnt;
								} else if (tempStr.equals(")")) {
									--braceCnt;
								}
							}
							++j;
						}
						braceCnt = 0;
						i = j - 1;
					} else {
						int trace = 2;
						int deliLength = 0;
						String deliStr = "";

						for (int l = 0; l < deli.length; ++l) {
							deliStr = deli[l];
							deliLength = deliStr.length();

							if (tempStr.equals(deliStr.substring(0, 1).toUpperCase())) {
								if (deliLength > 1) {
									for (int k = 1; k < deliLength; ++k) {
										if (cause.substring(i + k, i + k + 1).toUpperCase().compareTo(deliStr.substring(k, k + 1).toUpperCase()) == 0) {

											trace = 0;
										} else {
											// A "(" met partway through a multi-character
											// delimiter is rescanned on the next pass, so its
											// group is skipped whole.
											if (cause.substring(i + k, i + k + 1).equals("(")) {
												i = i + k - 1;
												trace = 1;
												break;
											}

											trace = 2;
											break;
										}

									}

								} else {
									trace = 0;
								}
							}
							if (trace == 2)
								continue;
							break;
						}

						if (trace == 0) {
							// The last space splits the item, so "COUNT(*) cnt" gives expression
							// "COUNT(*)" and alias "cnt", while a single word gets an empty alias.
							String property = cause.substring(0, i).trim();
							int aliasPos = property.lastIndexOf(" ");
							if (aliasPos != -1) {
								resultCause.add(property.substring(0, aliasPos).trim());
								resultAlias.add(property.substring(aliasPos + 1).trim());
							} else {
								resultCause.add(property);
								resultAlias.add("");
							}
							resultDeli.add(deliStr);
							cause = cause.substring(i + deliLength).trim();
							// The consumed item and its delimiter are gone, so scanning restarts
							// at index 0 after the loop's increment.
							i = -1;
						}
					}
				} else {
					braceFlag = false;
				}
			}
		}
		result = new String[resultCause.size()][3];

		for (int k = 0; k < result.length; ++k) {
			result[k][0] = ((String) resultCause.get(k));
			result[k][1] = ((String) resultAlias.get(k));
			if (k < result.length - 1) {
				result[k][2] = ((String) resultDeli.get(k));
			} else {
				result[k][2] = "";
			}
		}
		return result;
	}

	private int getIndexIgnoreCase(String targetStr, String deli) {
		return getIndexIgnoreCase(targetStr, deli, 0);
	}

	private int getIndexIgnoreCase(String targetStr, String deli, int startPos) {
		// 대소문자 구분 없이, 식별자의 일부가 아닌 단어로만 찾는다
		Matcher matcher = Pattern.compile("(?i)(?<![\\w$#])" + Pattern.quote(deli) + "(?![\\w$#])").matcher(targetStr);

		return matcher.find(Math.max(startPos, 0)) ? matcher.start() : -1;
	}

	private boolean checkSQL() {
		boolean result = false;

		if ((this.SQLKind.equals("SELECT")) || (this.SQLKind.equals("INSERT")) || (this.SQLKind.equals("UPDATE")) || (this.SQLKind.equals("DELETE"))) {
			result = true;
		}

		return result;
	}

	/**
	 * INSERT text is rewritten to keyword form and DELETE text loses its first seven characters,
	 * so the text starts with INTO or FROM, as the keyword lists expect; " [EOF]" closes the last
	 * clause.
	 */
	private String getSQL(String sql) {
		String result = "";

		if (this.SQLKind.equals("INSERT")) {
			sql = transInsertCause(sql);
		}
		if (this.SQLKind.equals("DELETE")) {
			sql = sql.substring(this.SQLKind.length() + 1);
		}

		result = sql + " [EOF]";

		return result;
	}

	/**
	 * Turns "INSERT INTO t (a, b) VALUES (1, 2)" into "INTO t FIELDS a, b VALUES 1, 2" by dropping
	 * the first seven characters and the outer parentheses. Without a column list, FIELDS stays
	 * empty, so "INSERT INTO t VALUES (1)" gives "INTO t FIELDS  VALUES 1".
	 */
	private String transInsertCause(String sql) {
		String result = "";
		String tempStr = "";
		int sPos = sql.indexOf("(");
		int ePos = 0;
		int valuesCausePos = getIndexIgnoreCase(sql, "VALUES");
		// 컬럼 목록이 없으면 첫 괄호는 VALUES 뒤의 것이다
		if (valuesCausePos != -1 && valuesCausePos < sPos) {
			sPos = valuesCausePos;
		}
		result = sql.substring(7, sPos) + "FIELDS ";

		valuesCausePos = getIndexIgnoreCase(sql, "VALUES");
		if (valuesCausePos != -1) {
			tempStr = sql.substring(0, valuesCausePos);

			result = result + (sPos < valuesCausePos ? tempStr.substring(sPos + 1, tempStr.lastIndexOf(")")) : "") + " VALUES ";

			tempStr = sql.substring(getIndexIgnoreCase(sql, "VALUES") + 6);

			result = result + tempStr.substring(tempStr.indexOf("(") + 1, tempStr.lastIndexOf(")"));
		} else {
			// Without a VALUES keyword, the column list ends at the first balanced parenthesis
			// group, and the text one character past it becomes the values. "INSERT INTO t (a)
			// SELECT b FROM s" gives "INTO t FIELDS a VALUES SELECT b FROM s".
			valuesCausePos = firstCloseBracePos(sql);

			tempStr = sql.substring(0, valuesCausePos);
			result = result + tempStr.substring(sPos + 1, tempStr.lastIndexOf(")")) + " VALUES ";

			tempStr = sql.substring(valuesCausePos + 1);
			result = result + tempStr;
		}

		return result;
	}

	/**
	 * Returns the index just past the ")" that brings the depth back to zero after the first
	 * parenthesis outside quotes, or 1 when the text has no such point.
	 */
	private int firstCloseBracePos(String sql) {
		int result = 0;
		int quoteCnt = 0;
		int braceCnt = 0;
		String tempChar = "";
		boolean flag = false;

		for (int i = 0; i < sql.length(); ++i) {
			tempChar = sql.substring(i, i + 1);
			if (tempChar.equals("'")) {
				++quoteCnt;
			}
			if (quoteCnt % 2 == 0) {
				if (tempChar.equals("(")) {
					++braceCnt;
					flag = true;
				} else if (tempChar.equals(")")) {
					--braceCnt;
					flag = true;
				}
			}
			if ((braceCnt != 0) || (!flag))
				continue;
			result = i;
			break;
		}

		return result + 1;
	}

	/**
	 * The order of each list is the order in which makeCause expects the clauses, since it only
	 * cuts at keywords later in the list; any other kind gives null.
	 */
	private String[] getFlagWord(String keys) {
		String[] result = null;

		String[] selectFlag = { "SELECT", "FROM", "WHERE", "GROUP BY", "HAVING", "ORDER BY", "[EOF]" };
		String[] insertFlag = { "INTO", "FIELDS", "VALUES", "[EOF]" };
		String[] updateFlag = { "UPDATE", "SET", "WHERE", "[EOF]" };
		String[] deleteFlag = { "FROM", "WHERE", "[EOF]" };

		if (keys.equals("SELECT"))
			result = selectFlag;
		else if (keys.equals("INSERT"))
			result = insertFlag;
		else if (keys.equals("UPDATE"))
			result = updateFlag;
		else if (keys.equals("DELETE")) {
			result = deleteFlag;
		}

		return result;
	}

}
