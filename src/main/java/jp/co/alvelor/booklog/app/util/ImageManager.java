/*
 * Holds book cover bitmaps in three static in-memory maps keyed by ASIN, one per
 * SmallBookImageType, plus placeholder bitmaps for loading and missing covers that are decoded on
 * first use. Callers download a cover with requestBookImage, which rewrites the book's image URL
 * to carry a size parameter and then decodes the bytes. They store the result with
 * putSmallBookImage and read it back through the get methods. Maps keep their entries for the life
 * of the process until the matching clear method empties them. Network and decode failures show up
 * only as null returns.
 */
package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.alvelor.booklog.api.ImageSize;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.util.StringUtil;

public class ImageManager {

	/**
	 * Each map goes from ASIN to bitmap. Entries are added only by putSmallBookImage and removed
	 * only by the matching clear method.
	 */
	private static Map<String, Bitmap> bookshelfSmallImages = new HashMap<String, Bitmap>();
	private static Map<String, Bitmap> rankingSmallBookImages = new HashMap<String, Bitmap>();
	private static Map<String, Bitmap> searchResultSmallBookImages = new HashMap<String, Bitmap>();

	private static Bitmap noImageSmall = null;
	private static Bitmap noImageLarge = null;

	private static Bitmap nowLoadingSmall = null;

	/**
	 * Decodes the resource on the first call and returns the same Bitmap on every later call. The
	 * two no-image getters below work the same way.
	 */
	public static Bitmap getNowLoadingSmall(Activity activity) {
		if (nowLoadingSmall == null) {
			nowLoadingSmall = BitmapFactory.decodeResource(activity.getResources(), R.drawable.nowloading_small);
		}
		return nowLoadingSmall;
	}

	public static Bitmap getNoImageSmall(Activity activity) {
		if (noImageSmall == null) {
			noImageSmall = BitmapFactory.decodeResource(activity.getResources(), R.drawable.noimage_small);
		}
		return noImageSmall;
	}

	public static Bitmap getNoImageLarge(Activity activity) {
		if (noImageLarge == null) {
			noImageLarge = BitmapFactory.decodeResource(activity.getResources(), R.drawable.noimage_large);
		}
		return noImageLarge;
	}

	public static Bitmap getBookshelfImage(Book book, Activity activity) {
		return getCacheBookImageSmall(book, bookshelfSmallImages, activity);
	}

	public static Bitmap getSearchedBookImage(Book book, Activity activity) {
		return getCacheBookImageSmall(book, searchResultSmallBookImages, activity);
	}

	public static Bitmap getRankingBookImage(Book book, Activity activity) {
		return getCacheBookImageSmall(book, rankingSmallBookImages, activity);
	}

	/**
	 * Returns null both for a book with a null or empty ASIN and for an ASIN not cached yet, so a
	 * caller cannot tell these two cases apart.
	 */
	private static Bitmap getCacheBookImageSmall(Book book, Map<String, Bitmap> images, Activity activity) {
		String asin = book.getAsin();
		if (StringUtil.isNullOrEmpty(asin)) {
			return null;
		}

		if (!images.containsKey(asin)) {
			return null;
		}

		return images.get(asin);
	}

	/**
	 * Checks only the map for the given type. ret stays false if the type matches no case.
	 */
	public static boolean containsSmallBookImage(String asin, SmallBookImageType smallBookImageType) {
		boolean ret = false;
		switch(smallBookImageType) {
		case BOOKSHELF:
			ret = bookshelfSmallImages.containsKey(asin);
			break;
		case RANKING:
			ret = rankingSmallBookImages.containsKey(asin);
			break;
		case SEARCH_RESULT:
			ret = searchResultSmallBookImages.containsKey(asin);
			break;
		}
		return ret;
	}
	/**
	 * Books without an ASIN are skipped, so nothing is stored under an empty key.
	 */
	public static void putSmallBookImage(Book book, Bitmap bookImage, SmallBookImageType imageType) {
		String asin = book.getAsin();
		if (!StringUtil.isNullOrEmpty(asin)) {
			putSmallBookImage(asin, bookImage, imageType);
		}
	}

	public static void putSmallBookImage(String asin, Bitmap bookImage, SmallBookImageType imageType) {
		// Null bitmaps and bitmaps 5 pixels wide or less are dropped without being stored: a
		// 64-pixel-wide cover is kept, a 1-pixel-wide one is not. A later put for the same ASIN
		// replaces the earlier bitmap.
		if (bookImage == null || bookImage.getWidth() <= 5) {
			return;
		}

		switch(imageType) {
		case BOOKSHELF:
			bookshelfSmallImages.put(asin, bookImage);
			break;
		case RANKING:
			rankingSmallBookImages.put(asin, bookImage);
			break;
		case SEARCH_RESULT:
			searchResultSmallBookImages.put(asin, bookImage);
			break;
		}
	}

	public static void clearBookshelfImage() {
		synchronized (bookshelfSmallImages) {
			bookshelfSmallImages.clear();
		}

	}

	public static void clearRankingBookImage() {
		synchronized (rankingSmallBookImages) {
			rankingSmallBookImages.clear();
		}
	}

	public static void clearSearchedBookImage() {
		synchronized (searchResultSmallBookImages) {
			searchResultSmallBookImages.clear();
		}

	}

	/**
	 * Returns null when the download yields no bytes. decodeByteArray can also return null if the
	 * bytes are not a decodable image.
	 */
	public static Bitmap requestBookImage(Book book, ImageSize imageSize) {
		byte[] bookImageBytes = requestBookImageBytes(book, imageSize);

		if (bookImageBytes == null) {
			return null;
		}

		return BitmapFactory.decodeByteArray(bookImageBytes, 0, bookImageBytes.length);
	}

	public static byte[] requestBookImageBytes(Book book, ImageSize imageSize) {
		// Prefers the full image URL and falls back to the small one only when the full URL is
		// null or empty. If both are missing, the null URL is passed on to the download.
		String imageUrl = book.getImageUrl();
		if (imageUrl == null || imageUrl.length() == 0) {
			imageUrl = book.getSmallImageUrl();
		}
		if (imageUrl != null) {
			// Keeps the URL up to and including the first "?" and replaces the whole query with
			// one size parameter. For example, "a/b.jpg?x=1" with LARGE becomes
			// "a/b.jpg?_ex=500x500"; a URL without a query gets one: "a/b.jpg?_ex=500x500".
			int sizeParamIndex = imageUrl.indexOf("?") + 1;
			imageUrl = sizeParamIndex > 0 ? imageUrl.substring(0, sizeParamIndex) : imageUrl + "?";
			// Any size other than MEDIUM or LARGE, SMALL included, asks for 64x64.
			switch(imageSize) {
			case MEDIUM:
				imageUrl += "_ex=120x120";
				break;
			case LARGE:
				imageUrl += "_ex=500x500";
				break;
			case SMALL:
			default:
				imageUrl += "_ex=64x64";
				break;
			}
		}

		return requestBookImageBytes(imageUrl);
	}

	public static Bitmap requestBookImage(String urlStr) {
		byte[] bookImageBytes = requestBookImageBytes(urlStr);

		if (bookImageBytes == null) {
			return null;
		}

		return BitmapFactory.decodeByteArray(bookImageBytes, 0, bookImageBytes.length);
	}

	/**
	 * Opens an HttpURLConnection and reads the whole body into memory in 1 KB chunks. Any
	 * IOException leaves ret null; this includes a malformed URL and an error status that makes
	 * getInputStream throw. The stream is closed in finally whether or not reading succeeded.
	 */
	public static byte[] requestBookImageBytes(String urlStr) {
		byte[] ret = null;
		InputStream is = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setDoInput(true);
			httpConn.connect();
			is = httpConn.getInputStream();

			int n;
			byte[] buf = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while((n = is.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, n);
			}

			ret = baos.toByteArray();
		} catch (IOException e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}
}
