/*
 * Holds one review of an item: the text, summary, rank and creation time, plus the reviewer's
 * account, nickname and image address. Key-name constants are provided for reading each field. The
 * ReviewType is fixed at construction and has no setter. setCreateOnString parses the timestamp
 * straight away, as Book does. The reviewer setters carry a "Reviewer" prefix that their getters
 * drop, for example setReviewerAccount pairs with getAccount.
 */
package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Review implements Serializable {
	
	private static final long serialVersionUID = -5699121506650583157L;

	public static final String KEY_REVIEW_ARRAY			= "reviews";
	public static final String KEY_REVIEW				= "review";
	public static final String KEY_BOOK_ID				= "book_id";
	public static final String KEY_ASIN					= "asin";
	public static final String KEY_DESCRIPTION			= "description";
	public static final String KEY_CREATE_ON			= "create_on";
	/**
	 * Despite the key name "rank", the value read under it is stored in the rank field through
	 * setRank.
	 */
	public static final String KEY_REVIEWER_RANK		= "rank";
	public static final String KEY_SUMMARY				= "summary";
	public static final String KEY_REVIEWER_ACCOUNT		= "account";
	public static final String KEY_REVIEWER_NICKNAME	= "nickname";
	public static final String KEY_REVIEWER_IMAGEURL	= "image_url";
	
	private static final String CREATE_ON_DATE_FORMAT	= "yyyy-MM-dd HH:mm:ss";
	
	private String				bookId					= null;
	private String				asin					= null;
	private String				description				= null;
	private String				createOnString			= null;
	private Date				createOn				= null;
	private int					rank					= 0;
	private String				summary					= null;
	private String				account					= null;
	private String				nickname				= null;
	private String				imageUrl				= null;
	private ReviewType			reviewType				= ReviewType.NORMAL;
	
	
	/**
	 * Delegates to the typed constructor, so NORMAL is set in one place.
	 */
	public Review() {
		this(ReviewType.NORMAL);
	}
	
	
	public Review(ReviewType type) {
		this.reviewType = type;
	}
	
	
	public ReviewType getReviewType() {
		return this.reviewType;
	}
	
	
	public String getBookId() {
		return this.bookId;
	}
	
	
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	
	
	public String getAsin() {
		return this.asin;
	}
	
	
	public void setAsin(String asin) {
		this.asin = asin;
	}
	
	
	public String getDescription() {
		return this.description;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	
	public String getCreateOnString() {
		return this.createOnString;
	}
	
	
	/**
	 * A null or empty string skips parsing and leaves the previous createOn in place. A string
	 * that does not match the pattern sets createOn to null. parse reads only from the start, so
	 * text after the seconds is ignored.
	 */
	public void setCreateOnString(String createOnString) {
		this.createOnString = createOnString;
		if (this.createOnString != null && this.createOnString.length() > 0) {
			// A new formatter on each call, because SimpleDateFormat must not be shared across
			// threads.
			SimpleDateFormat dateFormat = new SimpleDateFormat(CREATE_ON_DATE_FORMAT);
			try {
				this.createOn = dateFormat.parse(this.createOnString);
			}
			catch (ParseException e) {
				this.createOn = null;
			}
		}
	}
	
	
	public Date getCreateOn() {
		return this.createOn;
	}
	
	
	public int getRank() {
		return this.rank;
	}
	
	
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	
	public String getSummary() {
		return this.summary;
	}
	
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	
	public String getAccount() {
		return this.account;
	}
	
	
	/**
	 * The value ends up in the account field, which getAccount returns.
	 */
	public void setReviewerAccount(String account) {
		this.account = account;
	}
	
	
	public String getNickname() {
		return this.nickname;
	}
	
	
	public void setReviewerNickname(String nickname) {
		this.nickname = nickname;
	}
	
	
	public String getImageUrl() {
		return this.imageUrl;
	}
	
	
	public void setReviewerImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
