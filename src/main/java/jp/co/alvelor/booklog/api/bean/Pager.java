package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;

/**
 * One page of a list answer, as the "pager" object describes it. Pages are 1-based; "see more"
 * shows while page is below maxPage.
 */
public abstract class Pager implements Serializable {

	private static final long serialVersionUID = -4187046360358236427L;

	private String baseUrl = null;
	private String query = null;
	private int total = 0;
	private int start = 0;
	private int end = 0;
	private int perPage = 0;
	private int page = 0;
	private int maxPage = 0;
	private int prevPage = 0;
	private int nextPage = 0;

	/**
	 * Drops the items of this page, e.g. when the page is stale.
	 */
	public abstract void clear();

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	public int getPage() {
		return this.page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getMaxPage() {
		return this.maxPage;
	}

	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}

	public void setPrevPage(int prevPage) {
		this.prevPage = prevPage;
	}

	public void setNextPage(int nextPage) {
		this.nextPage = nextPage;
	}
}
