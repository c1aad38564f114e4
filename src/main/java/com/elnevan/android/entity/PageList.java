/*
 * Holds paging state: a page size fixed at construction and a mutable current page, starting at 1,
 * that callers advance.
 */
package com.elnevan.android.entity;

/**
 * 分页：每页行数和当前页（从 1 开始）
 */
public class PageList {

	private int rowPerPage;
	private int curPage = 1;

	public PageList(int rowPerPage) {
		this.rowPerPage = rowPerPage;
	}

	public int getRowPerPage() {
		return rowPerPage;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
}
