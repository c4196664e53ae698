/*
 * Lists the conversion modes that callers pass, together with the response text, to
 * ApiConverter.convert.
 */
package jp.co.alvelor.booklog.api.convert;

/**
 * Enums of the JSON convert 
 */
public enum ConvertMode {
	
	NONE,
	
	SIGNUP,
	AUTH,
	SEARCH,
	SHELF_SEARCH,
	ARCHIVES,
	PROTECTED_MEMO,
	USERS,
	PROFILE,
	CATEGORIES,
	REVIEWS,
	RANKING,
	RELEASE,
	POST,
	EDIT,
	DELETE,
	POST_REVIEW,
	POST_PROTECTED_MEMO,
	POST_QUOTATION, 
	
	SETTING_SHELF;
}
