/*
 * Serializable holder for what getArchives returns about one item: user, shelf, book, review,
 * protected memo and a list of quotations. Every reference starts null except the quotation list,
 * which the constructor makes empty. The aggregate is not kept here but on the Book.
 */
package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Archives implements Serializable{

	private static final long serialVersionUID = -7136772360092790570L;
	
	public Archives() {
		shelf = null;
		book = null;
		quotationList = new ArrayList<Quotation>();		
	}
	
	public User getUser() {
		return this.user;
	}
		
	public Bookshelf getShelf() {
		return this.shelf;
	}
	
	public void setShelf(Bookshelf shelf) {
		this.shelf = shelf;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public Book getBook() {
		return this.book;
	}
	
	public void setBook(Book book) {
		this.book = book;
	}

	public Aggregate getAggregate() {
		return (book != null) ? book.getAggregate() : null;
	}
	
	/**
	 * Writes into the current Book, so setBook must come first; with no book set, this
	 * dereferences null.
	 */
	public void setAggregate(Aggregate aggregate) {
		book.setAggregate(aggregate);
	}
	
	public Review getReview() {
		return this.review;
	}
	
	public void setProtectedMemo(ProtectedMemo protectedMemo) {
		this.protectedMemo = protectedMemo;
	}
	
	public ProtectedMemo getProtectedMemo() {
		return this.protectedMemo;
	}
	
	public void addQuotation(Quotation quotation) {
		this.quotationList.add(quotation);
	}
	
	/**
	 * Returns the live list, so changes made to it change this object.
	 */
	public ArrayList<Quotation> getQuotationList() {
		return this.quotationList;
	}
	
	public void setReview(Review review) {
		this.review = review;
	}
	
	private User user = null;
	private Bookshelf shelf = null;
	private Book book = null;
	private Review review = null;
	private ProtectedMemo protectedMemo = null;
	/**
	 * The field initializer runs before the constructor body, which then replaces this null with
	 * the empty list.
	 */
	private ArrayList<Quotation> quotationList = null;
}
