/*
 * Image sizes for getUsers; NONE's text is "NONE", the others are single letters.
 */
package jp.co.alvelor.booklog.api;

public enum ImageSize {
	NONE("NONE"), SMALL("S"), MEDIUM("M"), LARGE("L");
	
	private ImageSize(String text) {
		this.text = text;
	}
	
	private String text = null;
	
	public String getText() {
		return text;
	}
}
