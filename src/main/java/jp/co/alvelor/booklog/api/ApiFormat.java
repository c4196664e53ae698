/*
 * Single-value enum naming JSON as the only format on offer.
 */
package jp.co.alvelor.booklog.api;

public enum ApiFormat {
	JSON
}
