package jp.co.alvelor.booklog.util;

import java.util.List;

/**
 * String helpers shared by the app and the API client.
 */
public class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Joins the items with the separator: [A, B] and "," give "A,B". A null list gives "".
	 */
	public static String implode(String separator, List<String> items) {
		StringBuilder builder = new StringBuilder();
		if (items != null) {
			for (String item : items) {
				if (builder.length() > 0) {
					builder.append(separator);
				}
				builder.append(item);
			}
		}
		return builder.toString();
	}
}
