package com.midevan.carrot.db;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * <code>DataSet</code> class
 */

public class DataSet implements java.io.Serializable {

	/**
	 * Rows in query order. Each row is a List of String values, indexed the same way as
	 * columnName.
	 */
	private java.util.List recordSet;

	// recordSetExt는 Null 처리
	private java.util.List recordSetExt;

	/**
	 * The current row. After makeSet it points to the last parsed row while recordPos is still 0,
	 * so getters called before first() or next() read the last row.
	 */
	private java.util.List record;

	private java.util.List columnName;

	/**
	 * A 1-based cursor: position p reads row p-1, and 0 also reads row 0. Once the end is reached,
	 * next() keeps pushing it past recordCnt.
	 */
	private int recordPos;

	private int recordCnt;

	private int columnCnt;

	/**
	 * 생성자
	 */
	public DataSet() {
		this.recordCnt = 0;
		this.recordPos = 0;
		this.columnCnt = 0;
	}

	/**
	 * 생성자 - DataSet(ResultSet rs) rs를 parsing 하기위한 생성자
	 *
	 * @throws SQLException
	 */
	public DataSet(ResultSet rs) throws SQLException {
		this.recordSet = java.util.Collections.synchronizedList(new java.util.LinkedList());
		this.recordSetExt = java.util.Collections.synchronizedList(new java.util.LinkedList());
		this.columnName = java.util.Collections.synchronizedList(new java.util.LinkedList());

		this.recordCnt = 0;
		this.recordPos = 0;
		this.columnCnt = 0;

		this.makeSet(rs);
	}

	/**
	 * DataSet 가 생성된 후 retrieve로 발생된 다수의 DataSet를 통합.
	 *
	 * @param ds
	 * @throws Exception
	 */
	public void add(DataSet ds) throws Exception {
		java.util.List columnList = ds.getColumnName();
		boolean check = true;

		// 빈 DataSet 은 추가되는 DataSet 의 컬럼을 따른다
		if (this.recordSet == null) {
			this.recordSet = java.util.Collections.synchronizedList(new java.util.LinkedList());
			this.recordSetExt = java.util.Collections.synchronizedList(new java.util.LinkedList());
			// The empty set copies the incoming column names instead of sharing the other set's
			// list.
			this.columnName = java.util.Collections.synchronizedList(new java.util.LinkedList(columnList));
			this.columnCnt = ds.getColumnCount();
		}

		for (int i = 0; check && this.columnName != null && i < this.columnName.size(); i++) {
			if (!this.columnName.get(i).equals(columnList.get(i))) {
				check = false;
			}
		}

		if (check) {
			this.recordSet.addAll(ds.getRecordSet());
			this.recordSetExt.addAll(ds.getRecordSetExt());
			// The count grows by the incoming row count; the cursor stays where it was.
			this.recordCnt += ds.getRecordSetExt().size();

		} else {
			throw new Exception();
		}
	}

	/**
	 * 주어진 Set 가운데 첫번째 Record를 가리킨다. 만일 Set 가 없을때는 false 를 되돌린다.
	 *
	 * @return boolean form set table
	 */
	public boolean first() {
		if (this.recordCnt <= 0) {
			return false;
		}

		this.recordPos = 0;
		this.record = (java.util.List) this.recordSet.get(this.recordPos);

		return true;
	}

	/**
	 * 포인터를 다음레코드로 이동한다. 그리고 결과를 되돌려 준다. 만일 다음 레코드가 없거나 Set 가 없을때는 false를 되돌린다.
	 *
	 * @return recorset next record
	 */
	public boolean next() {

		if (this.recordCnt <= 0) {
			return false;
		}

		this.recordPos++;

		if (this.recordPos <= this.recordCnt) {
			this.record = (java.util.List) this.recordSet.get(this.recordPos - 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 포인터를 이전 레코드로 이동한다. 그리고 결과를 되돌려 준다. 만일 이전 레코드가 없거나 Set 가 없을때는 false를
	 * 되돌린다.
	 *
	 * @return recorset previous record
	 */
	public boolean previous() {
		if (this.recordCnt <= 0) {
			return false;
		}

		if (this.recordPos < 0 || this.recordPos > this.recordCnt) {
			return false;
		}

		if (this.recordPos >= 1) {
			this.recordPos--;
		} else {
			return false;
		}

		if (this.recordPos >= 1) {
			this.record = (java.util.List) this.recordSet.get(this.recordPos - 1);
			return true;
		} else {
			if (this.recordPos == 0) {
				this.record = (java.util.List) this.recordSet.get(this.recordPos);
				return true;
			}
			return false;
		}
	}

	/**
	 * 주어진 Set 가운데 마지막 Record를 가리킨다. 만일 Set 가 없을때는 false 를 되돌린다.
	 *
	 * @return recorset last record
	 */
	public boolean last() {
		if (this.recordCnt <= 0) {
			return false;
		}

		this.recordPos = this.recordCnt;
		this.record = (java.util.List) this.recordSet.get(this.recordPos - 1);

		return true;
	}

	/**
	 * 현재 위치에서 nPos 만큼 전후의 레코드를 가리킨다. 만일 범위를 벗어나면 false 를 반환한다.
	 *
	 * @param nPos
	 *            이동할 레코드 수
	 * @return 이동 성공 여부
	 */
	public boolean move(int nPos) {

		if (this.recordCnt <= 0) {
			return false;
		}

		int nTmp = this.recordPos + nPos;

		if (nTmp <= this.recordCnt && nTmp >= 0) {
			this.recordPos += nPos;
			this.record = (java.util.List) this.recordSet.get(Math.max(this.recordPos - 1, 0));
			return true;
		}

		return false;
	}

	/**
	 * 데이터를 Parsing 하여 한 row 단위 범위 만큼 Binding한다.
	 *
	 * @throws SQLException
	 */
	public boolean makeSet(ResultSet rs) throws SQLException {

		ResultSetMetaData rsmd = rs.getMetaData();

		if (rsmd == null) {
			return false;
		}

		String str = "";
		double d = 0;
		long l = 0;
		int n = 0;

		java.sql.Date dt = null;
		java.sql.Time time = null;
		java.sql.Timestamp timestamp = null;
		byte[] bt = null;
		java.sql.Clob clob = null;
		BigDecimal bDecimal = null;

		try {
			this.columnCnt = rsmd.getColumnCount();

			for (int colPos = 1; colPos <= this.columnCnt; colPos++) {
				// Labels are lowercased, so two columns that differ only in case count as
				// duplicates and need distinct aliases in the query.
				String colname = rsmd.getColumnLabel(colPos).toLowerCase();
				if (this.columnName.indexOf(colname) > -1) {
					throw new SQLException(new StringBuffer("컬럼(").append(colname).append(")이 중복되었습니다.").toString());
				}
				this.columnName.add(colname);
			}

			// With no rows, record stays null and every getter reports that there is no data.
			while (rs.next()) {

				this.recordCnt += 1;
				this.record = java.util.Collections.synchronizedList(new java.util.LinkedList());
				java.util.List recordExt = java.util.Collections.synchronizedList(new java.util.LinkedList());

				for (int colPos = 1; colPos <= this.columnCnt; colPos++) {
					// Every value is stored as a String. SQL NULL becomes "" for text, binary,
					// date-time and CLOB columns and "0" for DECIMAL/NUMERIC. The primitive
					// numeric getters return 0 for NULL, which gives "0" or "0.0". The real null
					// flag goes into recordExt.
					int nType = rsmd.getColumnType(colPos);

					try {
						switch (nType) {

						case Types.BIGINT:
							l = rs.getLong(colPos);
							this.record.add(Long.toString(l));
							break;
						case Types.DECIMAL:
						case Types.NUMERIC:
							bDecimal = rs.getBigDecimal(colPos);

							if (bDecimal != null) {
								this.record.add(bDecimal.toString());
							} else {
								this.record.add("0");
							}
							break;
						case Types.DOUBLE:
						case Types.FLOAT:
						case Types.REAL:
							d = rs.getDouble(colPos);
							this.record.add(Double.toString(d));
							break;
						case Types.INTEGER:
						case Types.TINYINT:
						case Types.SMALLINT:
							n = rs.getInt(colPos);
							this.record.add(Integer.toString(n));
							break;
						case Types.BINARY:
						case Types.VARBINARY:

						case Types.LONGVARBINARY:

							bt = rs.getBytes(colPos);

							if (bt == null) {
								str = "";
							} else {
								// The bytes are decoded with the platform default charset.
								str = new String(bt);
							}

							this.record.add(str);

							break;

						case Types.LONGVARCHAR:

							str = rs.getString(colPos);

							if (str == null) {
								str = "";
							}

							this.record.add(str);

							break;

						case Types.CHAR:
						case Types.VARCHAR:

							str = rs.getString(colPos);

							if (str == null) {
								str = "";
							}

							this.record.add(str);
							break;

						case Types.DATE:
							dt = rs.getDate(colPos);
							if (dt == null) {
								this.record.add("");
							} else {
								this.record.add(dt.toString());
							}
							break;
						case Types.TIME:
							time = rs.getTime(colPos);
							if (time == null) {
								this.record.add("");
							} else {
								this.record.add(time.toString());
							}
							break;
						case Types.TIMESTAMP:
							timestamp = rs.getTimestamp(colPos);
							if (timestamp == null) {
								this.record.add("");
							} else {
								this.record.add(timestamp.toString());
							}
							break;
						case Types.CLOB:
							clob = rs.getClob(colPos);
							if (clob != null) {
								BufferedReader reader = new BufferedReader(clob.getCharacterStream());
								String line = null;
								StringBuffer text = new StringBuffer();
								while ((line = reader.readLine()) != null) {
									// Every line, the last included, ends in "\r\n", so "a\nb" is
									// stored as "a\r\nb\r\n".
									text.append(line).append("\r\n");
								}
								reader.close();
								clob.free();
								this.record.add(text.toString());
							} else {
								this.record.add("");
							}
							break;
						default:
							str = rs.getString(colPos);
							if (str == null) {
								this.record.add("");
							} else {
								this.record.add(str);
							}
							break;
						}

						// wasNull reports on the getter just called for this column, which builds
						// a flag list parallel to the values.
						recordExt.add(Boolean.valueOf(rs.wasNull()));

					} catch (Exception e) {
						throw e;
					}
				}

				this.recordSet.add(this.record);
				this.recordSetExt.add(recordExt);
			}
		} catch (Exception e) {
			throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
		}

		return true;
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 */
	public byte getByte(int columnIndex) {
		try {
			if (this.record == null)
				return -1;

			return Byte.valueOf((String) this.record.get(columnIndex)).byteValue();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 */
	public byte getByte(String columnName) {
		if (this.record == null)
			return -1;
		return this.getByte(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * Get CLOB data
	 *
	 * @param columnIndex
	 *            column index
	 * @return String
	 */
	public String getClob(int columnIndex) {
		try {
			if (this.record == null)
				return null;

			return (String) this.record.get(columnIndex);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get CLOB data
	 *
	 * @param columnName
	 *            column name
	 * @return String
	 */
	public String getClob(String columnName) {
		if (this.record == null)
			return null;
		return this.getClob(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * 오류 시 null 을 반환한다.
	 */
	public java.sql.Time getTime(int columnIndex) {
		try {
			if (this.record == null)
				return null;

			String value = (String) this.record.get(columnIndex);

			return java.sql.Time.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 오류 시 null 을 반환한다.
	 */
	public java.sql.Time getTime(String columnName) {
		if (this.record == null)
			return null;
		return this.getTime(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * TIMESTAMP 타입을 처리.
	 */
	public java.sql.Timestamp getTimestamp(int columnIndex) {
		try {

			if (this.record == null)
				return null;

			return java.sql.Timestamp.valueOf((String) this.record.get(columnIndex));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * TIMESTAMP 타입을 처리.
	 *
	 * @param columnName
	 *            column name
	 * @return java.sql.Timestamp
	 */
	public java.sql.Timestamp getTimestamp(String columnName) {
		if (this.record == null)
			return null;

		return this.getTimestamp(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * 오류 시 null 을 반환한다.
	 *
	 * @param columnIndex
	 * @return java.sql.Date
	 */
	public java.sql.Date getDate(int columnIndex) {
		try {
			if (this.record == null)
				return null;

			String value = (String) this.record.get(columnIndex);

			return java.sql.Date.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 오류 시 null 을 반환한다.
	 *
	 * @param columnName
	 * @return java.sql.Date
	 */
	public java.sql.Date getDate(String columnName) {
		if (this.record == null)
			return null;

		return this.getDate(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 */
	public double getDouble(int columnIndex) {
		try {
			if (this.record == null)
				return -1;
			return Double.valueOf((String) this.record.get(columnIndex)).doubleValue();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public double getDouble(String columnName) {
		if (this.record == null)
			return -1;
		return this.getDouble(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 *
	 * @return float
	 */
	public float getFloat(int columnIndex) {
		try {
			if (this.record == null)
				return -1;
			return Double.valueOf((String) this.record.get(columnIndex)).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 *
	 * @param columnName
	 * @return float
	 */
	public float getFloat(String columnName) {
		if (this.record == null)
			return -1;
		return this.getFloat(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * Column index에 따른 데이터 처리.
	 *
	 * @throws Exception
	 */
	public int getInt(int columnIndex) throws Exception {

		if (this.record == null)
			return -1;

		String value = (String) this.record.get(columnIndex);

		if (value.indexOf(".") > -1) {
			value = value.substring(0, value.indexOf("."));
		}

		return Integer.parseInt(value);

	}

	/**
	 * columnName에 따른 데이터 처리.
	 *
	 * @param columnName
	 * @return int
	 * @throws Exception
	 */
	public int getInt(String columnName) throws Exception {

		if (this.record == null)
			return -1;

		return this.getInt(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 *
	 * @return long
	 */
	public long getLong(int columnIndex) {

		try {
			if (this.record == null)
				return -1;

			// BigDecimal accepts "12.9" and truncates it to 12. For values outside long range,
			// longValue keeps only the low 64 bits instead of failing.
			String value = (String) this.record.get(columnIndex);

			// .double 값 처리
			return new BigDecimal(value).longValue();

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 *
	 * @return long
	 */
	public long getLong(String columnName) {
		if (this.record == null)
			return -1;
		return this.getLong(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * getString에 대한 Exception을 처리하지 않음.
	 *
	 * @return String
	 * @throws Exception
	 */
	public String getString(int columnIndex) throws Exception {
		String result = "";

		if (this.record == null)
			return null;

		result = (String) this.record.get(columnIndex);

		if (result == null || result.equals("")) {
			result = "";
		}

		return result;
	}

	/**
	 * getString에 대한 Exception을 처리하지 않음.
	 *
	 * @return String
	 */
	public String getString(String columnName) throws Exception {
		try {

			if (this.record == null)
				return null;

			// Only this lookup trims the name as well as lowercasing it.
			return this.getString(this.columnName.indexOf(columnName.trim().toLowerCase()));

		} catch (Exception e) {
			throw new Exception(new StringBuffer(e.toString()).append("[columnName = ").append(columnName).append("]").toString());
		}
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 *
	 * @return BigDecimal
	 */
	public BigDecimal getBigDecimal(int columnIndex) {
		try {
			if (this.record == null) {
				return new BigDecimal("-1");
			}

			// NULL DECIMAL/NUMERIC values were stored as "0", so they come back as 0 here.
			return new BigDecimal((String) this.record.get(columnIndex));
		} catch (Exception e) {

			e.printStackTrace();
			return new BigDecimal("-1");
		}
	}

	/**
	 * 오류 시 -1 을 반환한다.
	 *
	 * @return BigDecimal
	 */
	public BigDecimal getBigDecimal(String columnName) {
		if (this.record == null) {
			return new BigDecimal("-1");
		}
		return this.getBigDecimal(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * -1 means the lists were never created, which is distinct from a set with 0 rows.
	 */
	public int getRowCount() {
		try {
			if (this.recordSet == null) {
				return -1;
			}
			return this.recordSet.size();

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public int getColumnCount() {
		return this.columnCnt;
	}

	/**
	 * 현재 레코드의 컬럼 값이 null 이었는지 반환한다.
	 *
	 * @return boolean
	 * @param columnIndex
	 */
	public boolean isNull(int columnIndex) {
		try {
			if (this.record == null) {
				return true;
			}

			if (this.recordCnt <= 0) {
				return true;
			}

			// The flags come from row max(pos-1, 0), following the same row rule as the cursor.
			java.util.List recordExt = (java.util.List) this.recordSetExt.get(Math.max(this.recordPos - 1, 0));
			return ((Boolean) recordExt.get(columnIndex)).booleanValue();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 현재 레코드의 컬럼 값이 null 이었는지 반환한다.
	 *
	 * @return boolean
	 * @param columnName
	 */
	public boolean isNull(String columnName) {
		if (this.record == null) {
			return true;
		}

		return this.isNull(this.columnName.indexOf(columnName.toLowerCase()));
	}

	/**
	 * Debugging에 사용.
	 *
	 * @return Debug String
	 */
	public String printDataSet() {
		return this.printDataSet("\n");
	}

	/**
	 * Debugging에 사용.
	 *
	 * @return Debug String
	 */
	private String printDataSet(String crlf) {

		if (this.record == null)
			return "";

		StringBuffer sb = new StringBuffer();

		try {

			this.first();

			while (this.next()) {
				sb.append(new StringBuffer("----------------------------------------").append(crlf).toString());

				for (int i = 0; i < this.getColumnCount(); i++) {
					sb.append(new StringBuffer(String.valueOf(i)).append(" : ").append(this.columnName.get(i)).append(" : ").append(this.record.get(i)).append(crlf).toString());
				}
			}

			this.first();

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return sb.toString();
	}

	/**
	 * Returns the live list, not a copy; add() on another set reads it.
	 */
	public java.util.List getColumnName() {
		return this.columnName;
	}

	public java.util.List getRecord() {
		return this.record;
	}

	public int getRecordPos() {
		return this.recordPos;
	}

	/**
	 * Returns the live list, not a copy; add() on another set appends its contents.
	 */
	public java.util.List getRecordSet() {
		return this.recordSet;
	}

	public java.util.List getRecordSetExt() {
		return this.recordSetExt;
	}

}
