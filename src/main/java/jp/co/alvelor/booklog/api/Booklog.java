package jp.co.alvelor.booklog.api;

import java.util.Date;
import java.util.List;

import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.api.bean.ReviewPager;
import jp.co.alvelor.booklog.api.bean.User;
import jp.co.alvelor.booklog.api.convert.ConvertException;

/**
 * Booklog API client. Every method also declares BooklogMaintenanceException, which does not
 * extend BooklogException, so catching BooklogException alone will not catch it.
 */
public interface Booklog {
	public BooklogResult auth(String userId, String password)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult signup(String userId, String password, String email, int gender, boolean recieveBooklogNews, Date birthDay, boolean publicBirthDay)
		throws AuthenticationException ,ConnectException ,ConvertException ,ResponseException ,BooklogException, BooklogMaintenanceException;
	/**
	 * Overload without a category. The other overload takes the category id as a string.
	 */
	public Archives getArchives(String userId, String password)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public Archives getArchives(String userId, String password, String catetgory)
		throws AuthenticationException ,ConnectException ,ConvertException ,ResponseException ,BooklogException, BooklogMaintenanceException;
	public User getProfile(String userId)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public List<Category> getCategories(String userId)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public ReviewPager getReview(String userId, int page, int count)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * post and edit take the same parameters. The category is a string id, the same type as
	 * APIConstants.NO_CATEGORY.
	 */
	public BooklogResult post(String userId, String password, String itemId, String reviewText, int recommend, int readingstatus, String category)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult edit(String userId, String password, String itemId, String reviewText, int recommend, int readingstatus, String category)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult delete(String userId, String password, String itemId)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Takes a ReleaseGenre, whose texts are numeric strings, and not the Genre used by getRanking.
	 * The date is passed as a string.
	 */
	public BookPager getRelease(ReleaseGenre genre, int position, int count, String date)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BookPager getRanking(Genre genre, int position, int count, String categoryId)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * The two overloads differ only by userId. Reading status and recommend are given as int
	 * min/max bounds.
	 */
	public User getUsers(String itemId, int position, int count, int minReadingStatus, int maxReadingStatus, 
		int minRecommend, ImageSize size, int minRating)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public User getUsers(String itemId, String userId, int position, int count, int minReadingStatus, int maxReadingStatus, 
		int minRecommend, ImageSize size, int minRating)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult postQuotation(String userId, String password, String itemId, String quote, int page)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult postProtectedMemo(String userId, String password, String itemId, String memo)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public ProtectedMemo getProtectedMemo(String userId, String password, String itemId)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * The sort comes from SortType. SortType.getSortType throws on unknown text, so parse it
	 * before calling.
	 */
	public BookPager shelfSearch(String userId, SortType commentFlag, int position, String category)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * productGroup may be NONE, which has the same text, "All", as ALL.
	 */
	public BookPager search(String keyword, ProductGroup productGroup, SortType sortFlag, int position, String category)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult postReview(final String userId, final String password, final String itemId, final String review)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult settingShelf(String userId, String password, String itemId)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
}
