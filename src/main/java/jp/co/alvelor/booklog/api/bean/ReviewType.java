/*
 * Type fixed on each Review at construction: NORMAL by default, or SEE_MORE.
 */
package jp.co.alvelor.booklog.api.bean;

public enum ReviewType {
	NORMAL,
	SEE_MORE
}
