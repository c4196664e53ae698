package jp.co.alvelor.booklog.api.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of books: a shelf, ranking, release or search answer.
 */
public class BookPager extends Pager {

	private static final long serialVersionUID = 3520373963826453186L;

	private List<Book> bookList = new ArrayList<Book>();

	/**
	 * A null list ("books" absent) adds nothing.
	 */
	public void addBookAll(List<Book> bookList) {
		if (bookList != null) {
			this.bookList.addAll(bookList);
		}
	}

	public List<Book> getBookList() {
		return this.bookList;
	}

	@Override
	public void clear() {
		this.bookList.clear();
	}
}
