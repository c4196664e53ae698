/*
 * Serializable rating summary for a book: a user count, a float rating and five per-rank counts,
 * all zero until set. The bean computes nothing, so the rating is not derived from the rank
 * counts, and each value must be set on its own.
 */
package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;

public class Aggregate implements Serializable {

	private static final long serialVersionUID = -5195366520466921809L;

	/**
	 * String keys named after the fields; nothing in this class reads them.
	 */
	public final static String KEY_AGGREGATE = "aggregate";
	public final static String KEY_USERS = "users";
	public final static String KEY_RATING = "rating";

	public final static String KEY_RANK5 = "rank5";
	public final static String KEY_RANK4 = "rank4";
	public final static String KEY_RANK3 = "rank3";
	public final static String KEY_RANK2 = "rank2";
	public final static String KEY_RANK1 = "rank1";

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}
	
	public int getRank5() {
		return rank5;
	}

	public void setRank5(int rank5) {
		this.rank5 = rank5;
	}

	public int getRank4() {
		return rank4;
	}

	public void setRank4(int rank4) {
		this.rank4 = rank4;
	}

	public int getRank3() {
		return rank3;
	}

	public void setRank3(int rank3) {
		this.rank3 = rank3;
	}

	public int getRank2() {
		return rank2;
	}

	public void setRank2(int rank2) {
		this.rank2 = rank2;
	}

	public int getRank1() {
		return rank1;
	}

	public void setRank1(int rank1) {
		this.rank1 = rank1;
	}

	/**
	 * The rank counts are independent fields: setting rank5 to 2 alone leaves users, rating and
	 * the other ranks at 0.
	 */
	private int users = 0;
	private float rating = 0;
	private int rank5 = 0;
	private int rank4 = 0;
	private int rank3 = 0;
	private int rank2 = 0;
	private int rank1 = 0;
}
