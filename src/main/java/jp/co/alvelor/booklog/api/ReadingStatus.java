/*
 * Reading statuses numbered 0 to 4, with a lookup from a number back to its status.
 */
package jp.co.alvelor.booklog.api;

public enum ReadingStatus {
	None(0),
	WANT_TO_READ(1),
	NOW_READING(2),
	FINISHED(3),
	TSUNDOKU(4)
	;
	
	
	
	private ReadingStatus(int statusNum) {
		this.statusNum = statusNum;
	}
	
	private int statusNum = -1;
	
	public int getStatusNum() {
		return this.statusNum;
	}
	
	/**
	 * Any number outside 1 to 4, such as -1 or 5, falls to default and gives None, and so does 0,
	 * so None round-trips through its number.
	 */
	public static ReadingStatus getReadingStatus(int statusNum) {
		switch(statusNum) {
		default:
			return None;
		case 1:
			return WANT_TO_READ;
		case 2:
			return NOW_READING;
		case 3:
			return FINISHED;
		case 4:
			return TSUNDOKU;
		}
	}
}
