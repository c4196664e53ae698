/*
 * General checked exception with the four standard Exception constructors;
 * BooklogMaintenanceException is not a subtype of it.
 */
package jp.co.alvelor.booklog.api;

public class BooklogException extends Exception {

	private static final long serialVersionUID = -5651552793680596068L;

	public BooklogException() { super(); }
	public BooklogException(final String message) { super(message); }
	public BooklogException(final String message, final Throwable cause) { super(message, cause); }
	public BooklogException(final Throwable cause) { super(cause); }
}
