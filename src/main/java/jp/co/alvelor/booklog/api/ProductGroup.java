/*
 * Product groups for search, each with a text, plus a case-sensitive lookup from that text.
 */
package jp.co.alvelor.booklog.api;

public enum ProductGroup {
	NONE("All"), BOOKS("Books"), DVD("DVD"), MUSIC("Music"), VIDEOGAMES("VideoGames"), ALL("All");
	
	private ProductGroup(String text) {
		this.text = text;
	}
	
	private String text = null;
	
	public String getText() {
		return text;
	}
	
	/**
	 * Checks the texts in order and falls back to NONE. NONE and ALL share "All", so "All" yields
	 * ALL, never NONE; "Books" yields BOOKS; null or "books" yields NONE.
	 */
	public static ProductGroup getProductGroup(String productGroup) {
		if(BOOKS.getText().equals(productGroup)) return BOOKS;
		if(DVD.getText().equals(productGroup)) return DVD;
		if(MUSIC.getText().equals(productGroup)) return MUSIC;
 		if(VIDEOGAMES.getText().equals(productGroup)) return VIDEOGAMES;
 		if(ALL.getText().equals(productGroup)) return ALL;
		return NONE;
	}
}
