/*
 * Marks a Book entry as shown normally or with a see-more button.
 */
package jp.co.alvelor.booklog.api.bean;

public enum BookType {
	NORMAL,		// 通常表示ブック
	SEE_MORE		// 「もっと見る」ボタン付きブック
}
