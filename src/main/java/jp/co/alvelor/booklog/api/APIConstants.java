/*
 * Sentinel values: category ids as strings, rating and status as ints, each invalid case marked by
 * -1.
 */
package jp.co.alvelor.booklog.api;

public class APIConstants {
	
	public final static String NO_CATEGORY = "0";
	public final static String INVALID_CATEGORY = "-1";
	public final static int INVALID_RATING = -1;
	public final static int INVALID_STATUS = -1;
}
