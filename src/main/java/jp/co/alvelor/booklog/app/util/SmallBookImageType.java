package jp.co.alvelor.booklog.app.util;

/**
 * Each value selects its own cache in ImageManager. A new value needs cases in both of its
 * switches.
 */
public enum SmallBookImageType {
	BOOKSHELF,	// 本棚
	RANKING,	// ランキング
	SEARCH_RESULT,	// 検索結果
}
