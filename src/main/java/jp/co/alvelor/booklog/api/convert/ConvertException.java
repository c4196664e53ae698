package jp.co.alvelor.booklog.api.convert;

/**
 * The response body could not be converted into beans.
 */
public class ConvertException extends Exception {

	private static final long serialVersionUID = 8815187051327146473L;

	public ConvertException(final Throwable cause) { super(cause); }
}
