/*
 * Holds the paging input, a 1-based page number and a page size that default to 1 and 10, and
 * receives the rows of the requested page.
 */
package com.yk.flow.util;

import java.util.List;
import java.util.Map;

/**
 * 分页参数（页码从1开始）及当前页数据
 *
 */
public class Pager {

	private int pageNo = 1;
	private int pageSize = 10;
	/**
	 * Each row is a map keyed by column name, and the tests read these keys in upper case, such as
	 * ID.
	 */
	private List<Map<String, Object>> data;

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

}
