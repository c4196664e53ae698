/*
 * Turns the API's JSON response text into bean objects, with the ConvertMode choosing which shape
 * to build. convert parses the text once and hands the resulting JSONObject to one converter per
 * mode. Those converters reuse shared builders for results, books, pagers, users, shelves, reviews
 * and quotations. The builders read optional fields through lenient getters that fall back to
 * null, 0 or a given default, while required sections are read with getJSONObject directly, so a
 * missing section fails. Every failure inside convert reaches the caller as ConvertException, and
 * each call builds fresh objects with no state shared between calls.
 */
package jp.co.alvelor.booklog.api.convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.alvelor.booklog.api.BooklogException;
import jp.co.alvelor.booklog.api.ProductGroup;
import jp.co.alvelor.booklog.api.bean.Aggregate;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Bookshelf;
import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.api.bean.Pager;
import jp.co.alvelor.booklog.api.bean.Profile;
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.api.bean.Quotation;
import jp.co.alvelor.booklog.api.bean.Review;
import jp.co.alvelor.booklog.api.bean.ReviewPager;
import jp.co.alvelor.booklog.api.bean.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * public class JSONConverter implements {@link ApiConverter}
 */
public class JSONConverter implements ApiConverter {

	/**
	 * The result code counted as success. Comparisons are written as RESULT_OK.equals(code), so a
	 * null code counts as failure and no payload is attached.
	 */
	private static final String RESULT_OK = "0";
	/**
	 * Flag string meaning true. "isAdult" and "having" are true only when exactly "1", so "true",
	 * "0" or a missing key all give false.
	 */
	private static final String FLG_ON = "1";

	/**
	 * Pattern for ten-character release dates such as "2012-03-15"; seven-character dates use a
	 * pattern built inline in convertToBook.
	 */
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	@Override
	public Object convert(String json, ConvertMode mode)
		throws ConvertException, BooklogException {
		try {
			Object retObj = null;
			// The text is parsed once here; malformed JSON throws JSONException, which the catch
			// below wraps in ConvertException.
			JSONObject jsonObj = new JSONObject(json);
			switch (mode) {
				// 新規登録
				case SIGNUP:
					retObj = convertSignup(jsonObj);
					break;
	
				// 認証
				case AUTH:
					retObj = convertAuth(jsonObj);
					break;
	
				// 検索
				case SEARCH:
					retObj = convertSearch(jsonObj);
					break;
	
				// アーカイブ
				case ARCHIVES:
					retObj = convertArchives(jsonObj);
					break;
	
				// 保護メモ
				case PROTECTED_MEMO:
					// A missing or non-object "memo" is swallowed here, so this mode returns null
					// instead of throwing as the other modes do for required sections.
					try {
						JSONObject protectedMemoObj = jsonObj.getJSONObject("memo");
						retObj = convertToProtectedMemo(protectedMemoObj);
					} catch (JSONException e) {
						
					}
					break;
	
				// ユーザ
				case USERS:
					retObj = convertUsers(jsonObj);
					break;
	
				// プロフィール
				case PROFILE:
					retObj = convertProfile(jsonObj);
					break;
	
				// カテゴリ
				case CATEGORIES:
					retObj = convertCategories(jsonObj);
					break;
	
				// レビュー
				case REVIEWS:
					retObj = convertReviews(jsonObj);
					break;
	
				// ランキング
				case RANKING:
					retObj = convertRanking(jsonObj);
					break;
	
				// リリース
				case RELEASE:
					retObj = convertRelease(jsonObj);
					break;
	
				// 投稿/編集
				case POST:
				// POST and EDIT responses have the same shape, a result plus an optional "book",
				// so they share one converter.
				case EDIT:
					retObj = convertUpdate(jsonObj);
					break;
	
				// 書籍削除
				case DELETE:
					retObj = convertDelete(jsonObj);
					break;
	
				// レビュー投稿
				case POST_REVIEW:
					retObj = convertPostReview(jsonObj);
					break;
	
				// 保護メモ投稿
				case POST_PROTECTED_MEMO:
					retObj = convertPostProtectedMemo(jsonObj);
					break;
	
				// 格言投稿
				case POST_QUOTATION:
					retObj = convertPostQuotation(jsonObj);
					break;
	
				// 本棚設定
				case SETTING_SHELF:
					retObj = convertSettingBookshelf(jsonObj);
					break;
				default:
					// This is thrown inside the try, so the catch (Exception) below wraps it;
					// callers receive ConvertException, not IllegalArgumentException.
					throw new IllegalArgumentException("illegal mode: " + mode);
			}
			return retObj;
		} catch (JSONException e) {
			throw new ConvertException(e);
		} catch (Exception e) {
			// Catches unchecked exceptions as well, such as the NumberFormatException
			// convertToShelf raises for a missing "public", so every failure in the try reaches
			// callers as ConvertException.
			throw new ConvertException(e);
		}
	}

	/**
	 * 新規登録応答変換
	 * 
	 * @param jsonObj
	 * @return
	 */
	private BooklogResult convertSignup(JSONObject jsonObj)
		throws JSONException {
		// Read the same way as an auth response: the user is attached under "user" only when the
		// code is "0" and "user" is an object, otherwise the result carries just the code and
		// message.
		BooklogResult result = convertToResult(jsonObj);
		if (RESULT_OK.equals(result.getCode())) {
			// 認証ユーザ
			JSONObject userObj = getJSONObject("user", jsonObj);
			if (userObj != null) {
				result.putResultObject("user", convertToUser(userObj));
			}
		}

		return result;
	}

	/**
	 * プロフィール応答変換
	 * 
	 * @param jsonObj
	 * @return {@link User}
	 */
	private User convertProfile(JSONObject jsonObj)
		throws JSONException {
		
		// プロフィールユーザ
		JSONObject userObj = jsonObj.getJSONObject("user");
		// Both "user" and "profile" are required; a missing one throws JSONException and the whole
		// conversion fails.
		User user = convertToUser(userObj);

		// プロフィール
		JSONObject profileObj = jsonObj.getJSONObject("profile");
		Profile profile = convertToProfile(profileObj);
		user.setProfile(profile);
		
		return user;
	}

	/**
	 * プロフィールJSON変換
	 * 
	 * @param profileObj
	 * @return {@link Profile}
	 */
	private Profile convertToProfile(JSONObject profileObj) {
		// Every field is optional: missing strings become null, and gender and pref become 0
		// through getInt; birth stays a raw string.
		Profile profile = new Profile();
		profile.setDescription(getString("description", profileObj));
		profile.setSiteUrl(getString("site_url", profileObj));
		profile.setGender(getInt("gender", profileObj));
		profile.setBirthString(getString("birth", profileObj));
		profile.setStatus(getString("status", profileObj));
		profile.setJob(getString("job", profileObj));
		profile.setPref(getInt("pref", profileObj));
		profile.setHometown(getString("hometown", profileObj));
		return profile;
	}

	/**
	 * ランキング応答変換
	 * 
	 * @param jsonObj
	 * @return {@link BookPager}
	 */
	private BookPager convertRanking(JSONObject jsonObj)
		throws JSONException {

		// ページャー
		JSONObject pagerObj = jsonObj.getJSONObject("pager");
		// Ranking, release and search responses share one shape: "pager" is required and "books"
		// is optional, and a missing books array passes a null list to addBookAll.
		BookPager bookPager = convertToBookPager(pagerObj);

		JSONArray bookArray = getJSONArray("books", jsonObj);
		List<Book> bookList = convertToBookList(bookArray);
		bookPager.addBookAll(bookList);

		return bookPager;
	}

	/**
	 * リリースJSON応答変換
	 * 
	 * @param jsonObj
	 * @return {@link BookPager}
	 */
	private BookPager convertRelease(JSONObject jsonObj)
		throws JSONException {

		// ページャー
		JSONObject pagerObj = jsonObj.getJSONObject("pager");
		// Same steps as convertRanking; a missing "pager" throws, a missing "books" does not.
		BookPager bookPager = convertToBookPager(pagerObj);

		JSONArray bookArray = getJSONArray("books", jsonObj);
		List<Book> bookList = convertToBookList(bookArray);
		bookPager.addBookAll(bookList);

		return bookPager;
	}

	/**
	 * レビュー応答変換
	 * 
	 * @param jsonObj {@link JSONObject}
	 * @return {@link ReviewPager}
	 * @throws JSONException
	 */
	private ReviewPager convertReviews(JSONObject jsonObj)
		throws JSONException {

		// ページャー
		JSONObject pagerObj = jsonObj.getJSONObject("pager");
		// "pager" and "item" are required and throw JSONException when absent; "aggregate" and
		// "reviews" are optional.
		ReviewPager reviewPager = convertToReviewPager(pagerObj);
		
		// ITEM
		JSONObject itemObj = jsonObj.getJSONObject("item");
		// 商品
		Book book = convertToBook(itemObj);

		// 集計
		JSONObject aggregateObj = getJSONObject("aggregate", jsonObj);
		Aggregate aggregate = null;
		if (aggregateObj != null) {
			aggregate = convertToAggregate(aggregateObj);
		} else {
			// An empty Aggregate stands in when "aggregate" is absent, so the book always receives
			// a non-null aggregate.
			aggregate = new Aggregate();
		}

		// レビュー
		JSONArray reviewArray = getJSONArray("reviews", jsonObj);
		List<Review> reviewList = convertToReviewList(reviewArray);
		
		// This replaces any aggregate convertToBook built from the item's own nested "aggregate",
		// so the top-level counts, including rank1 to rank5, win.
		book.setAggregate(aggregate);

		reviewPager.addReviewAll(reviewList);
		reviewPager.setBook(book);
		
		return reviewPager;
	}

	/**
	 * レビューJSON配列変換
	 * 
	 * @param reviewArray
	 * @return
	 * @throws JSONException
	 */
	private List<Review> convertToReviewList(JSONArray reviewArray)
		throws JSONException {
		// Returns null both for a missing array and for an empty one, e.g. "reviews": [] gives
		// null, whereas convertToCategoryList and convertToBookList return an empty list for [].
		List<Review> reviewList = null;
		if (reviewArray != null) {
			int reviewCount = reviewArray.length();
			if (reviewCount > 0) {
				reviewList = new ArrayList<Review>(reviewCount);
				for (int i = 0; i < reviewCount; i++) {
					// getJSONObject(i) throws when an element is not an object, which fails the
					// whole conversion instead of skipping that element.
					JSONObject reviewObj = reviewArray.getJSONObject(i);
					reviewList.add(convertToReview(reviewObj));
				}
			}
		}
		return reviewList;
	}

	/**
	 * カテゴリ応答変換
	 * 
	 * @param jsonObj {@link JSONObject}
	 * @return {@link List<Category>}
	 * @throws JSONException
	 */
	private List<Category> convertCategories(JSONObject jsonObj)
		throws JSONException {
		// A missing "categories" array yields null rather than an empty list.
		JSONArray categoryArray = getJSONArray("categories", jsonObj);
		return convertToCategoryList(categoryArray);
	}

	/**
	 * ユーザ応答変換
	 * 
	 * @param jsonObj {@link JSONObject}
	 * @return {@link User}
	 * @throws JSONException
	 */
	private User convertUsers(JSONObject jsonObj)
		throws JSONException {
		// "user", "shelf" and "pager" are required; "categories" and "books" are optional.
		JSONObject userObj = jsonObj.getJSONObject("user");
		User user = convertToUser(userObj);

		// カテゴリ
		JSONArray categoryArray = getJSONArray("categories", jsonObj);
		List<Category> categoryList = convertToCategoryList(categoryArray);
		user.addCategoryList(categoryList);

		// 本棚
		JSONObject shelfObj = jsonObj.getJSONObject("shelf");
		Bookshelf shelf = convertToShelf(shelfObj);

		// ページャー
		JSONObject pagerObj = jsonObj.getJSONObject("pager");
		BookPager bookPager = convertToBookPager(pagerObj);

		JSONArray bookArray = getJSONArray("books", jsonObj);
		List<Book> bookList = convertToBookList(bookArray);
		bookPager.addBookAll(bookList);
		
		// The result nests as User, then Bookshelf, then BookPager, then the Book list.
		shelf.addBookPager(bookPager);
		user.setShelf(shelf);

		return user;
	}

	/**
	 * カテゴリ配列変換
	 * 
	 * @param categoryArray
	 * @return
	 * @throws JSONException
	 */
	private List<Category> convertToCategoryList(JSONArray categoryArray)
		throws JSONException {
		List<Category> categoryList = null;
		if (categoryArray != null) {
			// A missing array gives null and an empty array gives an empty list; a non-object
			// element throws.
			categoryList = new ArrayList<Category>(categoryArray.length());
			for (int i = 0; i < categoryArray.length(); i++) {
				JSONObject categoryObj = categoryArray.getJSONObject(i);
				categoryList.add(convertToCategory(categoryObj));
			}
		}
		return categoryList;
	}

	/**
	 * カテゴリJSON変換
	 * 
	 * @param categoryObj
	 * @return {@link Category}
	 */
	private Category convertToCategory(JSONObject categoryObj) {
		Category category = new Category();
		category.setId(getString("category_id", categoryObj));
		category.setName(getString("name", categoryObj));
		category.setCount(getInt("count", categoryObj));
		return category;
	}

	/**
	 * アーカイブ応答変換
	 * 
	 * @param jsonObj
	 * @return
	 */
	private Archives convertArchives(JSONObject jsonObj)
		throws JSONException {
		// "shelf", "user", "item" and "book" are required; "aggregate", "review" and "quotes" are
		// optional.
		Archives archives = new Archives();

		// 本棚
		JSONObject shelfObj = jsonObj.getJSONObject("shelf");
		Bookshelf shelf = convertToShelf(shelfObj);
		archives.setShelf(shelf);

		// アーカイブユーザ
		JSONObject userObj = jsonObj.getJSONObject("user");
		User user = convertToUser(userObj);
		// The same Bookshelf instance is referenced from both the archives and the user, so a
		// change through one is seen through the other.
		archives.setUser(user);
		// ユーザに本棚セット
		user.setShelf(shelf);

		JSONObject itemObj = jsonObj.getJSONObject("item");
		Book item = convertToBook(itemObj);

		// The item is built first and the "book" registration record is applied over it, so the
		// registration's id, category, status, rank, create_on and public replace the item's
		// values.
		JSONObject registInfoObj = jsonObj.getJSONObject("book");
		// 本棚登録情報
		item = addRegisterInfoToBook(registInfoObj, item);

		// 集計
		JSONObject aggregateObj = getJSONObject("aggregate", jsonObj);
		Aggregate aggregate = null;
		if (aggregateObj != null) {
			aggregate = convertToAggregate(aggregateObj);
		} else {
			aggregate = new Aggregate();
		}
		item.setAggregate(aggregate);
		archives.setBook(item);

		// レビュー
		JSONObject reviewObj = getJSONObject("review", jsonObj);
		if (reviewObj != null) {
			Review review = convertToReview(reviewObj);
			archives.setReview(review);
		}

		// 格言
		JSONArray quotationArray = getJSONArray("quotes", jsonObj);
		// Quotes here carry only id, page and description; convertToQuotation also reads asin and
		// create_on.
		if (quotationArray != null && quotationArray.length() > 0) {
			for (int i = 0; i < quotationArray.length(); i++) {
				JSONObject quotationObj = quotationArray.getJSONObject(i);
				Quotation quotation = new Quotation();
				quotation.setQuoteId(getString("quote_id", quotationObj));
				// A missing page becomes 0 here, while convertToQuotation uses -1 for the same key.
				quotation.setPage(getInt("page", quotationObj));
				quotation.setDescription(getString("description", quotationObj));
				archives.addQuotation(quotation);
			}
		}

		return archives;
	}

	/**
	 * 本棚登録情報追加
	 * 
	 * @param registInfoObj
	 * @param book
	 * @return {@link Book}
	 */
	private Book addRegisterInfoToBook(JSONObject registInfoObj, Book book) {

		// Mutates and returns the same Book. Every setter runs unconditionally, so a key absent
		// from the registration object overwrites the earlier value with null or 0.
		book.setId(getString("book_id", registInfoObj));
		book.setCategoryId(getString("category_id", registInfoObj));
		book.setCategoryName(getString("category_name", registInfoObj));
		book.setStatus(getInt("status", registInfoObj));
		book.setRank(getInt("rank", registInfoObj));
		book.setCreateOnString(getString("create_on", registInfoObj));
		book.setPublic(getInt("public", registInfoObj));

		return book;
	}

	/**
	 * 集計JSON変換
	 * 
	 * @param aggregateObj
	 * @return {@link Aggregate}
	 */
	private Aggregate convertToAggregate(JSONObject aggregateObj) {
		// Counts go through getInt, defaulting to 0, and rating through getFloat, e.g. "3.75"
		// gives 3.75f and "" gives 0f.
		Aggregate aggregate = new Aggregate();
		aggregate.setUsers(getInt("users", aggregateObj));
		aggregate.setRating(getFloat("rating", aggregateObj));
		aggregate.setRank5(getInt("rank5", aggregateObj));
		aggregate.setRank4(getInt("rank4", aggregateObj));
		aggregate.setRank3(getInt("rank3", aggregateObj));
		aggregate.setRank2(getInt("rank2", aggregateObj));
		aggregate.setRank1(getInt("rank1", aggregateObj));
		return aggregate;
	}

	/**
	 * 本棚JSON変換
	 * 
	 * @param shelfObj
	 * @return {@link Bookshelf}
	 */
	private Bookshelf convertToShelf(JSONObject shelfObj) {
		Bookshelf shelf = new Bookshelf();
		shelf.setId(getString("shelf_id", shelfObj));
		shelf.setTitle(getString("title", shelfObj));
		shelf.setDescription(getString("description", shelfObj));
		// Unlike the other fields, "public" must be present and numeric: "1" gives 1, but a
		// missing key makes parseInt(null) throw NumberFormatException, which convert wraps in
		// ConvertException.
		shelf.setPublic(Integer.parseInt(getString("public", shelfObj)));
		return shelf;
	}

	/**
	 * 認証応答変換
	 * 
	 * @param {@link JSONObject} jsonObj
	 * @return {@link BooklogResult}
	 */
	private BooklogResult convertAuth(JSONObject jsonObj)
		throws JSONException {
		BooklogResult result = convertToResult(jsonObj);
		if (RESULT_OK.equals(result.getCode())) {
			// 認証ユーザ
			JSONObject userObj = getJSONObject("user", jsonObj);
			if (userObj != null) {
				result.putResultObject("user", convertToUser(userObj));
			}
		}

		return result;
	}

	/**
	 * ユーザJSON変換
	 * 
	 * @param userObj
	 * @return
	 */
	private User convertToUser(JSONObject userObj) {
		// All fields are optional; plan_id becomes 0 when missing or non-numeric.
		User user = new User();
		user.setId(getString("user_id", userObj));
		user.setAccount(getString("account", userObj));
		user.setNickname(getString("nickname", userObj));
		user.setImageUrl(getString("image_url", userObj));
		user.setEmail(getString("email", userObj));
		user.setPlanId(getInt("plan_id", userObj));
		return user;
	}

	/**
	 * レビュー投稿応答変換
	 * 
	 * @param jsonObj {@link JSONObject}
	 * @return {@link BooklogResult}
	 */
	private BooklogResult convertPostReview(JSONObject jsonObj)
		throws JSONException {
		// Like the other post converters, the payload goes under the same key name as in the JSON,
		// and only when the code is "0".
		BooklogResult result = convertToResult(jsonObj);
		if (RESULT_OK.equals(result.getCode())) {
			// レビュー
			JSONObject reviewObj = getJSONObject("review", jsonObj);
			if (reviewObj != null) {
				result.putResultObject("review", convertToReview(reviewObj));
			}
		}

		return result;
	}

	/**
	 * 保護メモ投稿変換
	 * 
	 * @param jsonObj {@link JSONObject}
	 * @return {@link BooklogResult}
	 */
	private BooklogResult convertPostProtectedMemo(JSONObject jsonObj)
		throws JSONException {
		BooklogResult result = convertToResult(jsonObj);
		if (RESULT_OK.equals(result.getCode())) {
			// 保護メモ
			JSONObject protectedMemoObj = getJSONObject("memo", jsonObj);
			if (protectedMemoObj != null) {
				result.putResultObject("memo", convertToProtectedMemo(protectedMemoObj));
			}
		}

		return result;
	}

	/**
	 * 格言投稿応答変換
	 * 
	 * @param jsonObj {@link JSONObject}
	 * @return {@link BooklogResult}
	 */
	private BooklogResult convertPostQuotation(JSONObject jsonObj)
		throws JSONException {
		BooklogResult result = convertToResult(jsonObj);
		if (RESULT_OK.equals(result.getCode())) {
			// 格言
			JSONObject quotationObj = getJSONObject("quote", jsonObj);
			if (quotationObj != null) {
				result.putResultObject("quote", convertToQuotation(quotationObj));
			}
		}

		return result;
	}

	/**
	 * 削除応答変換
	 * 
	 * @param jsonObj {@link JSONObject}
	 * @return {@link BooklogResult}
	 */
	private BooklogResult convertDelete(JSONObject jsonObj)
		throws JSONException {
		// Delete responses carry only the result status, so no payload is attached.
		return convertToResult(jsonObj);
	}

	/**
	 * Book:更新(ブックログAPI フォーマットJSON) → マッピング<br/>
	 * 
	 * @param jsonObj
	 * @return {@link BooklogResult}
	 */
	private BooklogResult convertUpdate(JSONObject jsonObj)
		throws JSONException {
		BooklogResult result = convertToResult(jsonObj);
		if (RESULT_OK.equals(result.getCode())) {
			// 投稿/更新した書籍情報
			JSONObject bookObj = getJSONObject("book", jsonObj);
			if (bookObj != null) {
				result.putResultObject("book", convertToBook(bookObj));
			}
		}

		return result;
	}

	/**
	 * Book:検索(ブックログAPI フォーマットJSON) → マッピング<br/>
	 * 
	 * @param jsonObj
	 * @return {@link BookPager}
	 * @throws JSONException
	 */
	private BookPager convertSearch(JSONObject jsonObj)
		throws JSONException {
		// A missing "pager" throws JSONException; a missing "books" leaves a null list.
		JSONObject pagerObj = jsonObj.getJSONObject("pager");
		BookPager bookPager = convertToBookPager(pagerObj);

		JSONArray bookArray = getJSONArray("books", jsonObj);
		List<Book> bookList = convertToBookList(bookArray);
		bookPager.addBookAll(bookList);

		return bookPager;
	}

	/**
	 * 書籍リスト変換
	 * 
	 * @param bookArray
	 * @return {@link List}<{@link Book}>
	 */
	private List<Book> convertToBookList(JSONArray bookArray)
		throws JSONException {
		List<Book> bookList = null;
		if (bookArray != null) {
			// A missing array gives null and an empty array gives an empty list; a non-object
			// element throws.
			bookList = new ArrayList<Book>(bookArray.length());
			for (int i = 0; i < bookArray.length(); i++) {
				JSONObject bookObj = bookArray.getJSONObject(i);
				bookList.add(convertToBook(bookObj));
			}
		}

		return bookList;
	}

	/**
	 * レビューJSON変換
	 * 
	 * @param reviewObj
	 * @return {@link Review}
	 */
	private Review convertToReview(JSONObject reviewObj) {
		Review review = new Review();
		// Reviewer details come from the review object's own "account", "nickname" and "image_url"
		// keys.
		review.setBookId(getString("book_id", reviewObj));
		review.setAsin(getString("asin", reviewObj));
		review.setReviewerAccount(getString("account", reviewObj));
		review.setReviewerNickname(getString("nickname", reviewObj));
		review.setReviewerImageUrl(getString("image_url", reviewObj));
		review.setRank(getInt("rank", reviewObj));
		review.setDescription(getString("description", reviewObj));
		review.setCreateOnString(getString("create_on", reviewObj));

		return review;
	}

	/**
	 * 保護メモJSON変換
	 * 
	 * @param protectedMemoObj
	 * @return {@link ProtectedMemo}
	 */
	private ProtectedMemo convertToProtectedMemo(JSONObject protectedMemoObj) {
		ProtectedMemo protectedMemo = new ProtectedMemo();
		protectedMemo.setBookId(getString("book_id", protectedMemoObj));
		protectedMemo.setDescription(getString("description", protectedMemoObj));
		protectedMemo.setCreateOnString(getString("create_on", protectedMemoObj));

		return protectedMemo;
	}

	/**
	 * 格言JSON変換
	 * 
	 * @param quotationObj
	 * @return {@link Quotation}
	 */
	private Quotation convertToQuotation(JSONObject quotationObj) {
		Quotation quotation = new Quotation();
		quotation.setQuoteId(getString("quote_id", quotationObj));
		quotation.setAsin(getString("asin", quotationObj));
		quotation.setDescription(getString("description", quotationObj));
		// Defaults to -1 instead of getInt's usual 0: "12" gives 12, while a missing, empty or
		// non-numeric page such as "p.12" gives -1.
		quotation.setPage(getInt("page", quotationObj, -1));
		quotation.setCreateOnString(getString("create_on", quotationObj));

		return quotation;
	}

	/**
	 * ページャーJSON変換
	 * 
	 * @param pagerObj
	 * @return {@link BookPager}
	 */
	private BookPager convertToBookPager(JSONObject pagerObj) {
		BookPager bookPager = new BookPager();
		// The pager fields are filled by the shared convertToPager, so book and review pagers read
		// identical keys.
		convertToPager(bookPager, pagerObj);
		return bookPager;
	}

	/**
	 * ページャーJSON変換
	 * 
	 * @param pagerObj
	 * @return {@link ReviewPager}
	 */
	private ReviewPager convertToReviewPager(JSONObject pagerObj) {
		ReviewPager reviewPager = new ReviewPager();
		convertToPager(reviewPager, pagerObj);
		return reviewPager;
	}


	/**
	 * ページャー変換
	 * 
	 * @param pager {@link Pager} (any implementations)
	 * @param pagerObj {@link JSONObject}
	 */
	private void convertToPager(Pager pager, JSONObject pagerObj) {
		// All ten keys are optional, and numeric ones fall back to 0, e.g. a response without
		// "prevpage" yields prevPage 0.
		pager.setBaseUrl(getString("base_url", pagerObj));
		pager.setQuery(getString("query", pagerObj));
		pager.setTotal(getInt("total", pagerObj));
		pager.setStart(getInt("start", pagerObj));
		pager.setEnd(getInt("end", pagerObj));
		pager.setPerPage(getInt("perpage", pagerObj));
		pager.setPage(getInt("page", pagerObj));
		pager.setMaxPage(getInt("maxpage", pagerObj));
		pager.setPrevPage(getInt("prevpage", pagerObj));
		pager.setNextPage(getInt("nextpage", pagerObj));
	}
	/**
	 * Book:検索(ブックログAPI フォーマットJSON)→ マッピング<br/>
	 * 
	 * @param bookObj
	 * @return {@link Book}
	 */
	private Book convertToBook(JSONObject bookObj) {
		return convertToBook(bookObj, new Book());
	}

	/**
	 * Book:検索(ブックログAPI フォーマットJSON) → マッピング<br/>
	 * 
	 * @param bookObj
	 * @return 指定したBook対象にマッピングを行う
	 */
	private Book convertToBook(JSONObject bookObj, Book book) {
		// Reused for each person role below to decide whether the plain-string fallback runs.
		boolean isSet = false;

		book.setId(getString("book_id", bookObj));
		book.setCategoryId(getString("category_id", bookObj));
		try {
			book.setGenreId(getString("genre_id", bookObj));
		} catch (Exception e) {

		}
		book.setCategoryName(getString("category_name", bookObj));
		// status, rank and public become 0 when missing or non-numeric.
		book.setStatus(getInt("status", bookObj));
		book.setRank(getInt("rank", bookObj));
		book.setCreateOnString(getString("create_on", bookObj));
		book.setPublic(getInt("public", bookObj));
		book.setAsin(getString("asin", bookObj));
		book.setISBN(getString("isbn", bookObj));
		book.setUrl(getString("url", bookObj));
		try {
			book.setRakutenUrl(getString("rakuten_url", bookObj));
		} catch (Exception e) {
			book.setRakutenUrl(getString("url", bookObj));
		}
		try {
			book.setAmazonUrl(getString("amazon_url", bookObj));
		} catch (Exception e) {

		}
		book.setTitle(getString("title", bookObj));

		// For each role, a JSON array adds one entry per element, e.g. "author": ["A", "B"] adds
		// two; an absent key or a plain string such as "A, B" falls back to storing the whole
		// value as one string.
		isSet = setAuthor(bookObj, "author", book);
		if (!isSet) {
			book.setAuthorString(getString("author", bookObj));
		}

		isSet = setAuthor(bookObj, "artist", book);
		if (!isSet) {
			book.setArtistString(getString("artist", bookObj));
		}

		isSet = setAuthor(bookObj, "actor", book);
		if (!isSet) {
			book.setActorString(getString("actor", bookObj));
		}

		isSet = setAuthor(bookObj, "director", book);
		if (!isSet) {
			book.setDirectorString(getString("director", bookObj));
		}

		isSet = setAuthor(bookObj, "creator", book);
		if (!isSet) {
			book.setCreaterString(getString("creator", bookObj));
		}

		// Upgrades the thumbnail size token, e.g. "…?_ex=64x64" becomes "…?_ex=200x200";
		// String.replace changes every occurrence, and URLs without the token pass through
		// unchanged.
		String imageUrl = getString("image", bookObj);
		if (imageUrl != null && imageUrl.indexOf("_ex=64x64") != -1) {
			imageUrl = imageUrl.replace("_ex=64x64", "_ex=200x200");
		}
		book.setImageUrl(imageUrl);
		// Width and height arrive as strings; a blank or non-numeric value leaves the image size
		// unset instead of failing.
		String imageWidth = getString("width", bookObj);
		if (imageWidth != null && imageWidth.length() > 0) {
			try {
				book.setImageWidth(Integer.parseInt(imageWidth));
			} catch (NumberFormatException e) {
				// Noop
			}
		}
		String imageHeight = getString("height", bookObj);
		if (imageHeight != null && imageHeight.length() > 0) {
			try {
				book.setImageHeight(Integer.parseInt(imageHeight));
			} catch (NumberFormatException e) {
				// Noop
			}
		}

		String smallImageUrl = getString("SmallImageURL", bookObj);
		if (smallImageUrl != null && smallImageUrl.indexOf("_ex=64x64") != -1) {
			smallImageUrl = smallImageUrl.replace("_ex=64x64", "_ex=200x200");
		}
		book.setSmallImageUrl(smallImageUrl);

		// "ProductGroup" wins and "genre" is used only when it is missing or empty; any exception
		// from ProductGroup.getProductGroup is swallowed, leaving the product group unset.
		String genre = getString("ProductGroup", bookObj);
		if (genre == null || genre.length() == 0) {
			genre = getString("genre", bookObj);
		}
		try {
			book.setProductGroup(ProductGroup.getProductGroup(genre));
		} catch (Exception e) {

		}

		// Lower-case "binding" is tried before "Binding"; setBinding runs only for a non-empty
		// value, so the book's existing binding is never overwritten with null.
		String binding = getString("binding", bookObj);
		if (binding == null || binding.length() == 0) {
			binding = getString("Binding", bookObj);
		}
		if (binding != null && binding.length() > 0) {
			book.setBinding(binding);
		}

		book.setManufacturer(getString("Manufacturer", bookObj));

		String releaseDateString = getString("ReleaseDate", bookObj);
		// The raw string is stored whatever the parse below yields.
		book.setReleaseDateString(releaseDateString);

		if (releaseDateString != null) {
			SimpleDateFormat dateFormat = null;
			// The format is chosen by length: "2012-03-15" (10 chars) uses yyyy-MM-dd, "2012-03"
			// (7 chars) uses yyyy-MM and gives the first of the month, and other lengths such as
			// "2012" leave releaseDate untouched. SimpleDateFormat is lenient by default.
			if (releaseDateString.length() == 10) {
				dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
			} else if (releaseDateString.length() == 7) {
				dateFormat = new SimpleDateFormat("yyyy-MM");
			}
			if (dateFormat != null) {
				try {
					book.setReleaseDate(dateFormat.parse(releaseDateString));
				} catch (ParseException e) {
					book.setReleaseDate(null);
				}
			}
		}

		book.setOfferPrice(getString("OfferPrice", bookObj));
		String isAdult = getString("isAdult", bookObj);
		book.setAdult(FLG_ON.equals(isAdult));

		// The nested aggregate reads only users and rating, leaving the rank counts at their
		// defaults; convertReviews and convertArchives later replace it with the top-level
		// aggregate.
		JSONObject aggregateObj = getJSONObject("aggregate", bookObj);
		if (aggregateObj != null) {
			Aggregate aggregate = new Aggregate();
			String userCount = getString("users", aggregateObj);
			if (userCount != null && userCount.length() > 0) {
				try {
					aggregate.setUsers(Integer.parseInt(userCount));
				} catch (NumberFormatException e) {
					// Noop
				}
			}

			String rating = getString("rating", aggregateObj);
			if (rating != null && rating.length() > 0) {
				try {
					aggregate.setRating(Float.parseFloat(rating));
				} catch (NumberFormatException e) {
					// Noop
				}
			}

			book.setAggregate(aggregate);
		}

		// True only for exactly "1"; a missing key gives false.
		book.setHaving(FLG_ON.equals(getString("having", bookObj)));
		
		return book;
	}

	/**
	 * 応答情報変換
	 * 
	 * @param jsonObj
	 * @return
	 * @throws JSONException
	 */
	private BooklogResult convertToResult(JSONObject jsonObj)
		throws JSONException {
		BooklogResult result = new BooklogResult();
		// "result" is required; its absence throws JSONException, which convert turns into
		// ConvertException.
		JSONObject resultObj = jsonObj.getJSONObject("result");
		result.setCode(getString("code", resultObj));
		// The message is read for any code other than "0", including a null code when "code" is
		// missing.
		if (!RESULT_OK.equals(result.getCode())) {
			result.setMessage(getString("message", resultObj));
		}

		return result;
	}

	/**
	 * authors変換
	 * 
	 * @param bookObj
	 * @param key
	 * @param book
	 * @return
	 */
	private boolean setAuthor(JSONObject bookObj, String key, Book book) {
		boolean isSet = false;
		// Returns true whenever the key holds an array, even an empty one, which adds nothing but
		// still skips the string fallback. A present key with a non-array value makes getJSONArray
		// return null, so the result is false.
		if (bookObj.has(key)) {
			JSONArray jsonArray = getJSONArray(key, bookObj);
			if (jsonArray != null) {
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					if ("author".equals(key)) {
						// An element that getString cannot read comes back as null and is passed
						// to add* unchanged.
						book.addAuthor(getString(i, jsonArray));
					} else if ("artist".equals(key)) {
						book.addArtist(getString(i, jsonArray));
					} else if ("actor".equals(key)) {
						book.addActor(getString(i, jsonArray));
					} else if ("director".equals(key)) {
						book.addDirector(getString(i, jsonArray));
					} else if ("creator".equals(key)) {
						book.addCreater(getString(i, jsonArray));
					}
				}
				isSet = true;
			}
		}
		return isSet;
	}

	/**
	 * 本棚設定応答変換
	 * 
	 * @param jsonObj
	 * @return
	 */
	private BooklogResult convertSettingBookshelf(JSONObject jsonObj)
		throws JSONException {
		// A shelf without a numeric "public" makes convertToShelf throw, failing the whole
		// conversion even though the code is "0".
		BooklogResult result = convertToResult(jsonObj);
		if (RESULT_OK.equals(result.getCode())) {
			// 本棚
			JSONObject shelfObj = getJSONObject("shelf", jsonObj);
			if (shelfObj != null) {
				result.putResultObject("shelf", convertToShelf(shelfObj));
			}
		}

		return result;
	}

	/**
	 * Returns null when the key is missing or not an array, so callers test for null instead of
	 * catching.
	 */
	private JSONArray getJSONArray(String key, JSONObject jsonObj) {
		JSONArray array = null;
		try {
			array = jsonObj.getJSONArray(key);
		} catch (JSONException e) {
			
		}
		return array;
	}

	/**
	 * Returns null when the key is missing or not an object; optional sections rely on this, while
	 * required ones call jsonObj.getJSONObject directly so they throw.
	 */
	private JSONObject getJSONObject(String key, JSONObject jsonObj) {
		JSONObject object = null;
		try {
			object = jsonObj.getJSONObject(key);
		} catch (JSONException e) {
			
		}
		return object;
	}

	private String getString(String key, JSONObject jsonObj) {
		return getString(key, jsonObj, null);
	}
	
	/**
	 * defaultVal is returned whenever getString throws JSONException, e.g. for a missing key.
	 */
	private String getString(String key, JSONObject jsonObj, String defaultVal) {
		String val = defaultVal;
		try {
			val = jsonObj.getString(key);
		} catch (JSONException e) {
			// Noop
		}
		return val;
	}

	private String getString(int index, JSONArray jsonArray) {
		return getString(index, jsonArray, null);
	}
	
	/**
	 * Falls back to defaultVal when the index is out of range or getString throws JSONException.
	 */
	private String getString(int index, JSONArray jsonArray, String defaultVal) {
		String val = defaultVal;
		try {
			val = jsonArray.getString(index);
		} catch (JSONException e) {
			// Noop
		}
		return val;
	}

	/**
	 * int型のフィールドの値を取得する
	 *
	 * @param key {@link String}
	 * @param jsonObj {@link JSONObject}
	 * @return {@link int}
	 */
	private int getInt(String key, JSONObject jsonObj) {
		return getInt(key, jsonObj, 0);
	}

	/**
	 * int型のフィールドの値を取得する
	 *
	 * @param key {@link String}
	 * @param jsonObj {@link JSONObject}
	 * @param defaultVal {@link int} デフォルト値
	 * @return {@link int}
	 */
	private int getInt(String key, JSONObject jsonObj, int defaultVal) {
		// The value is read as a string and then parsed: "42" gives 42, while a missing key, "" or
		// "4.5" leaves defaultVal.
		int val = defaultVal;
		try {
			String value = jsonObj.getString(key);
			if (value != null && value.length() > 0) {
				val = Integer.parseInt(value);
			}
		} catch (JSONException | NumberFormatException e) {
			// Noop
		}
		return val;
	}

	/**
	 * float型のフィールドの値を取得する
	 *
	 * @param key {@link String}
	 * @param jsonObj {@link JSONObject}
	 * @return {@link float}
	 */
	private float getFloat(String key, JSONObject jsonObj) {
		return getFloat(key, jsonObj, 0f);
	}

	/**
	 * float型のフィールドの値を取得する
	 *
	 * @param key {@link String}
	 * @param jsonObj {@link JSONObject}
	 * @param defaultVal {@link float} デフォルト値
	 * @return {@link float}
	 */
	private float getFloat(String key, JSONObject jsonObj, float defaultVal) {
		// Same approach as getInt: "4.5" gives 4.5f, while a missing key, "" or "abc" leaves
		// defaultVal.
		float val = defaultVal;
		try {
			String value = jsonObj.getString(key);
			if (value != null && value.length() > 0) {
				val = Float.parseFloat(value);
			}
		} catch (JSONException | NumberFormatException e) {
			// Noop
		}
		return val;
	}
}
