package jp.co.alvelor.booklog.api.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of everybody's reviews of one book.
 */
public class ReviewPager extends Pager {

	private static final long serialVersionUID = -1935488017626005938L;

	private List<Review> reviewList = new ArrayList<Review>();
	private Book book = null;

	/**
	 * A null list ("reviews" absent or empty) adds nothing.
	 */
	public void addReviewAll(List<Review> reviewList) {
		if (reviewList != null) {
			this.reviewList.addAll(reviewList);
		}
	}

	public List<Review> getReviewList() {
		return this.reviewList;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	@Override
	public void clear() {
		this.reviewList.clear();
	}
}
