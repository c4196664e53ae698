/*
 * Gathers app-wide values in one place: a rating format, web page addresses, numeric codes for
 * reading status, item category, plan and visibility, preference and bundle keys, request codes
 * and small interface numbers. Every member is a public static final field, so the class holds no
 * state and has nothing to call. Several groups reuse the same numbers or strings, so a value only
 * has meaning together with the group it came from.
 */
package jp.co.alvelor.booklog.app.util;

public class BooklogConstants {

    /**
     * Read as a java.text.DecimalFormat pattern, this keeps at least one integer digit and exactly
     * two decimals: 3.5 becomes "3.50" and 0.456 becomes "0.46".
     */
    public static final String DEFAULT_AGGREGATE_RATING_FORMAT = "#0.00";

    /**
     * Page addresses kept as plain strings. The maintenance information address is the information
     * address with a query string added.
     */
    public static final String URL_NOTIFICATION_SETTINGS = "http://shelf.example/setting/notification";
    public static final String URL_TWITTER_SETTINGS = "http://shelf.example/twitter";
    public static final String URL_FACEBOOK_SETTINGS = "http://shelf.example/facebook";
    public static final String URL_MIXI_SETTINGS = "http://shelf.example/mixi2";
    public static final String URL_AMAZON_SETTINGS = "http://shelf.example/setting/amazon";
    public static final String URL_PROF_SETTINGS = "http://shelf.example/setting/profile";
    public static final String URL_NEW_BOOK_NOTIFICATION_SETTINGS = "http://shelf.example/setting/keyword";
    public static final String URL_SECONDARY_USE = "http://shelf.example/setting/secondaryuse";
    public static final String URL_ACCOUNT_INFO = "http://shelf.example/setting/account";
    public static final String URL_INFORMATION = "http://info.shelf.example/";
    public static final String URL_INFORMATION_MAINTENANCE = "http://info.shelf.example/?cid=10";
    public static final String URL_NEW_RELEASE = "http://shelf.example/release";
    public static final String URL_RANKING = "http://shelf.example/ranking";
    public static final String URL_RECOMMENDED_EBOOKS = "http://hari2.shelf.example/";
    public static final String URL_SIGN_UP = "http://shelf.example/signup";
    public static final String URL_PASSWORD_FORGOT = "http://shelf.example/requestpassword";
    public static final String URL_BUY = "http://shelf.example/buy/1/";
    public static final String URL_TERMS = "http://shelf.example/term";
    public static final String URL_TIMELINE = "http://shelf.example/timeline";
    public static final String URL_QUESTIONS = "http://shelf.example/questions";
    public static final String URL_PREMIUM = "http://shelf.example/premium";
    public static final String URL_PREMIUM_SETTING = "http://shelf.example/premium/setting";
    public static final String URL_EXTERNAL_LOGIN = "http://info.shelf.example/?eid=340";
    public static final String URL_PUBOO = "http://p.shelf.example";


    /**
     * A fixed carriage-return and line-feed pair, the same on every platform, unlike the platform
     * separator looked up through the property key below.
     */
    public static final String NEW_LINE = "\r\n";

    /**
     * Key for System.getProperty, which yields the line separator of the running platform rather
     * than the fixed pair above.
     */
    public static final String SYS_PROP_LINE_SEPARATOR = "line.separator";

    /**
     * The four-letter text NULL, not a Java null reference, so comparing against it needs equals
     * rather than a null check.
     */
    public static final String NULL = "NULL";

    /**
     * Reading status codes. The -1 for all books lies below the real statuses 0 to 4, so it cannot
     * equal any of them.
     */
    public static final int STATUS_ALL_BOOKS = -1;
    public static final int STATUS_NO = 0;
    public static final int STATUS_WANT_TO_READ = 1;
    public static final int STATUS_NOW_READING = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_TSUNDOKU = 4;

    /**
     * Item category codes 0 to 8. Despite the shared STATUS_ prefix, they overlap the reading
     * status numbers, so a bare 2 means now reading in one group and manga in the other.
     */
    public static final int STATUS_BOOK = 0;
    public static final int STATUS_EBOOK = 1;
    public static final int STATUS_MANGA = 2;
    public static final int STATUS_YOUSHO = 3;
    public static final int STATUS_ZASSHI = 4;
    public static final int STATUS_MOVIE = 5;
    public static final int STATUS_MUSIC = 6;
    public static final int STATUS_GAME = 7;
    public static final int STATUS_APP = 8;

    /**
     * A negative sentinel, kept apart from any zero or positive rank.
     */
    public static final int RANK_NOTHING = -1;

    /**
     * Batch sizes of 20 items per fetch, kept as separate constants so each list size can change
     * alone.
     */
    public static final int DEFAULT_BOOKSHELF_SIZE_ONE_TIME = 20;
    public static final int DEFAULT_REVIEW_SIZE_ONE_TIME = 20;
    public static final int DEFAULT_RANKING_SIZE_ONE_TIME = 20;

    public static final int PLAN_NORMAL = 0;
    public static final int PLAN_OFFICAIL = 1;
    public static final int PLAN_LIBRARIAN = 2;
    public static final int PLAN_PREMIUM = 3;

    public static final String PREF_KEY_BOOKSHELF_PUBLIC = "bookshelf_public";
    public static final String PREF_KEY_BOOKSHELF_DESIGN = "bookshelf_design";
    public static final String PREF_KEY_BOOKSHELF_RELOAD = "bookshelf_reload";
    public static final String PREF_KEY_BOOKSHELF_DESIGN_CHANGED = "bookshelf_design_changed";
    public static final String PREF_KEY_BOOKLOG_ACCOUNT_CHANGED = "booklog_account_changed";

    /**
     * PREF_KEY_SEARCH_CATEGORY has the same text as BUNDLE_KEY_SEARCH_CATEGORY. The two do not
     * clash only because preferences and bundles are separate stores.
     */
    public static final String PREF_KEY_SEARCH_CATEGORY = "search_category";
    public static final String PREF_KEY_SEARCH_CATEGORY_NAME = "search_category_name";
    public static final String PREF_KEY_SEARCH_GENRE = "search_genre";
    public static final String PREF_KEY_SEARCH_CONDITION_STATUS = "search_condition_status";

    /**
     * Numeric visibility flags. The same two states also exist as strings in BOOK_SETTING_PUBLIC
     * and BOOK_SETTING_PRIVATE, so a value must be converted when moving between the two forms.
     */
    public static final int BOOK_PRIVATE = 0;
    public static final int BOOK_PUBLIC = 1;

    public static final int SHELF_PRIVATE = 0;
    public static final int SHELF_PUBLIC = 1;

    /**
     * Equals 0, the value of Android's Context.MODE_PRIVATE.
     */
    public static final int PREF_MODE_PRIVATE = 0;

    /**
     * String form of book visibility, where only the private setting is "1". Compare against these
     * fields with equals.
     */
    public static final String BOOK_SETTING_PUBLIC = "";
    public static final String BOOK_SETTING_PRIVATE = "1";

    /**
     * These codes, 1 and 2, repeat the values of REQUEST_CODE_VOICE_INPUT and
     * REQUEST_CODE_EDIT_REVIEW. A single result handler cannot tell a code here from its twin in
     * that group.
     */
    public static final int ACTIVITY_REQUEST_CODE_BARCODE = 1;
    public static final int ACTIVITY_REQUEST_CODE_SPEECH = 2;

    public static final int REQUEST_CODE_VOICE_INPUT = 1;
    public static final int REQUEST_CODE_EDIT_REVIEW = 2;
    public static final int REQUEST_CODE_EDIT_PROTECTED_MEMO = 3;
    public static final int REQUEST_CODE_EDIT_QUOTATION = 4;

    public static final int HANDLE_KEY_REFRESH_ACTIVITY = 999;

    public static final String HANDLE_KEY = "handle_key";

    /**
     * String form of shelf visibility, with the same two values as BOOK_SETTING_PUBLIC and
     * BOOK_SETTING_PRIVATE, alongside the numeric SHELF_PRIVATE and SHELF_PUBLIC.
     */
    public static final String SHELF_SETTING_PUBLIC = "";
    public static final String SHELF_SETTING_PRIVATE = "1";

    public static final int EDIT_REVIEW_DIALOG_LINES = 3;

    public static final String GOOGLE_ANALYTICS_ACCOUNT = "UA-00000000-0";
    public static final int GOOGLE_ANALYTICS_DISPATCH_INTERVAL = 10;

    /**
     * A delay of 150 milliseconds before the soft keyboard is shown, typed as long to suit
     * millisecond timing calls.
     */
    public static final long DEFAULT_SHOW_SOFT_INPUT_DELAY_MILLIS = 150;

    /**
     * Java string equality is case-sensitive, so these keys must be passed exactly as written.
     */
    public static final String GENRE_REQUEST_KEY_BOOKS = "Books";
    public static final String GENRE_REQUEST_KEY_BOOKS_AUTHOR = "Books_Author";
    public static final String GENRE_REQUEST_KEY_ALL = "All";
    public static final String GENRE_REQUEST_KEY_VIDEO_GAMES = "VideoGames";
    public static final String GENRE_REQUEST_KEY_MUSIC = "Music";
    public static final String GENRE_REQUEST_KEY_DVD = "DVD";
    public static final String GENRE_REQUEST_KEY_SHELF_SEARCH = "Shelf_Search";

    public static final int RATING_BAR_NUM_STARS = 5;

    /**
     * Bundle keys. Several values differ from their field names: BUNDLE_KEY_BOOK_CATEGORY_ID holds
     * "book_category" and BUNDLE_KEY_BOOK_IMAGE_BYTES holds "large_book_image". Data written under
     * a key must be read back with the same constant, not a retyped string.
     */
    public static final String BUNDLE_KEY_ACCOUNT = "account";
    public static final String BUNDLE_KEY_AUTH_ACCOUNT = "auth_account";
    public static final String BUNDLE_KEY_AUTH_PASSWORD = "auth_password";
    public static final String BUNDLE_KEY_SEARCH_CATEGORY = "search_category";
    public static final String BUNDLE_KEY_SEARCH_KEYWORD = "search_keyword";
    public static final String BUNDLE_KEY_SEARCH_INDEX = "search_index";
    public static final String BUNDLE_KEY_BOOK = "book";
    public static final String BUNDLE_KEY_BOOKPAGER = "bookpager";
    public static final String BUNDLE_KEY_REVIEWPAGER = "reviewpager";
    public static final String BUNDLE_KEY_AUTH_RESULT = "auth_result";
    public static final String BUNDLE_KEY_REGISTER_RESULT = "register_result";
    public static final String BUNDLE_KEY_DELETE_BOOK_RESULT = "delete_book_result";
    public static final String BUNDLE_KEY_POST_BOOK_RESULT = "post_book_result";
    public static final String BUNDLE_KEY_POST_QUOTATION_RESULT = "post_quotation_result";
    public static final String BUNDLE_KEY_POST_PROTECTED_MEMO_RESULT = "post_protected_memo_result";
    public static final String BUNDLE_KEY_POST_REVIEW_RESULT = "post_review_result";
    public static final String BUNDLE_KEY_EDIT_BOOK_RESULT = "edit_book_result";
    public static final String BUNDLE_KEY_SETTING_SHELF_RESULT = "setting_shelf_result";
    public static final String BUNDLE_KEY_BOOK_RATING = "book_rating";
    public static final String BUNDLE_KEY_BOOK_REVIEW = "book_review";
    public static final String BUNDLE_KEY_BOOK_QUOTATION_LIST = "book_quotation_list";
    public static final String BUNDLE_KEY_BOOK_PROTECTED_MEMO = "book_protected_memo";
    public static final String BUNDLE_KEY_BOOK_SECRET = "book_secret";
    public static final String BUNDLE_KEY_BOOK_STATUS = "book_status";
    public static final String BUNDLE_KEY_BOOK_CATEGORY_ID = "book_category";
    public static final String BUNDLE_KEY_REVIEW_TEXT= "review_text";
    public static final String BUNDLE_KEY_REVIEW_DESCRIPTION= "review_description";
    public static final String BUNDLE_KEY_PROTECTED_MEMO_DESCRIPTION= "protected_memo_description";
    public static final String BUNDLE_KEY_SHELF_SECRET = "shelf_secret";
    public static final String BUNDLE_KEY_BOOK_IMAGE_BYTES = "large_book_image";
    public static final String BUNDLE_KEY_ARCHIVES = "archives";
    public static final String BUNDLE_KEY_SHELF = "shelf";
    public static final String BUNDLE_KEY_USERS = "users";
    public static final String BUNDLE_KEY_EXCEPTION = "exception";
    public static final String BUNDLE_KEY_CATEGORIES = "categories";
    public static final String BUNDLE_KEY_SPINNER_DEFAULT = "spinner_default";
}
