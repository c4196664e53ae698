package jp.co.alvelor.booklog.app.util;

import android.app.Activity;
import android.os.Handler;

import java.util.Date;
import java.util.List;

import jp.co.alvelor.booklog.api.AuthenticationException;
import jp.co.alvelor.booklog.api.Booklog;
import jp.co.alvelor.booklog.api.BooklogException;
import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.DefaultBooklog;
import jp.co.alvelor.booklog.api.Genre;
import jp.co.alvelor.booklog.api.ImageSize;
import jp.co.alvelor.booklog.api.ProductGroup;
import jp.co.alvelor.booklog.api.ReadingStatus;
import jp.co.alvelor.booklog.api.ReleaseGenre;
import jp.co.alvelor.booklog.api.ResponseException;
import jp.co.alvelor.booklog.api.SortType;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.api.bean.ReviewPager;
import jp.co.alvelor.booklog.api.bean.User;
import jp.co.alvelor.booklog.api.convert.ConvertException;
import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.worker.MultiBookImageRequestThread;

/**
 * APIとActivityをつなぐクラス
 *
 */
public class BooklogManager {

	/**
	 * ブクログAPI
	 */
	private static Booklog booklog;

	/**
	 * ブクログAPIを取得する
	 * @return
	 */
	public static Booklog getBooklog() {
		// Created on the first call, then the same instance serves every method of this class.
		if (booklog == null) {
			booklog = new DefaultBooklog();
		}
		return booklog;
	}

	/** 
	 * ユーザの認証を行う.
	 * 
	 * @param account
	 * @param password
	 * @return ブクログ利用ユーザを認証した場合は true, 認証できなかった場合は false. 
	 * @throws ConnectException 
	 * @throws BooklogMaintenanceException 
	 */
	public static boolean authorization(String account, String password) throws ConnectException, BooklogMaintenanceException {
		BooklogResult authResult = null;
		
		try {
			authResult = getBooklog().auth(account, password);
			
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		
		// Success requires a result whose code is "0". A null result counts as false, and any
		// caught AuthenticationException, ConvertException, ResponseException or BooklogException
		// leaves one.
		return (authResult != null) ? "0".equals(authResult.getCode()) : false;
	}	
	
	/**
	 * 新規ユーザを登録する
	 * @param account ブクログアカウント
	 * @param password パスワード
	 * @param gender 性別
	 * @param publishGender 性別の公開不公開(true = 公開, false = 非公開)
	 * @param birthDay 生年月日
	 * @param publishBirthDay 生年月日の公開不公開(true = 公開, false = 非公開)
	 * @return ブクログ結果
	 * @throws ConnectException 通信エラーが発生した場合
	 * @throws BooklogMaintenanceException ブクログがメンテナンス中の場合
	 */
	public static BooklogResult signup(String account, String password,
			String email, int gender, boolean publishGender, Date birthDay,
			boolean publishBirthDay) throws ConnectException, BooklogMaintenanceException {

        BooklogResult registerResult = null;
    
        try {
            registerResult = getBooklog().signup(account, password, email,
                 gender, publishGender, birthDay, publishBirthDay);
        } catch (AuthenticationException e) {
            ;
        } catch (ConvertException e) {
            ;
        } catch (ResponseException e) {
            ;
        } catch (BooklogException e) {
            ;
        } 
        
        // Null when any of the four caught API exceptions occurred, so callers must check before
        // reading the result.
        return registerResult;
	}
	
	/**
	 * 書籍のサムネイルイメージを取得する
	 */
	private static void readyBookImage(BookPager bookPager, SmallBookImageType imageType, Handler handler, Activity activity) {
		// A missing pager or an empty book list starts no worker thread.
		if (bookPager == null) {
			return;
		}
		List<Book> books = bookPager.getBookList();
		if (books != null && books.size() > 0) {
			// Thumbnails load on a separate thread and are reported through the handler, so this
			// returns before any image is ready.
			MultiBookImageRequestThread workerThread = new MultiBookImageRequestThread(books, imageType, handler, activity);
			workerThread.start();
		}
	}

	/**
	 * 検索リクエストを行う
	 * @param keyword キーワード
	 * @param handler 検索結果を返却するハンドラ
	 * @param activity 検索リクエストを行うアクティビティ
	 * @return 書籍ページャ
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 */
	public static BookPager requestSearch(String keyword, Handler handler, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BookPager bookPager = null;
		
		// A current user is required here, because getAccount is called on it without a null
		// check.
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);

		try {
			// Always the first page across all product groups, unsorted. The overload below takes
			// an index and a page.
			bookPager = getBooklog().search(keyword, ProductGroup.ALL, SortType.NONE, 1, currentUser.getAccount());

			// Images are requested only after the search call returned without throwing.
			readyBookImage(bookPager, SmallBookImageType.SEARCH_RESULT, handler, activity);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return bookPager;
	}
	
	/**
	 * 本棚リクエストを行う
	 * @param keyword キーワード
	 * @param handler 検索結果を返却するハンドラ
	 * @param activity 検索リクエストを行うアクティビティ
	 * @return 書籍ページャ
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 */
	public static BookPager requestShelfSearch(String keyword, Handler handler, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BookPager bookPager = null;
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);

		try {
			// First page only, unsorted, for the current user's account.
			bookPager = getBooklog().shelfSearch(keyword, SortType.NONE, 1, currentUser.getAccount());

			readyBookImage(bookPager, SmallBookImageType.SEARCH_RESULT, handler, activity);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return bookPager;
	}
	
	
	/**
	 * アーカイブスを取得する
	 * @param book 書籍
	 * @param activity アクティビティ
	 * @return アーカイブス
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合 
	 * @throws ConnectException 通信エラーが発生した場合
	 * @throws BooklogException ブクログ独自の例外
	 * @throws ConvertException 変換に失敗した場合
	 * @throws AuthenticationException 認証エラーが発生した場合
	 * @throws ResponseException 
	 */
	public static Archives requestArchives(Book book, Activity activity) 
			throws BooklogMaintenanceException, ConnectException, ResponseException, AuthenticationException, ConvertException, BooklogException {
		
		// Unlike most methods here, every API exception reaches the caller instead of turning into
		// a null result.
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);
		
		Archives retArchives = getBooklog().getArchives(currentUser.getAccount(), currentUser.getPassword(), book.getAsin());
		// This is a second, separate request. The protected memo is attached only when one came
		// back; otherwise the archives keep whatever memo they already held.
		ProtectedMemo protectedMemo = getBooklog().getProtectedMemo(currentUser.getAccount(), currentUser.getPassword(), book.getAsin());
		if (protectedMemo != null) {
			retArchives.setProtectedMemo(protectedMemo);
		}

		return retArchives;
	}
	
	/**
	 * 書籍の編集リクエストを行う
	 * @param book 書籍
	 * @param categoryId カテゴリ
	 * @param status 読了状態
	 * @param rank 評価
	 * @param secret 公開・非公開
	 * @param activity アクティビティ
	 * @return ブクログ結果
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 */
	public static BooklogResult requestEdit(Book book, String categoryId, int status, int rank, String secret, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BooklogResult editResult = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);

		try {
			editResult = getBooklog().edit(
					currentUser.getAccount(), 
					currentUser.getPassword(), 
					book.getAsin(), 
					categoryId, 
					status,
					rank, 
					secret);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return editResult;
	}
	
	/**
	 * レビューの投稿リクエストを行う
	 * @param book 書籍
	 * @param description 本文
	 * @param activity アクティビティ
	 * @return ブクログ結果
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 */
	public static BooklogResult requestPostReview(Book book, String description, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BooklogResult postReviewResult = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);

		try {
			postReviewResult = getBooklog().postReview(currentUser.getAccount(), currentUser.getPassword(), book.getAsin(), description);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return postReviewResult;
	}	
	
	/**
	 * 非公開メモの投稿リクエストを行う
	 * @param book
	 * @param protectedMemo
	 * @param activity
	 * @return
	 * @throws BooklogException 
	 * @throws ConvertException 
	 * @throws ResponseException 
	 * @throws ConnectException 
	 * @throws AuthenticationException 
	 * @throws BooklogMaintenanceException 
	 */
	public static BooklogResult requestPostProtectedMemo(Book book, String protectedMemo, Activity activity) 
			throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException {
		
		// Nothing is caught here, so every API exception reaches the caller.
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);
		BooklogResult postProtectedMemoResult = 
			getBooklog().postProtectedMemo(currentUser.getAccount(), currentUser.getPassword(), book.getAsin(), protectedMemo);
	
		return postProtectedMemoResult;
	}
	
	/**
	 * 引用の投稿リクエストを行う
	 * @param book
	 * @param quotation
	 * @param page
	 * @param activity
	 * @return
	 * @throws BooklogException 
	 * @throws ConvertException 
	 * @throws ResponseException 
	 * @throws ConnectException 
	 * @throws AuthenticationException 
	 * @throws BooklogMaintenanceException 
	 */
	public static BooklogResult requestPostQuotation(Book book, String quotation, int page, Activity activity) 
			throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException {
		
		// Nothing is caught here, so every API exception reaches the caller.
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);
		BooklogResult postQuotationResult = 
		getBooklog().postQuotation(currentUser.getAccount(), currentUser.getPassword(), book.getAsin(), quotation, page);
	
		return postQuotationResult;
	}
	
	/**
	 * 書籍の投稿リクエスト(本棚に追加)を行う
	 * @param book 書籍
	 * @param readingStatus 読了状態
	 * @param secret 公開・非公開
	 * @param activity 処理を実行するアクティビティ
	 * @return ブクログ結果
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 */
	public static BooklogResult requestPostBook(Book book, ReadingStatus readingStatus, String secret, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BooklogResult postBookResult = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);
		// readingStatus must not be null; only its numeric value is sent.
		int status = readingStatus.getStatusNum();
		
		try {
			// Sends no category and a rank of -1, whereas requestEdit passes both from its caller.
			postBookResult = getBooklog().post(currentUser.getAccount(), currentUser.getPassword(), book.getAsin(), null, status, -1, secret);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return postBookResult;
	}
	
	/**
	 * 書籍の削除リクエストを行う
	 * @param book 書籍
	 * @param activity 処理を実行するアクティビティ
	 * @return ブクログ結果, エラーの場合null
	 */
	public static BooklogResult requestDeleteBook(Book book, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BooklogResult deleteResult = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);

		try {
			deleteResult = getBooklog().delete(currentUser.getAccount(), currentUser.getPassword(), book.getAsin());
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return deleteResult;
	}
	
	/**
	 * レビューページャを取得する
	 * @param book 書籍
	 * @param page ページ番号
	 * @return レビューページャ
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合 
	 */
	public static ReviewPager requestReviewPager(Book book, int page) throws BooklogMaintenanceException, ConnectException {
		
		ReviewPager retReviewPager = null;

		try {
			// Fetches 20 reviews per page; no user account is involved.
			retReviewPager = getBooklog().getReview(book.getAsin(), 20, page);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}

		return retReviewPager;
	}

	
	/**
	 * 検索リクエストを行う
	 * @param keyword キーワード
	 * @param handler 画像結果を返却するハンドラ
	 * @param activity 要求するアクティビティ
	 * @return 検索結果
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 * @throws ConnectException 通信エラーの場合
	 */
	public static BookPager requestSearch(String keyword, String index, int page, Handler handler, Activity activity) throws BooklogMaintenanceException, ConnectException {
		
		BookPager retBookPager = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);

		try {
			// The index string is mapped to a ProductGroup before the request.
			retBookPager = getBooklog().search(keyword, ProductGroup.getProductGroup(index), SortType.NONE, page, currentUser.getAccount());
			readyBookImage( retBookPager, SmallBookImageType.SEARCH_RESULT, handler, activity);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		
		return retBookPager;
	}
	
	/**
	 * 本棚の検索リクエストを行う
	 * @param keyword キーワード
	 * @param handler 画像結果を返却するハンドラ
	 * @param activity 要求するアクティビティ
	 * @return 本棚の検索結果
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 * @throws ConnectException 通信エラーが発生した場合
	 */
	public static BookPager requestShelfSearch(String keyword, int page, Handler handler, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BookPager retBookPager = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);
	
		try {
			retBookPager = getBooklog().shelfSearch(keyword, SortType.NONE, page, currentUser.getAccount());
			readyBookImage( retBookPager, SmallBookImageType.SEARCH_RESULT, handler, activity);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return retBookPager;
	}
	
	/**
	 * ユーザの本棚の公開非公開を切り替えるためのリクエスト
	 * @param secret 本棚の公開・非公開
	 * @param activity リクエストを行うアクティビティ
	 * @return ブクログ結果
	 * @throws BooklogMaintenanceException BooklogAPIがメンテナンス中の場合
	 * @throws ConnectException 通信エラーが発生した場合
	 */
	public static BooklogResult requestShelfSecret(String secret, Activity activity) throws BooklogMaintenanceException, ConnectException {
		BooklogResult editResult = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity);
		
		try {
			editResult = getBooklog().settingShelf(currentUser.getAccount(), currentUser.getPassword(), secret);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return editResult;
	}
	
	/**
	 * BooklogAPIからユーザ情報を取得する（パスワードなし）. 
	 * 
	 * @param account ブクログアカウント 
	 * @param status 
	 * @param genre ジャンル. 
	 * @param categoryId カテゴリID. 
	 * @param page ページ. 
	 * @param handler 
	 * @param activity サムネイルイメージを取得するアクティビティ
	 * @return ユーザ情報
	 * @throws BooklogMaintenanceException 
	 * @throws ConnectException 
	 */
	public static User getUsers(String account, int status, int genre, int categoryId, int page, Handler handler, Activity activity) throws BooklogMaintenanceException, ConnectException {
		
		// Delegates to the overload below with an empty password.
		return BooklogManager.getUsers(account, "", status, genre, categoryId, page , handler, activity);
	}
	
	/**
	 * BooklogAPIからユーザ情報を取得する（書籍の画像を取得する.）
	 * 
	 * @param account ブクログアカウント 
	 * @param password パスワード. 
	 * @param status 読了状態. 
	 * @param genre ジャンル. 
	 * @param categoryId カテゴリID. 
	 * @param page ページ. 
	 * @param handler 
	 * @param activity サムネイルイメージを取得するアクティビティ
	 * @return ユーザ情報
	 * @throws BooklogMaintenanceException 
	 * @throws ConnectException 
	 */
	public static User getUsers(String account, String password, int status, int genre, int categoryId, int page, Handler handler, Activity activity) throws BooklogMaintenanceException, ConnectException {
		
		ImageSize imageSize = ImageSize.MEDIUM;
		User retUser = null;
		
		try {
			// The API takes categoryId before status and genre, which differs from this method's
			// parameter order. It is also given no rank, 20 books per page and medium-size
			// images.
			retUser = getBooklog().getUsers(
					account,
					password,
					categoryId,
					status,
					genre, 
					BooklogConstants.RANK_NOTHING, 
					BooklogConstants.DEFAULT_BOOKSHELF_SIZE_ONE_TIME, 
					imageSize, 
					page);

			// Only the first book pager of the shelf gets thumbnails, and they are tagged as
			// BOOKSHELF.
			BookPager bookPager = retUser.getShelf().getBookPager(0);
			readyBookImage(bookPager, SmallBookImageType.BOOKSHELF, handler, activity);
		} catch (ResponseException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (BooklogException e) {
			;
		} catch (AuthenticationException e) {
			;
		}

		return retUser;
	}

	/**
	 * カテゴリ一覧を取得する
	 * @param account ブクログアカウント
	 * @return カテゴリ一覧
	 * @throws BooklogException ブクログ独自の例外
	 * @throws ResponseException 
	 * @throws ConvertException 
	 * @throws ConnectException 
	 * @throws AuthenticationException 
	 * @throws BooklogMaintenanceException 
	 */
	public static List<Category> getCategories(String account) throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException {
		return BooklogManager.getBooklog().getCategories(account);
	}
	
	/**
	 * ジャンルごとの書籍のランキングを取得するためのリクエスト
	 * @param genre ジャンル
	 * @param page 表示ページ数
	 * @param handler Bitmapを返却するハンドラ
	 * @param activity ランキングを表示するアクティビティ
	 * @return
	 * @throws ConnectException 通信エラーが発生した場合
	 * @throws BooklogMaintenanceException 
	 */
	public static BookPager requestRanking(Genre genre, int page, Handler handler, Activity activity) throws ConnectException, BooklogMaintenanceException {
		BookPager bookPager = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity); 
		
		// Without a current user the request goes out with a null account, so no login is needed.
		String account = null;
		if (currentUser != null) {
			account = currentUser.getAccount();
		}

		try {
			// Requests 20 books per page.
			bookPager = getBooklog().getRanking(genre, page, 20, account);

			readyBookImage(bookPager, SmallBookImageType.RANKING, handler, activity);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return bookPager;
	}
	
	/**
	 * ジャンルごとの書籍のリリース書籍を取得するためのリクエスト
	 * @param genre ジャンル
	 * @param page 表示ページ数
	 * @param handler Bitmapを返却するハンドラ
	 * @param activity ランキングを表示するアクティビティ
	 * @return
	 * @throws ConnectException 通信エラーが発生した場合
	 * @throws BooklogMaintenanceException 
	 */
	public static BookPager requestRelease(ReleaseGenre genre, int page, Handler handler, Activity activity) throws ConnectException, BooklogMaintenanceException {
		BookPager bookPager = null;
		
		BooklogUser currentUser = BooklogUserManager.getCurrent(activity); 
		
		String account = null;
		if (currentUser != null) {
			account = currentUser.getAccount();
		}

		try {
			bookPager = getBooklog().getRelease(genre, page, 20, account);

			// Release lists reuse the RANKING thumbnail type.
			readyBookImage(bookPager, SmallBookImageType.RANKING, handler, activity);
		} catch (AuthenticationException e) {
			;
		} catch (ConvertException e) {
			;
		} catch (ResponseException e) {
			;
		} catch (BooklogException e) {
			;
		}
		return bookPager;
	}
	
}
