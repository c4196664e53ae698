/*
 * Holds one quotation: its id, the item's ASIN, the page number, the quoted text and its creation
 * time, plus the key names for reading these fields. The creation time is stored as a string by
 * setCreateOnString and parsed into a Date lazily by getCreateOn, which keeps the result.
 */
package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Quotation implements Serializable {
	
	private static final long serialVersionUID = -8993286122501080262L;
	
	public static final String KEY_QUOTATION_ARRAY	= "quotes";
	public static final String KEY_QUOTATION		= "quote";
	public static final String KEY_QUOTE_ID			= "quote_id";
	public static final String KEY_ASIN				= "asin";
	public static final String KEY_DESCRIPTION		= "description";
	public static final String KEY_PAGE				= "page";
	public static final String KEY_CREATE_ON		= "create_on";
	
	private static final String CREATE_ON_DATE_FORMAT	= "yyyy-MM-dd HH:mm:ss";
	
	private String				quoteId					= null;
	private String				asin					= null;
	/**
	 * -1 means no page has been set; a real page number replaces it through setPage.
	 */
	private int					page					= -1;
	private String				description				= null;
	private String				createOnString			= null;
	private Date				createOn				= null;
	

	public String getQuoteId() {
		return this.quoteId;
	}
	
	
	public void setQuoteId(String quoteId) {
		this.quoteId = quoteId;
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
	
	
	public int getPage() {
		return this.page;
	}
	
	
	public void setPage(int page) {
		this.page = page;
	}
	
	
	public String getCreateOnString() {
		return this.createOnString;
	}
	
	
	public void setCreateOnString(String createOnString) {
		this.createOnString = createOnString;
	}
	
	
	public Date getCreateOn() {
		// Parses at most once: when it succeeds, the Date is kept and later string changes are
		// ignored. When it fails, the exception is swallowed, null is returned, and the next call
		// parses again.
		if (this.createOn == null && this.createOnString != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(CREATE_ON_DATE_FORMAT);
			try {
				this.createOn = dateFormat.parse(this.createOnString);
			}
			catch (ParseException e) {
			}
		}
		
		return this.createOn;
	}
}
