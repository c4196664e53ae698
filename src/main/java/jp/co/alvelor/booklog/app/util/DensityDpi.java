package jp.co.alvelor.booklog.app.util;

/**
 * DPI (解像度)を区分して表す
 * After NOT_SUPPORTED the constants run from highest to lowest density, so ordinal() values
 * follow that order.
 */
public enum DensityDpi {
	
	/**
	 * 解像度が低すぎてアプリをサポートできない
	 */
	NOT_SUPPORTED,
	/**
	 * 高解像度
	 */
	HIGH,
	/**
	 * 中程度の解像度
	 */
	MEDIUM,
	/**
	 * 低解像度
	 */
	LOW,
	;
}
