/*
 * Fetches one page of rows for a caller-supplied SELECT statement over a JDBC connection, along
 * with the total row and page counts. Each public overload goes through getListStore, which stores
 * the statement, page and page size in fields. setListInfo then runs a count query and, if rows
 * exist, a page query, and the results are copied into a new ListStorage. makeSQL splits the
 * statement with SqlParser and rebuilds it for the dialect in dbKind: nested TOP queries for
 * MSSQL, rownum windows for Oracle and LIMIT for MySQL. Every call rewrites the same instance
 * fields, so concurrent calls on one instance would interfere.
 */
package com.midevan.carrot.list;

import com.midevan.carrot.db.DataSet;
import com.midevan.carrot.db.SqlParser;
import com.midevan.carrot.log.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class ListObject{

	/**
	 * Rows per page; a requested size of 0 is replaced by 10 before any query is built.
	 */
	private int         iListScale     = 10;
	/**
	 * One-based page number used in every dialect's row-window arithmetic; 0 is replaced by 1.
	 */
	private long        iCurrentPage   = 1;
	private long        iTotalPageCount= 0;
	private long        iTotalItemCount= 0;
	/**
	 * Compared ignoring case against MSSQL, ORACLE and MYSQL in makeSQL; any other value builds no
	 * dialect query.
	 */
	private String      dbKind         = "ORACLE";

	private String      sqlStmt        = "";
	/**
	 * Filled only when the arrayList page query is built; element [1] of each entry names the
	 * column read into each row map.
	 */
	private String[][]  aliasInfo      = null;
	private DataSet     sItemDataSet   = null;
	private ArrayList   sItemArrayList = null;
	
	/**
	 * Supplied by the caller and never closed here; only statements and result sets opened in
	 * setListInfo are closed.
	 */
	private Connection  conn           = null;
	
	/**
	 * ListObject Constructor
	 * @param connc
	 */
	public ListObject(Connection connc){
		this.conn = connc;
	}
	
	/**
	 * ListObject Constructor
	 * @param dbKind
	 * @param connc
	 */
	public ListObject(String dbKind, Connection connc){
		this.dbKind = dbKind;
		this.conn   = connc;
	}
	
	/**
	 * 기본 10개 리스트 정보 얻기(DataSet)
	 * 
	 * @param sqlStr
	 * @param nowPage
	 * @return
	 */
	public ListStorage getListDataSet(String sqlStr, long nowPage){
		return getListStore(sqlStr, nowPage, 10, "dataSet");
	}
	
	/**
	 * 기본 10개 리스트 정보 얻기(ArrayList)
	 * 
	 * @param sqlStr
	 * @param nowPage
	 * @return
	 */
	public ListStorage getListArrayList(String sqlStr, long nowPage){
		return getListStore(sqlStr, nowPage, 10, "arrayList");
	}
	
	/**
	 * 리스트 정보 저장소 얻기(DataSet)
	 * 
	 * @param sqlStr
	 * @param nowPage
	 * @param listScale
	 * @return
	 */
	public ListStorage getListDataSet(String sqlStr, long nowPage, int listScale){
		return getListStore(sqlStr, nowPage, listScale, "dataSet");
	}
	
	/**
	 * 리스트 정보 저장소 얻기(ArrayList)
	 * 
	 * @param sqlStr
	 * @param nowPage
	 * @param listScale
	 * @return
	 */
	public ListStorage getListArrayList(String sqlStr, long nowPage, int listScale){
		return getListStore(sqlStr, nowPage, listScale, "arrayList");
	}
	
	/**
	 * 리스트 정보 저장소 생성
	 * 
	 * @param sqlStr
	 * @param nowPage
	 * @param listScale
	 * @param storageKind
	 * @return
	 */
	private ListStorage getListStore(String sqlStr, long nowPage, int listScale, String storageKind){
		// Stays null and is returned as null when no connection was given, after an error is
		// logged.
		ListStorage listStore = null;
		
		if(conn != null){
			this.sqlStmt      = sqlStr;
			this.iCurrentPage = nowPage;

			// Only exactly 0 is replaced; other values pass straight into the paging arithmetic.
			if(nowPage == 0) iCurrentPage = 1;
			
			this.iListScale   = listScale;
			
			if(listScale == 0) iListScale = 10;
			
			// setListInfo reads sqlStmt, iCurrentPage and iListScale, so they must be assigned
			// before this call.
			setListInfo(storageKind);
			
			listStore = new ListStorage();
			
			// Both lists are copied, but at most one is filled; both are null when the count is 0,
			// the query fails or storageKind matches neither kind.
			listStore.setItemDataSet(this.sItemDataSet);
			listStore.setItemArrayList(this.sItemArrayList);
			listStore.setListScale(this.iListScale);
			listStore.setPageNum(this.iCurrentPage);
			listStore.setTotalItemCount(this.iTotalItemCount);
			listStore.setTotalPageCount(this.iTotalPageCount);
		}else{
			LogUtil.error(new StringBuffer(getClass().getName()).append(".createListInfo : connection is null.").toString());
		}
		
		return listStore;
	}
	
	/**
	 * Runs the count query, derives the page count, then fills either sItemDataSet or
	 * sItemArrayList according to storageKind.
	 */
	private void setListInfo(String storageKind){
		PreparedStatement pstmt = null;
		ResultSet         rs    = null;
		
		// 이전 조회 결과를 지운다
		sItemDataSet    = null;
		sItemArrayList  = null;
		iTotalItemCount = 0;
		
		try{
			pstmt = conn.prepareStatement(makeSQL("COUNT", false));
			
			rs    = pstmt.executeQuery();
			
			if(rs.next()){
				iTotalItemCount = rs.getLong(1);
			}
			
			rs.close();
			rs = null;
			
			pstmt.close();
			pstmt = null;
			
			// Ceiling division: 23 items at 10 per page gives 2, plus 1 for the remainder of 3, so
			// 3 pages; 0 items gives 0 pages.
			iTotalPageCount = iTotalItemCount / iListScale;
			if((iTotalItemCount % iListScale) > 0) iTotalPageCount++;
			
			// With no rows the page query is skipped and both lists stay null.
			if(iTotalItemCount > 0){
				if(storageKind.equals("dataSet")){
					pstmt = conn.prepareStatement(makeSQL("LIST", false));
			
					// The DataSet is built from the open ResultSet, so it has to be constructed
					// before pstmt.close() closes that result set.
					this.sItemDataSet = new DataSet(pstmt.executeQuery());
					
					pstmt.close();
					pstmt = null;
				}else if(storageKind.equals("arrayList")){
					// Passing true also fills aliasInfo, which the row loop below indexes, so the
					// statement must be built first.
					pstmt = conn.prepareStatement(makeSQL("LIST", true));
					
					HashMap rowInfo = null;
					
					sItemArrayList = new ArrayList();
					
					rs    = pstmt.executeQuery();
					
					while(rs.next()){
						rowInfo = new HashMap();
						
						for(int i = 0; i < aliasInfo.length; i++){
							// Keys are lower-cased aliases; a null, empty or literal "null" value
							// is stored as an empty string.
							rowInfo.put(aliasInfo[i][1].toLowerCase(), nullTo(rs.getString(aliasInfo[i][1]), ""));
						}
						
						sItemArrayList.add(rowInfo);
					}
					
					rs.close();
					rs = null;
					
					pstmt.close();
					pstmt = null;
				}
			}
		}catch(Exception e){
			// Failures are only logged; fields keep whatever was set before the failure, such as a
			// count with no rows.
			LogUtil.error(e);
		}finally{
			// Closes whatever an exception left open; normal paths have already closed and nulled
			// both.
			try{
				if(rs != null) rs.close();
				rs = null;
			}catch(Exception e){}
			
			try{
				if(pstmt != null) pstmt.close();
				pstmt = null;
			}catch(Exception e){}
		}
	}
	
	/**
	 * SQL 파싱 및 SQL Instant 생성(COUNT, LIST)
	 * 
	 * @param kind
	 * @return
	 */
	private String makeSQL(String kind, boolean makeAlias){
		StringBuffer sSQL       = new StringBuffer();
		SqlParser    ssp        = new SqlParser(sqlStmt);
		
		String       cols       = ssp.getCause("SELECT");
		// cols_alias serves as the innermost select list and alias as the outer list that refers
		// to the inner query's columns.
		String       cols_alias = ssp.getSelectAliasCause(cols, 1);
		String       alias      = ssp.getSelectAliasCause(cols, 2);
		String       from       = ssp.getCause("FROM");
		String       where      = ssp.getCause("WHERE");
		String       groupby    = ssp.getCause("GROUP BY");
		String       having     = ssp.getCause("HAVING");
		String       orderby    = ssp.getCause("ORDER BY");
		
		if(makeAlias){
			aliasInfo = ssp.getCauseFactor(cols_alias, ",");
		}
		
		if(dbKind.equalsIgnoreCase("MSSQL")){
			
			// Without an order no MSSQL query is built, since the TOP windows below depend on a
			// defined ordering.
			String order = ssp.getOrderByAlias(cols_alias, orderby);
			
			if(order != null && !order.equals("")){
				if(kind.equals("LIST")){
					// The last page may be short: with 23 items, scale 10 and page 3, the inner
					// query takes TOP 30, the middle one takes the last 3 in reversed order, and
					// the outer one restores the order.
					long viewItemCnt = iListScale;
					
					if(iTotalPageCount == iCurrentPage){
						if((iTotalItemCount % iListScale) > 0) viewItemCnt = iTotalItemCount % iListScale;
					}
					
					sSQL.append(new StringBuffer("SELECT ").append(alias).append(" \n").toString());
					sSQL.append("FROM ( \n");
					sSQL.append(new StringBuffer("SELECT TOP ").append(viewItemCnt).append(" ").append(alias).append(" \n").toString());
					sSQL.append("FROM ( \n");
					sSQL.append(new StringBuffer("SELECT TOP ").append(iCurrentPage * iListScale).append(" ").append(cols_alias).append(" \n").toString());
					sSQL.append(new StringBuffer("FROM ").append(from).append(" \n").toString());
					if(where != null && !where.equals(""))   sSQL.append(new StringBuffer("WHERE ").append(where).append(" \n").toString());
					if(groupby != null && !groupby.equals("")) sSQL.append(new StringBuffer("GROUP BY ").append(groupby).append(" \n").toString());
					if(having != null && !having.equals(""))  sSQL.append(new StringBuffer("HAVING ").append(having).append(" \n").toString());
					sSQL.append(new StringBuffer("ORDER BY ").append(order).append(" \n").toString());
					sSQL.append(") T1 \n");
					sSQL.append(new StringBuffer("ORDER BY ").append(ssp.getReverseOrder(order)).append(" \n").toString());
					sSQL.append(") T2 \n");
					sSQL.append(new StringBuffer("ORDER BY ").append(order).append(" \n").toString());
				}else if(kind.equals("COUNT")){
					sSQL.append("SELECT count(1) cnt ");
					sSQL.append(new StringBuffer("FROM ").append(from).append(" ").toString());
					if(where != null && !where.equals("")) sSQL.append(new StringBuffer("WHERE ").append(where).append(" \n").toString());
					if(groupby != null && !groupby.equals("")) sSQL.append(new StringBuffer("GROUP BY ").append(groupby).append(" \n").toString());
					if(having != null && !having.equals("")) sSQL.append(new StringBuffer("HAVING ").append(having).append(" \n").toString());
				}
			}
		}else if(dbKind.equalsIgnoreCase("ORACLE")){
			if(kind.equals("LIST")){
				sSQL.append(new StringBuffer("\nSELECT ").append(alias).append(" \n").toString());
				
				// Oracle assigns rownum before sorting and grouping, so with GROUP BY or ORDER BY
				// the numbering is done one level out; otherwise rownum is filtered in the same
				// WHERE.
				if((groupby != null && !groupby.equals("")) || (orderby != null && !orderby.equals(""))){
					sSQL.append(new StringBuffer("FROM ( SELECT ").append(alias).append(" , rownum rnum FROM ( \n").toString());
					sSQL.append(new StringBuffer("SELECT ").append(cols_alias).append(" \n").toString());
					sSQL.append(new StringBuffer("FROM ").append(from).append(" \n").toString());
					
					if(where != null && !where.equals("")){
						sSQL.append(new StringBuffer("WHERE ").append(where).append(" \n").toString());
					}
					if(groupby != null && !groupby.equals("")){
						sSQL.append(new StringBuffer("GROUP BY ").append(groupby).append(" \n").toString());
					}
					if(having != null && !having.equals("")){
						sSQL.append(new StringBuffer("HAVING ").append(having).append(" \n").toString());
					}
					if(orderby != null && !orderby.equals("")){
						sSQL.append(new StringBuffer("ORDER BY ").append(orderby).append(" \n").toString());
					}
					sSQL.append(new StringBuffer(") WHERE rownum <= ").append(iCurrentPage * iListScale).append(") \n").toString());
				}else{
					sSQL.append(new StringBuffer("FROM ( SELECT ").append(cols_alias).append(", rownum rnum \n").toString());
					sSQL.append(new StringBuffer("FROM ").append(from).append(" \n").toString());
					sSQL.append("WHERE ");
					
					if(where != null && !where.equals("")){
						sSQL.append(new StringBuffer(where).append(" AND ").toString());
					}
					
					sSQL.append(new StringBuffer("rownum <= ").append(iCurrentPage * iListScale).append(") \n").toString());
				}
				
				// Page 3 at scale 10 keeps rnum 21 through 30, while the inner rownum <= 30 stops
				// numbering after the last needed row.
				sSQL.append(new StringBuffer("WHERE rnum >= ").append(((iCurrentPage - 1) * iListScale) + 1).append(" AND rnum <= ").append(iCurrentPage * iListScale).toString());
			}else if(kind.equals("COUNT")){
				sSQL.append(new StringBuffer("\nSELECT count(*) FROM ").append(from).append(" \n").toString());
				if(where != null && !where.equals("")) sSQL.append(new StringBuffer("WHERE ").append(where).append(" \n").toString());
				if(groupby != null && !groupby.equals("")) sSQL.append(new StringBuffer("GROUP BY ").append(groupby).append(" \n").toString());
				if(having != null && !having.equals("")) sSQL.append(new StringBuffer("HAVING ").append(having).append(" \n").toString());
			}
		}else if(dbKind.equalsIgnoreCase("MYSQL")){
			if(kind.equals("LIST")){
				sSQL.append(new StringBuffer("SELECT ").append(cols_alias).append(" \n").toString());
				sSQL.append(new StringBuffer("FROM ").append(from).append(" \n").toString());
				if(where != null && !where.equals("")) sSQL.append(new StringBuffer("WHERE ").append(where).append(" \n").toString());
				if(groupby != null && !groupby.equals("")) sSQL.append(new StringBuffer("GROUP BY ").append(groupby).append(" \n").toString());
				if(having != null && !having.equals("")) sSQL.append(new StringBuffer("HAVING ").append(having).append(" \n").toString());
				if(orderby != null && !orderby.equals("")) sSQL.append(new StringBuffer("ORDER BY ").append(orderby).append(" \n").toString());
				// Takes an offset and a row count: page 3 at scale 10 gives LIMIT 20, 10.
				sSQL.append(new StringBuffer("LIMIT ").append((iCurrentPage - 1) * iListScale).append(", ").append(iListScale).toString());
			}else if(kind.equals("COUNT")){
				sSQL.append(new StringBuffer("\nSELECT count(*) FROM ").append(from).append(" \n").toString());
				if(where != null && !where.equals("")) sSQL.append(new StringBuffer("WHERE ").append(where).append(" \n").toString());
				if(groupby != null && !groupby.equals("")) sSQL.append(new StringBuffer("GROUP BY ").append(groupby).append(" \n").toString());
				if(having != null && !having.equals("")) sSQL.append(new StringBuffer("HAVING ").append(having).append(" \n").toString());
			}
		}
		
		// GROUP BY 가 있으면 그룹의 수를 센다
		if(kind.equals("COUNT") && groupby != null && !groupby.equals("")){
			// Applied after any dialect branch, so the grouped count rows are themselves counted
			// to give the number of groups.
			sSQL.insert(0, "SELECT count(*) FROM (").append(") CNT_T");
		}
		
		LogUtil.debug(sSQL.toString());
		
		return sSQL.toString();
	}
	
	/**
	 * @param source
	 * @param value
	 * @return
	 */
	private String  nullTo(String source, String value){
		// A null from getString on a SQL NULL, an empty string, or the text "null" all return
		// value instead.
		String result = "";
		
		if(source != null && !source.equals("null") && !source.equals("")){
			result = source;
		}else{
			result = value;
		}
		
		return result;
	}
}
