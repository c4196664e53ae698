/*
 * Client contract for a book-log service: sign-in and sign-up, reading and changing a user's shelf
 * entries, reviews, quotations and protected memos, plus release lists, rankings and searches.
 * Results come back as beans such as BooklogResult, Archives, User, ReviewPager and BookPager.
 * Every method declares the same six checked exceptions. BooklogMaintenanceException extends
 * Exception and not BooklogException, so a catch of BooklogException does not cover it and callers
 * must catch it on its own.
 */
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

public interface Booklog {
	/**
	 * Like signup, post, edit, delete and the other write calls, this returns a BooklogResult
	 * rather than a data bean.
	 */
	public BooklogResult auth(String account, String password)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Gender is a plain int and the birthday a java.util.Date, each paired with a flag for whether
	 * it is public.
	 */
	public BooklogResult signup(String account, String password, String mail, int gender, boolean publicGender, Date birthDay, boolean publicBirthday)
		throws AuthenticationException ,ConnectException ,ConvertException ,ResponseException ,BooklogException, BooklogMaintenanceException;
	/**
	 * Overload without a password: the request is sent without credentials.
	 */
	public Archives getArchives(String account, String asin)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * An Archives bundles user, shelf, book, review, protected memo and quotations for the one
	 * asin.
	 */
	public Archives getArchives(String account, String password, String asin)
		throws AuthenticationException ,ConnectException ,ConvertException ,ResponseException ,BooklogException, BooklogMaintenanceException;
	public User getProfile(String account)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public List<Category> getCategories(String account)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Takes no account at all: reviews are chosen by asin alone and paged by reviewLimit and page.
	 */
	public ReviewPager getReview(String asin, int reviewLimit, int page)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * categoryId is a String, which matches APIConstants.NO_CATEGORY and INVALID_CATEGORY.
	 * bookStatus and rank are ints, which match INVALID_STATUS and INVALID_RATING, and
	 * ReadingStatus.getStatusNum gives the numbers 0 to 4.
	 */
	public BooklogResult post(String accountName, String password, String asin, String categoryId, int bookStatus, int rank, String secret)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Takes exactly the same parameters as post.
	 */
	public BooklogResult edit(String accountName, String password, String asin, String categoryId, int bookStatus, int rank, String secret)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult delete(String account, String password, String asin)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Takes a ReleaseGenre, whose texts are numeric strings, and not the Genre used by getRanking.
	 */
	public BookPager getRelease(ReleaseGenre genre, int page, int limitNum, String accountName)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Pages by page and limitNum, as getRelease does, but takes a Genre, whose texts are words
	 * such as "Book".
	 */
	public BookPager getRanking(Genre genre, int page, int limitNum, String account)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * The two overloads differ only by the password: without one, the request is sent without
	 * credentials.
	 */
	public User getUsers(String account, int categoryId, int bookStatus, int genreId, int rank,
		int count, ImageSize imageSize, int page)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Here categoryId, bookStatus, genreId and rank are all ints, unlike the String categoryId of
	 * post and edit.
	 */
	public User getUsers(String account, String password, int categoryId, int bookStatus, int genreId, int rank,
		int count, ImageSize imageSize, int page)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult postQuotation(String account, String password, String asin, String quotation, int page)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult postProtectedMemo(String account, String password, String asin, String protectedMemo)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Unlike the other reads, this one has no overload without a password, matching
	 * postProtectedMemo.
	 */
	public ProtectedMemo getProtectedMemo(String account, String password, String asin)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * SortType offers only NONE and DATE.
	 */
	public BookPager shelfSearch(String keyword, SortType sortType, int page, String accountName)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * Adds a ProductGroup to what shelfSearch takes; NONE and ALL share the text "All".
	 */
	public BookPager search(String keyword, ProductGroup productGroup, SortType sortType, int page, String accountName)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	public BooklogResult postReview(String accountName, String password, String asin, String description)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
	/**
	 * secret is a String here, just as in post and edit.
	 */
	public BooklogResult settingShelf(String account, String password, String secret)
		throws AuthenticationException, ConnectException, ConvertException, ResponseException, BooklogException, BooklogMaintenanceException;
}
