/*
 * Checked exception that can carry a numeric response code and a response message beside its text.
 */
package jp.co.alvelor.booklog.api;

public class BooklogMaintenanceException extends Exception {
	private static final long serialVersionUID = -262964520123155770L;
	
	public BooklogMaintenanceException() {}
	public BooklogMaintenanceException(final String message) {
		super(message);
	}
	public BooklogMaintenanceException(final String message, final Throwable cause) {
		super(message, cause);
	}
	public BooklogMaintenanceException(final Throwable cause) {
		super(cause);
	}
	
	/**
	 * Builds the message as code, colon and message: 503 and "Busy" give "503: Busy". The other
	 * constructors leave the code at 0 and the message null.
	 */
	public BooklogMaintenanceException(int responseCode, String responseMessage) {
		super(responseCode + ": " + responseMessage);
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	
	
	private int responseCode = 0;
	
	public int getResponseCode() {
		return responseCode;
	}
	/**
	 * The setters change only the fields, not the text that getMessage already returns.
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	private String responseMessage = null;
	
	public String getResponseMessage() {
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
}
