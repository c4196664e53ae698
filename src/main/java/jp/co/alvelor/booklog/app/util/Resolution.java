/*
 * Lists fixed screen sizes as width-by-height pixel pairs, with UNKNOWN as 0x0.
 */
package jp.co.alvelor.booklog.app.util;

public enum Resolution {
	UNKNOWN(0, 0),
	QVGA(240, 320),
	WQVGA(240, 400),
	FWQVGA(240, 432),
	HVGA(320, 480),
	WVGA(480, 800),
	FWVGA(480, 854);

	private int width = 0;
	private int height = 0;

	private Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}

	/**
	 * Both values must match exactly, so orientation counts: QVGA.check(240, 320) is true and
	 * check(320, 240) is false.
	 */
	public boolean check(int width, int height) {
		return this.width == width && this.height == height;
	}

}
