/*
 * Genres for getRanking, each with a fixed text; HONOUR's text is lowercase "honour", and there is
 * no lookup from text.
 */
package jp.co.alvelor.booklog.api;

public enum Genre {
	NONE("None"), BOOK("Book"), PBOOK("PBook"), COMIC("Comic"), DVD("DVD"),
	MUSIC("Music"), GAME("Game"), HONOUR("honour"), ALL("All");
	
	Genre(String text) {
		this.text = text;
	}
	
	private String text = null;
	
	public String getText() {
		return text;
	}
}
