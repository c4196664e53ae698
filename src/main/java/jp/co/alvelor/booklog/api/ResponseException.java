package jp.co.alvelor.booklog.api;

/**
 * The server answered with an error status (404, 500) or a body that could not be read.
 */
public class ResponseException extends Exception {

	private static final long serialVersionUID = 6526307763245018340L;

	/**
	 * Stays 0 when the body could not be read.
	 */
	private int responseCode = 0;

	public ResponseException(final Throwable cause) { super(cause); }

	/**
	 * The message is "code: message", as in BooklogMaintenanceException.
	 */
	public ResponseException(int responseCode, String responseMessage) {
		super(responseCode + ": " + responseMessage);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
