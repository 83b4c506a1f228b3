package com.midevan.carrot.list;

import com.midevan.carrot.db.DataSet;

import java.util.ArrayList;

/**
 * Holds one page of results built by ListObject. Only one of the two item containers is filled for
 * each call.
 */
public class ListStorage {
	private long    pageNum        = 0;
	private int     listScale      = 0;
	private long    totalPageCount = 0;
	private long    totalItemCount = 0;
	private DataSet itemDataSet    = null;
	private ArrayList itemArrayList = null;
	
	/**
	 * Constructor Default
	 */
	public ListStorage(){}
	
	/**
	 * <strong>Method name</strong> : getItemDataSet<br>
	 * <strong>Comment</strong>     : 리스트 정보 API (DataSet)<br>
	 */
	public DataSet getItemDataSet(){
		return itemDataSet;
	}
	
	/**
	 * <strong>Method name</strong> : getListScale<br>
	 * <strong>Comment</strong>     : 리스트 Page Scale 정보<br>
	 */
	public int getListScale(){
		// The default is written back into the field, so later reads of listScale also see 10.
		if(listScale == 0) listScale = 10;
		
		return listScale;
	}
	
	/**
	 * <strong>Method name</strong> : getPageNum<br>
	 * <strong>Comment</strong>     : 현재 Page 정보<br>
	 */
	public long getPageNum(){
		if(pageNum == 0) pageNum = 1;
		
		return pageNum;
	}
	
	/**
	 * <strong>Method name</strong> : getTotalItemCount<br>
	 * <strong>Comment</strong>     : 전체 Item Count<br>
	 */
	public long getTotalItemCount(){
		return totalItemCount;
	}
	
	/**
	 * <strong>Method name</strong> : getTotalPageCount<br>
	 * <strong>Comment</strong>     : 전체 Page Count<br>
	 */
	public long getTotalPageCount(){
		// An empty result still reports one page.
		if(totalPageCount == 0) totalPageCount = 1;
		
		return totalPageCount;
	}
	
	/**
	 * <strong>Method name</strong> : getStartPosition<br>
	 * <strong>Comment</strong>     : 해당 페이지의 시작점 정보(DATA position)<br>
	 */
	public long getStartPosition(String flag){
		// This is the row number of the first row on the page. For 25 items, page 3, scale 10:
		// desc gives 25 - 20 = 5, and asc gives 21. With no items or another flag the result is 1.
		// The fields are read directly, so the defaults applied by the getters are not used here.
		long result = 1;
		
		if(totalItemCount > 0){
			if(flag.equals("desc")){
				result = totalItemCount - ((pageNum - 1) * listScale);
			}else if(flag.equals("asc")){
				result = ((pageNum - 1) * listScale) + 1;
			}
		}
		
		return result;
	}
	
	/**
	 * Method name  : setTotalItemCount
	 * Comment      : sets the totalItemCount for this ListStorage object.
	 * Parameter(s) : @param totalItemCount the totalItemCount 
	 */
	final void setTotalItemCount(long totalItemCount) {
		// These setters are package-private, so only classes in this package fill the counts and
		// page data.
		this.totalItemCount = totalItemCount;
	}
	
	/**
	 * Method name  : setItemDataSet
	 * Comment      : sets the itemDataSet for this ListStorage object.
	 * Parameter(s) : @param listItems the itemDataSet 
	 */
	final void setItemDataSet(DataSet listItems) {
		this.itemDataSet = listItems;
	}
	
	/**
	 * Method name  : setListScale
	 * Comment      : sets the listScale for this ListStorage object.
	 * Parameter(s) : @param listScale the listScale 
	 */
	final void setListScale(int listScale) {
		this.listScale = listScale;
	}
	
	/**
	 * Method name  : setPageNum
	 * Comment      : sets the pageNum for this ListStorage object.
	 * Parameter(s) : @param pageNum the pageNum 
	 */
	final void setPageNum(long pageNum) {
		this.pageNum = pageNum;
	}
	
	/**
	 * Method name  : setTotalPageCount
	 * Comment      : sets the totalPageCount for this ListStorage object.
	 * Parameter(s) : @param totalPageCount the totalPageCount 
	 */
	final void setTotalPageCount(long totalPageCount) {
		this.totalPageCount = totalPageCount;
	}

	/**
	 * @return the itemArrayList
	 */
	public final ArrayList getItemArrayList() {
		return itemArrayList;
	}

	/**
	 * @param itemArrayList the itemArrayList to set
	 */
	public final void setItemArrayList(ArrayList itemArrayList) {
		this.itemArrayList = itemArrayList;
	}
}
