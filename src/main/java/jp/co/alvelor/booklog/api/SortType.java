/*
 * Sort orders with a case-sensitive lookup from text.
 */
package jp.co.alvelor.booklog.api;

public enum SortType {
	NONE("None"), DATE("date");

	private SortType(String text) {
		this.text = text;
	}

	private String text = null;

	public String getText() {
		return text;
	}

	/**
	 * Unlike ProductGroup, an unknown text throws: "date" gives DATE, but "Date" or null throws
	 * IllegalArgumentException.
	 */
	public static SortType getSortType(String sortType) {
		if (NONE.getText().equals(sortType)) {
			return NONE;
		} else if (DATE.getText().equals(sortType)) {
			return DATE;
		} else {
			throw new IllegalArgumentException("illegal SortType: " + sortType);
		}
	}
}
