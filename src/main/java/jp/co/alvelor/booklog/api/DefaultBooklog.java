/*
 * Wraps a remote book-shelf web API: each public method checks its required arguments, builds an
 * endpoint URL from URL_BASE plus a query string or a list of form fields, sends it, and hands the
 * response text to the converter with a ConvertMode that selects which bean to build. Calls
 * without credentials go through request, and calls with credentials go through requestWithBasic,
 * which first rejects an empty account or password; both dispatch to the JSON path whatever
 * apiFormat holds. requestJSONBase is the one place that executes the HTTP GET or POST, adds a
 * Basic Authorization header when both credentials are non-empty, and maps status codes to
 * exceptions. Each request creates its own DefaultHttpClient, so no connection or cookie state
 * carries over between calls; the only instance state is apiFormat and converter, set once in the
 * constructor.
 */
package jp.co.alvelor.booklog.api;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.api.bean.ReviewPager;
import jp.co.alvelor.booklog.api.bean.User;
import jp.co.alvelor.booklog.api.convert.ApiConverter;
import jp.co.alvelor.booklog.api.convert.ConvertException;
import jp.co.alvelor.booklog.api.convert.ConvertMode;
import jp.co.alvelor.booklog.api.convert.JSONConverter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Implements Booklog; public methods return the converter's result cast to the bean type that
 * matches the ConvertMode they pass, so a mode and a cast must always be changed together.
 */
public class DefaultBooklog implements Booklog {
	
	/**
	 * Every endpoint below hangs off this base; the system property "booklog.api.url" points the
	 * client at another server (e.g. the API stand-in on this machine), otherwise it is https on
	 * the default port, which is why requestJSONWithBasic scopes credentials to port 443.
	 */
	private static final String URL_BASE = System.getProperty("booklog.api.url", "https://api2.booklog.jp");
	
	
	private static final String URL_SIGNUP          = URL_BASE + "/signup";
	private static final String URL_AUTH            = URL_BASE + "/auth";
	private static final String URL_USERS           = URL_BASE + "/users/";
	/**
	 * The _1/_2 pairs wrap a URL-encoded account name, e.g. account "a b" with URL_PROFILE gives
	 * URL_BASE + "/users/a+b/profile", because URLEncoder turns a space into "+".
	 */
	private static final String URL_PROFILE_1       = URL_BASE + "/users/";
	private static final String URL_PROFILE_2       = "/profile";
	private static final String URL_ARCHIVES_1      = URL_BASE + "/users/";
	private static final String URL_ARCHIVES_2      = "/archives/";
	private static final String URL_CATEGORIES_1    = URL_BASE + "/users/";
	private static final String URL_CATEGORIES_2    = "/categories";
	private static final String URL_REVIEWS         = URL_BASE + "/reviews/";
	private static final String URL_RANKING         = URL_BASE + "/ranking";
	private static final String URL_RELEASE         = URL_BASE + "/release";
	private static final String URL_SEARCH          = URL_BASE + "/search";
	/**
	 * The %s placeholder is filled by String.format in shelfSearch with the encoded account name.
	 */
	private static final String URL_SHELF_SEARCH    = URL_BASE + "/users/%s/search";
	private static final String URL_SHELF_SETTING_SECRET =URL_BASE + "/setting/secret";
	
	/**
	 * Every write endpoint from here down is sent as a POST through requestWithBasic, so each one
	 * needs a non-empty account and password.
	 */
	private static final String URL_POST            = URL_BASE + "/post";
	private static final String URL_EDIT            = URL_BASE + "/edit";
	private static final String URL_DELETE          = URL_BASE + "/delete";
	private static final String URL_POST_REVIEW     = URL_BASE + "/post/review";
	private static final String URL_POST_PROTECTED_MEMO = URL_BASE + "/post/memo";
	private static final String URL_POST_QUOTATION  = URL_BASE + "/post/quote";
	
	/**
	 * Holds JSON until the constructor overwrites it; request and requestWithBasic switch on it,
	 * but every branch leads to the JSON path.
	 */
	private ApiFormat apiFormat = ApiFormat.JSON;
	/**
	 * Assigned once in the constructor and shared by all calls; each call passes it the raw
	 * response text together with a ConvertMode.
	 */
	private ApiConverter converter = null;
	
	/**
	 * requestJSONBase compares the method with equals against REQUEST_METHOD_POST, so any value
	 * other than "POST", including null, is sent as a GET.
	 */
	public static final String REQUEST_METHOD_GET  = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	
	public DefaultBooklog() {
		this(ApiFormat.JSON);
	}
	
	/**
	 * Both switch branches build a JSONConverter, so whichever ApiFormat is passed, responses are
	 * parsed as JSON.
	 */
	public DefaultBooklog(ApiFormat apiFormat) {
		
		this.apiFormat = apiFormat;
		
		switch(this.apiFormat) {
		case JSON:
			converter = new JSONConverter();
			break;
		default:
			converter = new JSONConverter();
			break;
		}
	}
	
	/**
	 * Registers an account with an unauthenticated form POST; account, password and mail must be
	 * non-empty, while gender is sent as its decimal text without a range check.
	 */
	public BooklogResult signup(String account, String password, String mail, int gender,
			boolean publicGender, Date birthDay, boolean publicBirthday)
			throws ConnectException, ConvertException, ResponseException, 
			BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		if (account == null || account.length() == 0) {
			throw new IllegalArgumentException("account must be specified.");
		}
		
		if (password == null || password.length() == 0) {
			throw new IllegalArgumentException("password must be specified.");
		}
		
		if (mail == null || mail.length() == 0) {
			throw new IllegalArgumentException("email must be specified.");
		}
		
		// A new SimpleDateFormat is made on each call, so no formatter is shared between threads;
		// birthDay must be non-null and is written as zero-padded year-month-day.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("account", account));
		postData.add(new BasicNameValuePair("password", password));
		postData.add(new BasicNameValuePair("email", mail));
		postData.add(new BasicNameValuePair("gender", String.valueOf(gender)));
		// Booleans go out as digits, e.g. publicGender=true gives "public_gender=1" and false
		// gives "public_gender=0".
		postData.add(new BasicNameValuePair("public_gender", String.valueOf(publicGender?1:0)));
		postData.add(new BasicNameValuePair("birth", df.format(birthDay)));
		postData.add(new BasicNameValuePair("public_birth", String.valueOf(publicBirthday?1:0)));
		
		// The list is non-empty, so requestJSONBase sends it as a UTF-8 form body.
		String responseStr = request(URL_SIGNUP, REQUEST_METHOD_POST, postData);
		BooklogResult result = (BooklogResult)converter.convert(responseStr, ConvertMode.SIGNUP);
		
		return result;
	}

	/**
	 * Checks credentials with a bodiless POST; an empty account or password fails in
	 * requestWithBasic before any network I/O, and a 401 reply surfaces as
	 * AuthenticationException.
	 */
	public BooklogResult auth(String account, String password)
			throws AuthenticationException, ConnectException, ConvertException,
			ResponseException, BooklogException, BooklogMaintenanceException {
		
		String responseStr = requestWithBasic(account, 
											  password,
										      URL_AUTH, 
										      REQUEST_METHOD_POST,
										      null);
		BooklogResult result = (BooklogResult)converter.convert(responseStr, ConvertMode.AUTH);
		
		return result;
	}

	/**
	 * Unauthenticated read of one archive entry; both arguments must be non-empty.
	 */
	public Archives getArchives(String account, String asin)
			throws ConnectException, ConvertException, ResponseException, 
			BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		if (account == null || account.length() == 0) {
			throw new IllegalArgumentException("account must be specified.");
		}
		
		if (asin == null || asin.length() == 0) {
			throw new IllegalArgumentException("asin must be specified.");
		}
	
		// The single-argument URLEncoder.encode uses the platform default charset; the account is
		// encoded but asin is appended as given.
		String responseStr = request(URL_ARCHIVES_1 + URLEncoder.encode(account) + URL_ARCHIVES_2 + asin);
		Archives result = (Archives)converter.convert(responseStr, ConvertMode.ARCHIVES);

		return result;
	}
	
	/**
	 * Builds the same URL as the public overload but sends an authenticated GET, so the account
	 * and password rules of requestWithBasic apply.
	 */
	public Archives getArchives(String account, String password, String asin)
	throws ConnectException, ConvertException, ResponseException, 
	BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		String url = URL_ARCHIVES_1 + URLEncoder.encode(account) + URL_ARCHIVES_2 + asin;
		
		String responseStr = requestWithBasic(account, password, url, REQUEST_METHOD_GET, null);
		Archives result = (Archives)converter.convert(responseStr, ConvertMode.ARCHIVES);

		return result;
		
	}

	public ProtectedMemo getProtectedMemo(String account, String password,
			String asin) throws AuthenticationException, ConnectException,
			ConvertException, ResponseException, BooklogException,
			BooklogMaintenanceException {
		
		// Extends the archive URL with "/memo", e.g. account "u" and asin "X" give URL_BASE +
		// "/users/u/archives/X/memo".
		String url = URL_ARCHIVES_1 + 
				     URLEncoder.encode(account) + 
				     URL_ARCHIVES_2 + 
				     asin + 
				     "/memo";
		
		String responseStr = requestWithBasic(account, password, url, REQUEST_METHOD_GET, null);
		ProtectedMemo result = (ProtectedMemo)converter.convert(responseStr, ConvertMode.PROTECTED_MEMO);

		return result;
		
	}

	/**
	 * Passes an empty password so that the full overload takes its unauthenticated branch.
	 */
	public User getUsers(String account, int categoryId, int bookStatus,
			int genreId, int rank, int count, ImageSize imageSize,
			int page) throws ConnectException, ConvertException,
			ResponseException, BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		return getUsers(account,
						"",
				        categoryId,
				        bookStatus,
				        genreId,
					    rank,
					    count,
					    imageSize,
					    page);
	}

	public User getUsers(String account, String password, int categoryId,
			int bookStatus, int genreId, int rank, int count,
			ImageSize imageSize, int page) throws ConnectException,
			ConvertException, ResponseException, BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		if (account == null || account.length() == 0) {
			throw new IllegalArgumentException("account must be specified.");
		}
					
		// The account is encoded into the path; every other value is an integer or enum text and
		// is appended without encoding.
		String requestUrl = URL_USERS + URLEncoder.encode(account);

		// Options are added in a fixed order: genre, category, status, rank, count, size, page.
		// Out-of-range values are left out rather than rejected. E.g. genreId=-1, categoryId=0,
		// bookStatus=2, rank=9, count=0, NONE size, page=0 gives
		// "?category_id=0&status=2".
		List<String> optionList = new ArrayList<String>(7);
		
		// genreId
		if (0 <= genreId) {
			optionList.add("genre_id=" + genreId);
		}
		
		// categoryId
		if (0 <= categoryId) {
			optionList.add("category_id=" + categoryId);
		}
				
		// bookStatus
		if (0 < bookStatus && bookStatus <=4) {
			// Status is sent only for 1 to 4, so 0 is dropped here, while update accepts 0 to 4.
			optionList.add("status=" + bookStatus);
		}
						
		// rank
		if (0 <= rank && rank <=5) {
			// Rank accepts 0 to 5 inclusive, so rank=0 is still sent.
			optionList.add("rank=" + rank);
		}

		// count
		if (1 <= count && count <= 100) {
			optionList.add("count=" + count);
		}
		
		// imageSize
		if (imageSize != ImageSize.NONE) {
			// Only a size other than NONE adds a parameter, using the enum's text.
			optionList.add("size=" + imageSize.getText());
		}
		
		// page
		if (0 < page) {
			optionList.add("page=" + page);
		}
				
		// With no options the URL stays bare, with no trailing "?".
		int optionSize = optionList.size();

		if (0 < optionSize) {

			//------------------------
			// build request url
			//------------------------
			requestUrl += "?";
			for (int ii = 0; ii < optionSize; ii++) {
				
				// Only the last option goes without a trailing "&", e.g. ["a=1","b=2"] gives
				// "?a=1&b=2".
				if (ii == optionSize - 1) {
					requestUrl += optionList.get(ii);
				}
				else {
					requestUrl += optionList.get(ii) + "&";
				}
			}
		}
		
		// Stays null only until one of the two branches below assigns it.
		String responseStr = null;
		
		//---------------------
		// request book-log
		//---------------------
		if ( (password != null) && (0 < password.length()) ) {
			
			// A non-empty password switches to an authenticated GET; a null or "" password uses
			// the plain request.
			responseStr = requestWithBasic(account, 
										   password,
									       requestUrl,
									       REQUEST_METHOD_GET,
									       null);
		}
		else {
			responseStr = request(requestUrl);
		}
		
		// Both branches parse with the USERS mode, so the bean type does not depend on
		// authentication.
		User result = (User)converter.convert(responseStr, ConvertMode.USERS);

		return result;		
	}		

	public User getProfile(String account) 
			throws ConnectException, ConvertException, ResponseException, 
				   BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		if (account == null || account.length() == 0) {
			throw new IllegalArgumentException("account must be specified.");
		}
	
		// Unauthenticated profile read; an empty account is rejected before the URL is built.
		String responseStr = request(URL_PROFILE_1 + URLEncoder.encode(account) + URL_PROFILE_2);
		User result = (User)converter.convert(responseStr, ConvertMode.PROFILE);

		return result;
		
	}
	
	public List<Category> getCategories(String account) 
		throws ConnectException, ConvertException, ResponseException, 
			   BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		if (account == null || account.length() == 0) {
			throw new IllegalArgumentException("account must be specified.");
		}
		
		// The cast to List<Category> is unchecked, so the element type relies on the CATEGORIES
		// mode of the converter.
		String responseStr = request(URL_CATEGORIES_1 + URLEncoder.encode(account) + URL_CATEGORIES_2);
		List<Category> result = (List<Category>)converter.convert(responseStr, ConvertMode.CATEGORIES);

		return result;
	}	
	
	/**
	 * Fetches reviews without credentials; count is sent only for 1 to 100 and page only when
	 * positive, e.g. reviewLimit=0, page=3 gives "?page=3".
	 */
	public ReviewPager getReview(String asin, int reviewLimit, int page) 
		throws ConnectException, ConvertException, ResponseException,
		BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		if (asin == null || asin.length() == 0) {
			throw new IllegalArgumentException("asin must be specified.");
		}
		
		// asin is appended to the path without encoding.
		String requestUrl = URL_REVIEWS + asin;

		List<String> optionList = new ArrayList<String>(2);

		if ( (1 <= reviewLimit) && (reviewLimit) <= 100) {
			optionList.add("count=" + reviewLimit);
		}

		if (0 < page) {
			optionList.add("page=" + page);
		}
		
		//-----------------------
		// build request url
		//-----------------------
		if (optionList.size() > 0) {
			
			requestUrl += "?";
			
			// Joins options with "&" the same way getUsers does, leaving no trailing separator.
			for (int ii = 0; ii < optionList.size(); ii++) {
				
				if (ii == optionList.size() - 1) {
					requestUrl += optionList.get(ii);
				}
				else {
					requestUrl += optionList.get(ii) + "&";
				}
			}
			
		}
		
		String responseStr = request(requestUrl);
		ReviewPager result = (ReviewPager)converter.convert(responseStr, ConvertMode.REVIEWS);

		return result;
	}		
	
	/**
	 * Genre goes into the path rather than the query, e.g. a genre with text "x", page=2 and
	 * limitNum=0 gives URL_RANKING + "/x?page=2".
	 */
	public BookPager getRanking(Genre genre, int page, int limitNum, String account) 
		throws ConnectException, ConvertException, ResponseException,
			BooklogException, AuthenticationException, BooklogMaintenanceException {

		String requestUrl = URL_RANKING;
		
		if (genre != Genre.NONE) {
			requestUrl += "/" + genre.getText();
		}

		List<String> optionList = new ArrayList<String>(3);
		
		// page
		if (0 < page) {
			optionList.add("page=" + page);
		}
		
		// count
		if ( (1 <= limitNum) && (limitNum <= 100)) {
			optionList.add("count=" + limitNum);
		}
		
		// account
		if ((account != null) && (0 < account.length())) {
			// An optional account is sent as a query parameter and is URL-encoded, unlike the
			// genre text.
			optionList.add("account=" + URLEncoder.encode(account));
		}
		
		if (optionList.size() > 0) {
			
			requestUrl += "?";
			
			for (int ii = 0; ii < optionList.size(); ii++) {
				
				if (ii == optionList.size() - 1) {
					requestUrl += optionList.get(ii);
				}
				else {
					requestUrl += optionList.get(ii) + "&";
				}
			}
		}
		
		String responseStr = request(requestUrl);
		BookPager result = (BookPager) converter.convert(responseStr,
				ConvertMode.RANKING);

		return result;
	}

	/**
	 * Unlike getRanking, genre is sent as a "genre=" query parameter, so NONE simply leaves it
	 * out.
	 */
	public BookPager getRelease(ReleaseGenre genre, int page, int limitNum, String accountName) 
		throws ConnectException, ConvertException, ResponseException,
			BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		String requestUrl = URL_RELEASE;
		List<String> optionList = new ArrayList<String>(4);
		
		// genre
		if (genre != ReleaseGenre.NONE) {
			optionList.add("genre=" + genre.getText());
		}

		// page
		if (0 < page) {
			optionList.add("page=" + page);
		}
		
		// count
		if ( (1 <= limitNum) && (limitNum <= 100)) {
			optionList.add("count=" + limitNum);
		}
		
		// account
		if ((accountName != null) && (0 < accountName.length())) {
			// The account is encoded; the empty or null case adds nothing.
			optionList.add("account=" + URLEncoder.encode(accountName));
		}
	
		if (optionList.size() > 0) {
	
			requestUrl += "?";
			
			for (int ii = 0; ii < optionList.size(); ii++) {
				
				if (ii == optionList.size() - 1) {
					requestUrl += optionList.get(ii);
				}
				else {
					requestUrl += optionList.get(ii) + "&";
				}
			}
		}
		
		String responseStr = request(requestUrl);
		BookPager result = (BookPager)converter.convert(responseStr, ConvertMode.RELEASE);
		
		return result;
	}

	/**
	 * Global search; keyword must be non-empty, and productGroup must be non-null because index is
	 * always added.
	 */
	public BookPager search(String keyword,
							ProductGroup productGroup,
							SortType sortType,
							int page,
							String accountName) 
		throws ConnectException, ConvertException, ResponseException,
				BooklogException, AuthenticationException, BooklogMaintenanceException {
	
		if (keyword == null || keyword.length() == 0) {
			throw new IllegalArgumentException("keyword must be specified.");
		}
	
		// keyword already opens the query, so later parameters are appended directly with "&"
		// instead of the list join used elsewhere, e.g. keyword "a b" with no sort, page or
		// account gives "?keyword=a+b&index=" plus the group text.
		String requestUrl = URL_SEARCH + "?keyword=" + URLEncoder.encode(keyword);
		requestUrl += "&index=" + productGroup.getText();

		if (sortType != SortType.NONE) {
			requestUrl += "&sort=" + sortType.getText();
		}

		if (0 < page) {
			requestUrl += "&page=" + page;
		}

		if (accountName != null && 0 < accountName.length()) {
			requestUrl += "&account=" + URLEncoder.encode(accountName);
		}

		String responseStr = request(requestUrl);
		BookPager result = (BookPager) converter.convert(responseStr,
				ConvertMode.SEARCH);

		return result;
	}
	/**
	 * Search books from own bookshelf
	 * @param keyword              search keyword
	 * @param sortType             sort type
	 * @param page                 page
	 * @param accountName          Booklog account name
	 * @return
	 * @throws ConnectException
	 * @throws ConvertException
	 * @throws ResponseException
	 * @throws BooklogException
	 * @throws AuthenticationException
	 * @throws BooklogMaintenanceException
	 */
	public BookPager shelfSearch(String keyword, 
							SortType sortType,
							int page,
							String accountName) 
		throws ConnectException, ConvertException, ResponseException,
				BooklogException, AuthenticationException, BooklogMaintenanceException {
		
		if (keyword == null || keyword.length() == 0) {
			throw new IllegalArgumentException("keyword must be specified.");
		}
		
		// accountName fills both the path placeholder and login_account, so it must be non-null;
		// the request carries no credentials.
		String requestUrl = String.format(URL_SHELF_SEARCH, URLEncoder.encode(accountName));
		requestUrl += "?" + "keyword=" + URLEncoder.encode(keyword);
		requestUrl += "&" + "login_account=" + URLEncoder.encode(accountName);
		
		if (sortType != SortType.NONE) {
			requestUrl += "&sort=" + sortType.getText();
		}

		if (0 < page) {
			requestUrl += "&page=" + page;
		}

		String responseStr = request(requestUrl);
		// Reuses the SEARCH mode of the global search, so both return the same BookPager shape.
		BookPager result = (BookPager) converter.convert(responseStr,
				ConvertMode.SEARCH);

		return result;
	}
	
	/**
	 * post and edit share update and differ only in the ConvertMode, which selects both the
	 * endpoint and the parse mode.
	 */
	public BooklogResult post(String accountName, String password, String asin,
			String categoryId, int bookStatus, int rank, String secret)
			throws AuthenticationException, ConnectException, ConvertException,
			ResponseException, BooklogException, BooklogMaintenanceException {
		
		return update(accountName,
					  password,
					  asin,
					  categoryId,
					  bookStatus,				  
					  rank,
					  secret,					  
					  ConvertMode.POST);
	}	
	
	public BooklogResult edit(String accountName, String password, String asin,
			String categoryId, int bookStatus, int rank, String secret)
			throws AuthenticationException, ConnectException, ConvertException,
			ResponseException, BooklogException, BooklogMaintenanceException {
		
		return update(accountName,
					  password,
					  asin,
					  categoryId,
					  bookStatus,				  
					  rank,
					  secret,
					  ConvertMode.EDIT);
	}		
	
	/**
	 * Builds the shelf-entry form for post and edit; asin is required, and each other field is
	 * left out when outside its accepted range.
	 */
	private BooklogResult update(String accountName, String password, String asin,
			String categoryId, int bookStatus, int rank, String secret, ConvertMode convertMode)
			throws AuthenticationException, ConvertException, ConnectException, 
			       ResponseException, BooklogException, BooklogMaintenanceException {
		
		if (asin == null || asin.length() == 0) {
			throw new IllegalArgumentException("asin must be specified.");
		}		

		// The capacity of 4 is only a hint; up to five fields may be added.
		List<NameValuePair> postData = new ArrayList<NameValuePair>(4);
		postData.add(new BasicNameValuePair("asin", asin));
		
		// A null, empty or "-1" categoryId leaves the category field out.
		if (categoryId != null && 0 < categoryId.length() && !"-1".equals(categoryId)) {
			postData.add(new BasicNameValuePair("category_id", categoryId));
		}
		
		// Status here accepts 0 to 4, one wider at the bottom than getUsers.
		if (0 <= bookStatus && bookStatus <= 4) {
			postData.add(new BasicNameValuePair("status", String.valueOf(bookStatus)));
		}
		
		// Rank 0 to 5 is sent; any other value, such as -1, leaves the field out.
		if (0 <= rank && rank <= 5) {
			postData.add(new BasicNameValuePair("rank", String.valueOf(rank)));
		}
		
		// secret must be non-null; it is sent only when it has length 0 or 1, e.g. "1" is sent and
		// "10" is dropped.
		if (secret.length() <= 1){
			postData.add(new BasicNameValuePair("secret", String.valueOf(secret)));
		}
		
		String url = null;
		
		// Only POST and EDIT map to an endpoint; both public callers pass one of these.
		switch (convertMode) {
		case POST:
			url = URL_POST;	
			break;
			
		case EDIT:
			url = URL_EDIT;
			break;

		default:
			break;
		}
		
		String responseStr = requestWithBasic(accountName,
											  password,
										      url,
										      REQUEST_METHOD_POST,
										      postData);
		// The same convertMode that chose the URL also chooses how the reply is parsed.
		BooklogResult result = (BooklogResult)converter.convert(responseStr, convertMode);
		
		return result;
	}
	
	/**
	 * Removes a shelf entry with an authenticated POST that carries only asin.
	 */
	public BooklogResult delete(String account, String password, String asin)
			throws AuthenticationException, ConvertException, ConnectException, ResponseException,
			BooklogException, BooklogMaintenanceException {

		if (asin == null || asin.length() == 0) {
			throw new IllegalArgumentException("asin must be specified.");
		}
		
		List<NameValuePair> postData = new ArrayList<NameValuePair>(1);
		postData.add(new BasicNameValuePair("asin", asin));
				
		String responseStr = requestWithBasic(account,
											  password,
										      URL_DELETE, 
										      REQUEST_METHOD_POST,
										      postData);
		BooklogResult result = (BooklogResult)converter.convert(responseStr, ConvertMode.DELETE);

		return result;
	}

	/**
	 * Sends a review with an authenticated POST; a null or empty description leaves that field
	 * out, so only asin is sent.
	 */
	public BooklogResult postReview(
						String accountName, 
						String password, 
						String asin,
						String description) 
						throws AuthenticationException, ConvertException, ConnectException,
							   ResponseException,
							   BooklogException,BooklogMaintenanceException {

		if (asin == null || asin.length() == 0) {
			throw new IllegalArgumentException("asin must be specified.");
		}
	
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("asin", asin));
		if (description != null && 0 < description.length()) {
			postData.add(new BasicNameValuePair("description", description));
		}

		String responseStr = requestWithBasic(accountName,
											  password,
										      URL_POST_REVIEW,
										      REQUEST_METHOD_POST,
										      postData);
		BooklogResult result = (BooklogResult)converter.convert(responseStr, ConvertMode.POST_REVIEW);

		return result;
	}
	
	public BooklogResult postProtectedMemo(
			String account, 
			String password, 
			String asin,
			String protectedMemo) 
			throws AuthenticationException, ConnectException, ConvertException,
			ResponseException,
			BooklogException, BooklogMaintenanceException {
		
		if (asin == null || asin.length() == 0) {
			throw new IllegalArgumentException("asin must be specified.");
		}
		
		// A null memo becomes "" so the description field is always present, unlike postReview,
		// which omits it.
		String memo = protectedMemo;
		if (null == memo) {
			memo = "";
		}
		
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("asin", asin));
		postData.add(new BasicNameValuePair("description", memo));

		String responseStr = requestWithBasic(account,
										      password,
										      URL_POST_PROTECTED_MEMO,
										      REQUEST_METHOD_POST,
										      postData);
		BooklogResult result = (BooklogResult) converter.convert(responseStr,
				ConvertMode.POST_PROTECTED_MEMO);

		return result;
	}	

	public BooklogResult postQuotation(
			String account, 
			String password, 
			String asin,
			String quotation,
			int page) 
			throws AuthenticationException, ConnectException, ConvertException,
			ResponseException,
			BooklogException, BooklogMaintenanceException {

		if (asin == null || asin.length() == 0) {
			throw new IllegalArgumentException("asin must be specified.");
		}

		// A quotation, unlike a review, is required to be non-empty.
		if (quotation == null || quotation.length() == 0) {
			throw new IllegalArgumentException("quotation must be specified.");
		}

		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("asin", asin));
		postData.add(new BasicNameValuePair("description", quotation));
		
		// The page number is sent only when positive.
		if (0 < page) {
			postData.add(new BasicNameValuePair("page", String.valueOf(page)));
		}
		
		String responseStr = requestWithBasic(account,
											  password,
										      URL_POST_QUOTATION,
										      REQUEST_METHOD_POST,
										      postData);
		BooklogResult result = (BooklogResult)converter.convert(responseStr, ConvertMode.POST_QUOTATION);
		
		return result;
	}
	
	/**
	 * Public entry point that delegates unchanged to updateShelf.
	 */
	public BooklogResult settingShelf(String account,
			String password, 
			String secret) 
			throws AuthenticationException, ConnectException, ConvertException,
					   ResponseException, BooklogException, BooklogMaintenanceException {
		
		return updateShelf(account, password, secret);
	}			

	private BooklogResult updateShelf(String accountName, String password, 
			String secret)
	throws AuthenticationException, ConvertException, ConnectException, 
		       ResponseException, BooklogException, BooklogMaintenanceException {

		// secret must be non-null; when it is longer than one character the list stays empty and
		// requestJSONBase sends a POST with no body.
		List<NameValuePair> postData = new ArrayList<NameValuePair>(1);
		
		if (secret.length() <= 1){
			postData.add(new BasicNameValuePair("secret", String.valueOf(secret)));
		}
		
		String url = URL_SHELF_SETTING_SECRET;
		String responseStr = requestWithBasic(accountName,
											  password,
										      url,
										      REQUEST_METHOD_POST,
										      postData);
		BooklogResult result = (BooklogResult)converter.convert(responseStr, ConvertMode.SETTING_SHELF);
		
		return result;
	}
	
	/**
	 * Shorthand for an unauthenticated GET with no body.
	 */
	private String request(String requestUrl)				
			throws ConnectException, 
				   ResponseException, BooklogException, AuthenticationException, BooklogMaintenanceException {

		return request(requestUrl, REQUEST_METHOD_GET, null);
	}
	
	/**
	 * Both switch branches call requestJSON, so the format never changes the transport.
	 */
	private String request(String requestUrl, String requestMethod, List<NameValuePair> postData) 				
			throws ConnectException, 
				   ResponseException, BooklogException, AuthenticationException, BooklogMaintenanceException {

		String result = null;

		switch (apiFormat) {
		case JSON:
			result = requestJSON(requestUrl, requestMethod, postData);
			break;

		default:
			result = requestJSON(requestUrl, requestMethod, postData);
			break;
		}

		return result;
	}
	
	/**
	 * Throws IllegalArgumentException before any network I/O when either credential is null or
	 * empty, so requestJSONWithBasic receives non-empty values from here.
	 */
	private String requestWithBasic(String accountName,
											String password, 
											String requestUrl,
											String requestMethod, 
											List<NameValuePair> postData) 
											throws AuthenticationException,
											       ConnectException, ResponseException, BooklogException,
											       BooklogMaintenanceException {

		String result = null;
		
		if (accountName == null || accountName.length() == 0) {
			throw new IllegalArgumentException("account must be specified.");
		}		
		
		if (password == null || password.length() == 0) {
			throw new IllegalArgumentException("password must be specified.");
		}
		
		switch (apiFormat) {
		case JSON:
			result = requestJSONWithBasic(accountName, password, requestUrl, requestMethod, postData);
			break;
		default:
			result = requestJSONWithBasic(accountName, password, requestUrl, requestMethod, postData);
			break;
		}
		
		return result;
	}		
	
	/**
	 * Passes empty credentials, so requestJSONBase adds no Authorization header.
	 */
	protected String requestJSONBase(String requestUrl, String requestMethod, 
			List<NameValuePair> postData, HttpClient client)
			throws ConnectException, AuthenticationException, 
			ResponseException, BooklogMaintenanceException {
		
		return requestJSONBase("", "", requestUrl, requestMethod, postData, client);
	}

	/**
	 * Executes one request on the given client and returns the body text; a transport failure
	 * becomes ConnectException, and a 401, 404, 500 or 503 status becomes a typed exception.
	 */
	protected String requestJSONBase(String account, String password,  
									 String requestUrl,
									 String requestMethod, 
									 List<NameValuePair> postData,
									 HttpClient client)
        			throws ConnectException, AuthenticationException, 
        				   ResponseException, BooklogMaintenanceException {

		String result = null;
		HttpResponse res;

		//---------------------
		// request by method
		//---------------------
		if (REQUEST_METHOD_POST.equals(requestMethod)) {
			
			try {
			
				HttpPost post = new HttpPost(requestUrl);
				
				if ( (account  != null) && (0 < account.length()) &&
					 (password != null) && (0 < password.length()) ) {
			
					// The header value is "Basic " plus base64 of "account:password", e.g. "u:p"
					// gives "Basic dTpw"; NO_WRAP keeps it on one line, and getBytes uses the
					// platform default charset.
					String authString = "Basic "
							+ Base64.encodeToString(String.format("%s:%s", 
									account, password).getBytes(),
									Base64.NO_WRAP);
					
					// Setting the header directly sends the credentials on the first request
					// instead of waiting for a 401 challenge.
					post.setHeader(new BasicHeader("Authorization", authString));
				}
				
				// Only a non-empty list becomes a UTF-8 form entity; otherwise the POST has no
				// body.
				if ((postData != null) && (0 < postData.size())) {
					post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
				}
				
				res = client.execute(post);
			}
			catch (UnsupportedEncodingException e) {
				throw new ConnectException(e);
			}
			catch (ClientProtocolException e) {
				throw new ConnectException(e);
			}
			catch (IOException e) {
				throw new ConnectException(e);
			}
		}
		else {
			
			 // A GET has no entity, so only protocol and I/O failures can occur.
			 HttpGet get = new HttpGet(requestUrl);
		
			try {
				
				//-------------------------------
				// set authentication header
				//-------------------------------
				if ( (account  != null) && (0 < account.length()) &&
						(password != null) && (0 < password.length()) ) {
				
					String authString = "Basic "
						+ Base64.encodeToString(String.format("%s:%s", 
								account, password).getBytes(),
								Base64.NO_WRAP);
				
					get.setHeader(new BasicHeader("Authorization", authString));
				}
				
				res = client.execute(get);
			}
			catch (ClientProtocolException e) {
				throw new ConnectException(e);
			}
			catch (IOException e) {
				throw new ConnectException(e);
			}
		}
	
		//-------------------
		// check response
		//-------------------
		int responseCode = res.getStatusLine().getStatusCode();
		
		// Label order in a Java switch does not matter: 401, 404, 500 and 503 throw, and every
		// other status, including 2xx, 400 or 403, falls to default and returns the body for the
		// converter.
		switch (responseCode) {

		default:						
				
			try {
	
				HttpEntity entity = res.getEntity();
				// Reads the whole body into a String; a parse or read failure becomes
				// ResponseException.
				result = EntityUtils.toString(entity);
	
			}
			catch (ParseException e) {
				throw new ResponseException(e);
			}
			catch (IOException e) {
				throw new ResponseException(e);
			}
			
			break;
			
		case HttpStatus.SC_UNAUTHORIZED:
			throw new AuthenticationException(res.getStatusLine().getReasonPhrase());
			
		// 404 and 500 share one ResponseException that carries the status code and reason phrase.
		case HttpStatus.SC_NOT_FOUND:					// FALL THROUGH
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			throw new ResponseException(responseCode, res.getStatusLine().getReasonPhrase());
			
		// A 503 is reported as maintenance, separate from other server errors.
		case HttpStatus.SC_SERVICE_UNAVAILABLE:
			throw new BooklogMaintenanceException(responseCode, res.getStatusLine().getReasonPhrase());
			
		}
		
		return result;
		
	}
		
	/**
	 * Gives each unauthenticated call its own new DefaultHttpClient.
	 */
	protected String requestJSON(String requestUrl, String requestMethod, 
			List<NameValuePair> postData)
			throws ConnectException, 
			AuthenticationException, ResponseException, BooklogMaintenanceException {

		return requestJSONBase(requestUrl, 
			     	           requestMethod,
			     		       postData, 
			     		       new DefaultHttpClient());
	}
	
	protected String requestJSONWithBasic(String account,
			String password, 
			String requestUrl,
			String requestMethod, 
			List<NameValuePair> postData) 
			throws AuthenticationException,
			ConnectException, ResponseException, 
			BooklogException, BooklogMaintenanceException {
		
		// A new client per call keeps the credentials set below from reaching later requests.
		AbstractHttpClient client = new DefaultHttpClient();
		// The URL is parsed only to take the host for the AuthScope.
		Uri uri = Uri.parse(requestUrl);
		String result = null;
		
		if ((account != null) && (password != null) 
				&& 0 < account.length() && 0 < password.length()) {
			
			client.getCredentialsProvider()
			      .setCredentials(new AuthScope(uri.getHost(), 443),
					              new UsernamePasswordCredentials(account, password));
			
			// Credentials reach the server twice: through the provider scoped to host and port,
			// and through the explicit header that requestJSONBase adds.
			result = requestJSONBase(account, 
					               password, 
					               requestUrl,
					               requestMethod, 
					               postData, 
					               client);
		}
		else {
			// Without both credentials, the request goes out with no Authorization header on a
			// client that has no credentials set.
			result = requestJSONBase(requestUrl,
					               requestMethod, 
					               postData,
					               client);	
		}

		return result;
	}	
}
