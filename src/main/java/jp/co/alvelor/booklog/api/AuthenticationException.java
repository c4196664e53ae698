package jp.co.alvelor.booklog.api;

/**
 * The server refused the account or password (HTTP 401). Extends Exception directly, so it needs
 * its own catch beside BooklogException.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 4417338162069335112L;

	public AuthenticationException(final String message) { super(message); }
}
