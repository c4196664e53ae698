package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's bookshelf and the pages of its books that were fetched.
 */
public class Bookshelf implements Serializable {

	private static final long serialVersionUID = -8140622386616994452L;

	private String id = null;
	private String title = null;
	private String description = null;
	/**
	 * 1 public, 0 private.
	 */
	private int isPublic = 1;
	private List<BookPager> bookPagerList = new ArrayList<BookPager>();

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPublic() {
		return this.isPublic;
	}

	public void setPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	public void addBookPager(BookPager bookPager) {
		this.bookPagerList.add(bookPager);
	}

	/**
	 * Null when no page stands at that index.
	 */
	public BookPager getBookPager(int index) {
		if (index < 0 || this.bookPagerList.size() <= index) {
			return null;
		}
		return this.bookPagerList.get(index);
	}
}
