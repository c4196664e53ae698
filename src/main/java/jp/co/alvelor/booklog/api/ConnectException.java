package jp.co.alvelor.booklog.api;

/**
 * The request could not be sent or its connection failed. Not a BooklogException, so the callers
 * that catch BooklogException still see it and show "connection failed".
 */
public class ConnectException extends Exception {

	private static final long serialVersionUID = -1205964917318542611L;

	public ConnectException(final Throwable cause) { super(cause); }
}
