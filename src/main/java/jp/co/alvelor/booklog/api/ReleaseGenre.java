/*
 * Release genres for getRelease, each carrying a numeric string from "0" to "6"; there is no
 * reverse lookup.
 */
package jp.co.alvelor.booklog.api;

public enum ReleaseGenre {
	NONE("0"), BOOK("1"), COMIC("2"), MAGAZINE("3"), MUSIC("4"), DVD("5"), GAME("6");

	private ReleaseGenre(String text) {
		this.text = text;
	}

	private String text = null;

	public String getText() {
		return text;
	}
}
