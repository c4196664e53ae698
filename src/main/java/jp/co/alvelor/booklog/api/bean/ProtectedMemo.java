/*
 * Holds a memo for one book id, with its text and creation time. Unlike Book, the setter only
 * stores the timestamp string. getCreateOn parses it the first time it is asked and keeps the
 * result.
 */
package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProtectedMemo implements Serializable {
	
	private static final long serialVersionUID = -702720129883816522L;
	
	public static final String KEY_PROTECTED_MEMO		= "memo";
	public static final String KEY_BOOK_ID				= "book_id";
	public static final String KEY_DESCRIPTION			= "description";
	public static final String KEY_CREATE_ON			= "create_on";
	
	private static final String CREATE_ON_DATE_FORMAT	= "yyyy-MM-dd HH:mm:ss";
	
	private String				bookId					= null;
	private String				description				= null;
	private String				createOnString			= null;
	private Date				createOn				= null;
	

	public String getBookId() {
		return this.bookId;
	}
	
	
	public void setBookId(String bookId) {
		this.bookId = bookId;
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
	
	
	public void setCreateOnString(String createOnString) {
		this.createOnString = createOnString;
	}
	
	
	public Date getCreateOn() {
		// Parses only while no Date is cached. A failed parse leaves createOn null, so the next
		// call tries again. setCreateOnString does not clear the cache, so a new string set after
		// a successful parse is not reflected here.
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
