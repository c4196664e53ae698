/*
 * Tests that drive the Booklog client from BooklogManager against a local ApiServer and check the
 * beans it returns. Before each test, setUp gets the shared server, resets it and only then
 * fetches the client; tearDown switches maintenance mode off. Private helpers wrap the calls in
 * the shape the app makes them, such as shelf pages of 20, and pull ASINs, category names and
 * thrown exceptions out of the answers. The tests cover sign-up and auth, shelf reads and filters,
 * search, ranking, release and reviews, writes checked by later reads, and the refusal codes and
 * exceptions.
 */
package jp.co.alvelor.booklog.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;
import jp.co.alvelor.booklog.api.bean.Aggregate;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookPager;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Bookshelf;
import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.api.bean.Profile;
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.api.bean.Quotation;
import jp.co.alvelor.booklog.api.bean.Review;
import jp.co.alvelor.booklog.api.bean.ReviewPager;
import jp.co.alvelor.booklog.api.bean.User;
import jp.co.alvelor.booklog.app.util.BooklogManager;

/**
 * Job 26: DefaultBooklog's calls, with the arguments BooklogManager and the screens pass, against
 * the API stand-in (seed: stubs/data/api-seed.json).
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultBooklogTest {

    /**
     * Owner account used by most calls. Its shelf holds 35 books, 3 of them private, as the shelf
     * assertions below count them.
     */
    private static final String HANA = "hana";
    private static final String HANA_PW = "hanapass1";

    private ApiServer api;
    private Booklog booklog;

    @Before
    public void setUp() {
        api = ApiServer.shared(); // before DefaultBooklog reads booklog.api.url
        // Runs before each test. Counts asserted below, such as the 35 shelf books, assume the
        // data that reset() leaves, because writesShowInLaterReads adds, edits and deletes
        // entries.
        api.reset();
        booklog = BooklogManager.getBooklog();
    }

    @After
    public void tearDown() {
        // errorPaths turns maintenance on. If one of its assertions fails before it turns
        // maintenance off again, this keeps the next test from getting 503 on every call.
        api.setMaintenance(false);
    }

    // ----------------------------------------------------------------- calls as the app makes them

    /** BooklogManager.getUsers: category, status, genre, no rank, 20 a page, medium images. */
    private User shelf(String account, String password, int category, int status, int genre, int page) throws Exception {
        // As the tests use it, -1 for category, status, genre or rank means no filter. Category 0
        // instead selects the books that have no category.
        return booklog.getUsers(account, password, category, status, genre, -1, 20, ImageSize.MEDIUM, page);
    }

    private User shelf(String account, String password, int page) throws Exception {
        return shelf(account, password, -1, -1, -1, page);
    }

    private static List<Book> books(User user) {
        // Reads the pager at index 0, the page this call fetched. If the shelf had no pager,
        // getBookPager would return null and this line would throw NullPointerException.
        return user.getShelf().getBookPager(0).getBookList();
    }

    private static List<String> asins(List<Book> books) {
        List<String> out = new ArrayList<>();
        for (Book b : books) {
            out.add(b.getAsin());
        }
        return out;
    }

    /**
     * Linear search by ASIN that returns null when the ASIN is absent; tests use the null to
     * assert that an entry is hidden. Calling equals on the argument lets rows without an ASIN
     * pass without error.
     */
    private static Book find(List<Book> books, String asin) {
        for (Book b : books) {
            if (asin.equals(b.getAsin())) {
                return b;
            }
        }
        return null;
    }

    private Archives archives(String asin) throws Exception {
        return booklog.getArchives(HANA, HANA_PW, asin);
    }

    /**
     * Checks a page by its 1-based number, its last page and its item count. For example, 35 books
     * at 20 a page give (1, 2, 20) and then (2, 2, 15).
     */
    private static void assertPage(int page, int maxPage, int size, BookPager pager) {
        assertEquals(page, pager.getPage());
        assertEquals(maxPage, pager.getMaxPage());
        assertEquals(size, pager.getBookList().size());
    }

    /**
     * A refusal comes back as a normal result, not as an exception: the server's code is in the
     * result, together with a non-null message.
     */
    private static void assertRefused(String code, BooklogResult result) {
        assertEquals(code, result.getCode());
        assertNotNull(result.getMessage());
    }

    /**
     * Lets the tests pass lambdas whose calls throw checked exceptions, which Runnable would not
     * allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    /** What the call throws. */
    private static Exception thrown(Call call) {
        // The AssertionError is thrown after the try block, so the catch cannot swallow it. An
        // Error raised inside the call is not an Exception, so it propagates as well.
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("nothing thrown");
    }

    /** The HTTP status of the ResponseException that the call throws. */
    private static int responseCode(Call call) {
        // If some other exception type is thrown, the cast throws ClassCastException, which fails
        // the test just as a wrong status would.
        return ((ResponseException) thrown(call)).getResponseCode();
    }

    // ----------------------------------------------------------------- tests

    @Test
    public void signUpThenAuthAndProfile() throws Exception {
        // GregorianCalendar months are 0-based. A successful sign-up answers code "0" with no
        // message and puts the new user bean under "user".
        BooklogResult signup = BooklogManager.signup("mio", "miopass5", "mio@example.com", 2, true,
                new GregorianCalendar(1992, 2, 4).getTime(), false);
        assertEquals("0", signup.getCode());
        assertNull(signup.getMessage());
        User mio = (User) signup.getResultObject("user");
        assertEquals("mio", mio.getAccount());
        assertEquals("mio@example.com", mio.getEmail());
        assertEquals(0, mio.getPlanId());

        // authorization only yields a boolean, whereas auth returns the BooklogResult whose code
        // and user bean are checked next.
        assertTrue(BooklogManager.authorization("mio", "miopass5"));
        BooklogResult auth = booklog.auth("hana", HANA_PW);
        assertEquals("0", auth.getCode());
        User hana = (User) auth.getResultObject("user");
        assertEquals("Hana", hana.getNickname());
        assertEquals("hana@example.com", hana.getEmail());

        // the new user's profile: gender made public, birth not
        Profile p = booklog.getProfile("mio").getProfile();
        assertEquals(2, p.getGender());
        assertNull(p.getBirth());

        // refusals, by the codes BooklogUtil.checkErrorRegisterResponseObject shows
        String[][] refused = {{"MIO", "miopass5", "x@example.com", "205"}, {"ab", "abpass", "ab@example.com", "204"},
                {"a.b.c", "abpass", "ab@example.com", "203"}, {"abcd", "ab pass", "ab@example.com", "208"},
                {"abcd", "abc", "ab@example.com", "209"}, {"abcd", "abcpass", "ab.example.com", "211"}};
        // Each row holds account, password, email and the expected code. The first row reuses the
        // account just created, in upper case.
        for (String[] r : refused) {
            assertRefused(r[3], BooklogManager.signup(r[0], r[1], r[2], 0, false, new GregorianCalendar(1990, 0, 1).getTime(), false));
        }
        // None of the refused sign-ups created an account, so the last row's account cannot sign
        // in.
        assertFalse(BooklogManager.authorization("abcd", "abcpass"));
    }

    @Test
    public void shelfFiltersPagingCategoriesAndArchives() throws Exception {
        // the owner sees all 35 books, newest first, 20 a page
        User owner = shelf(HANA, HANA_PW, 1);
        assertEquals("hana@example.com", owner.getEmail());
        assertEquals(1, owner.getShelf().getPublic());
        assertPage(1, 2, 20, owner.getShelf().getBookPager(0));
        List<Book> page1 = books(owner);
        // Newest first: the two most recently added entries lead page 1.
        assertEquals(Arrays.asList("4101000055", "4101000011"), asins(page1).subList(0, 2));
        // Index 1 is 4101000011, as the assertion just above shows; the lines below reuse it as
        // lantern.
        Book lantern = page1.get(1);
        // a row without an ASIN (the "see more" row) and a user without an id compare and hash
        List<Book> rows = new ArrayList<>(page1);
        rows.add(0, new Book(BookType.SEE_MORE));
        assertTrue(rows.remove(lantern));
        assertFalse(rows.contains(lantern) || new User().equals(owner));
        // Two users with no id compare equal and hash alike, so the set keeps only one of them.
        assertEquals(1, new HashSet<>(Arrays.asList(new User(), new User())).size());
        assertEquals(Arrays.asList("Ellen Marsh"), lantern.getAuthorList());
        assertEquals("Novels", lantern.getCategoryName());
        assertEquals(5, lantern.getRank());
        assertTrue(lantern.isHaving());
        // The image URL is built on the server's base URL, with the suffix for the MEDIUM size
        // that shelf() passes.
        assertEquals(api.url() + "/images/4101000011.png?_ex=200x200", lantern.getImageUrl());
        assertEquals(26, lantern.getAggregate().getUsers());
        assertEquals(0, find(page1, "B0APP00001").getPublic());
        assertEquals(Genre.BOOK, find(page1, "B0APP00001").getGenreId());
        assertEquals(Genre.MUSIC, find(page1, "B0MUSIC001").getGenreId());
        // Page 2 holds the rest: 35 − 20 = 15.
        assertEquals(15, books(shelf(HANA, HANA_PW, 2)).size());

        // anybody else: the 3 private entries are left out
        User visitor = shelf(HANA, "", 2);
        assertNull(visitor.getEmail());
        assertPage(2, 2, 12, visitor.getShelf().getBookPager(0));
        List<Book> visitorPage1 = books(shelf(HANA, "", 1));
        assertNull(find(visitorPage1, "B0APP00001"));
        // isHaving follows the caller, not the shelf's owner, so the visitor's view shows false
        // even for a book the HANA account has.
        assertFalse(find(visitorPage1, "4101000011").isHaving());

        // filters: no category, a genre, each reading status, a rating
        assertEquals(27, books(shelf(HANA, HANA_PW, 0, -1, -1, 1)).size() + books(shelf(HANA, HANA_PW, 0, -1, -1, 2)).size());
        assertEquals(Arrays.asList("4088000011", "4088000022", "4088000033"), asins(books(shelf(HANA, HANA_PW, -1, -1, 3, 1))));
        // Expected counts for statuses 1 to 4, read at index status − 1. Every returned book must
        // also carry the status that was asked for.
        int[] perStatus = {8, 8, 10, 7};
        for (int status = 1; status <= 4; status++) {
            List<Book> list = books(shelf(HANA, HANA_PW, -1, status, -1, 1));
            assertEquals(perStatus[status - 1], list.size());
            for (Book b : list) {
                assertEquals(status, b.getStatus());
            }
        }
        List<Book> comics = books(shelf(HANA, HANA_PW, 102, -1, -1, 1));
        assertEquals(3, comics.size());
        assertEquals("Comics", comics.get(0).getCategoryName());
        // Calls getUsers directly so it can pass rank 5, which the shelf helper fixes at -1.
        List<Book> fiveStars = books(booklog.getUsers(HANA, HANA_PW, -1, -1, -1, 5, 20, ImageSize.MEDIUM, 1));
        assertEquals(6, fiveStars.size());
        assertEquals(5, fiveStars.get(0).getRank());

        // categories, in the shelf answer and on their own
        assertEquals(Arrays.asList("Novels", "Comics", "Someday"), names(owner.getCategoryList()));
        List<Category> categories = BooklogManager.getCategories(HANA);
        assertEquals(Arrays.asList("Novels", "Comics", "Someday"), names(categories));
        // Categories keep the server's order, so index 2 is the third one, Someday, with id 103.
        // The edits below show that Novels is 101; the filter above shows that Comics is 102.
        assertEquals("103", categories.get(2).getId());
        assertEquals(Arrays.asList("Favorites", "To Lend"), names(BooklogManager.getCategories("kenji")));

        // profile: kenji made his birth public and his gender not
        User kenji = booklog.getProfile("kenji");
        assertNull(kenji.getEmail());
        Profile profile = kenji.getProfile();
        assertEquals(new GregorianCalendar(1985, 10, 20).getTime(), profile.getBirth());
        assertEquals(0, profile.getGender());
        assertEquals("teacher", profile.getJob());
        assertEquals(27, profile.getPref());
        assertEquals("Reading after work, mostly novels and comics.", booklog.getProfile(HANA).getProfile().getDescription());

        // archives as BooklogManager.requestArchives makes them: entry, review, quotes, memo
        Archives a = archives("4101000011");
        assertEquals(1, a.getShelf().getPublic());
        assertEquals("Novels", a.getBook().getCategoryName());
        assertEquals("9784101000011", a.getBook().getISBN());
        Aggregate agg = a.getAggregate();
        assertEquals(26, agg.getUsers());
        // The rating is the mean of the star counts: (5·9 + 4·9 + 3·4 + 2·4 + 1·0) / 26 = 101 / 26
        // ≈ 3.88. The star counts also add up to the 26 users: 9 + 9 + 4 + 4 + 0.
        assertEquals(3.88f, agg.getRating(), 0.001f);
        assertEquals(Arrays.asList(9, 9, 4, 4, 0), Arrays.asList(agg.getRank5(), agg.getRank4(), agg.getRank3(), agg.getRank2(), agg.getRank1()));
        assertEquals("A warm, quiet story about keeping a light on for others.", a.getReview().getDescription());
        List<Quotation> quotes = a.getQuotationList();
        assertEquals(2, quotes.size());
        assertEquals(12, quotes.get(0).getPage());
        assertEquals("The harbor keeps no secrets from the tide.", quotes.get(1).getDescription());
        assertEquals("Lend to Kenji next month.", booklog.getProtectedMemo(HANA, HANA_PW, "4101000011").getDescription());
        // A book with no memo yields null rather than an empty bean.
        assertNull(booklog.getProtectedMemo(HANA, HANA_PW, "4088000011"));
        // the owner's private entry
        assertEquals(0, archives("4101000044").getBook().getPublic());

        // the 2-argument form (no credentials): another shelf's public entry
        Archives other = booklog.getArchives("kenji", "4101000033");
        assertEquals("Kenji", other.getUser().getNickname());
        assertEquals(5, other.getBook().getRank());
        assertEquals("Favorites", other.getBook().getCategoryName());
        assertEquals("Ellen Marsh at her best.", other.getReview().getDescription());
        // A public entry that has quotations but no review: getReview is null and its single quote
        // reads back with page 0.
        Archives glass = booklog.getArchives(HANA, "0300000011");
        assertNull(glass.getReview());
        assertEquals(1, glass.getQuotationList().size());
        assertEquals(0, glass.getQuotationList().get(0).getPage());
    }

    @Test
    public void searchRankingReleaseAndReviews() throws Exception {
        // search, as SearchResultActivity pages it: keyword over titles and names
        BookPager all = booklog.search("garden", ProductGroup.ALL, SortType.NONE, 1, HANA);
        // ALL finds 32 hits: 20 on page 1 and 12 on page 2. BOOKS narrows page 2 to 11.
        assertPage(1, 2, 20, all);
        assertEquals(12, booklog.search("garden", ProductGroup.ALL, SortType.NONE, 2, HANA).getBookList().size());
        assertEquals(11, booklog.search("garden", ProductGroup.BOOKS, SortType.NONE, 2, HANA).getBookList().size());
        List<Book> dvd = booklog.search("garden", ProductGroup.DVD, SortType.NONE, 1, HANA).getBookList();
        assertEquals(Arrays.asList("B0DVD00003"), asins(dvd));
        assertEquals(Genre.DVD, dvd.get(0).getGenreId());
        assertFalse(dvd.get(0).isHaving());
        // isHaving is judged against the account passed last, here HANA.
        assertTrue(find(all.getBookList(), "4900000001").isHaving()); // on hana's shelf
        // A null account is accepted. The author: prefix matches by name, and SortType.DATE puts
        // the newest release first, as the next line checks.
        List<Book> marsh = booklog.search("author:Ellen Marsh", ProductGroup.BOOKS, SortType.DATE, 1, null).getBookList();
        assertEquals(Arrays.asList("4101000055", "4101000011", "4101000033"), asins(marsh));
        assertTrue(marsh.get(0).getReleaseDate().after(marsh.get(1).getReleaseDate()));
        // the barcode lookup: by ISBN
        List<Book> byIsbn = booklog.search("9784101000022", ProductGroup.ALL, SortType.NONE, 1, "kenji").getBookList();
        assertEquals(Arrays.asList("4101000022"), asins(byIsbn));
        assertTrue(byIsbn.get(0).isHaving());
        BookPager none = booklog.search("zzzqqq", ProductGroup.ALL, SortType.NONE, 1, HANA);
        // No hits still give page 1 of 1 with an empty list, not an exception.
        assertPage(1, 1, 0, none);

        // shelf search, as BooklogManager.requestShelfSearch: the owner's own entries
        BookPager shelfHits = booklog.shelfSearch("garden", SortType.NONE, 1, HANA);
        assertPage(1, 2, 20, shelfHits);
        List<Book> lastHit = booklog.shelfSearch("garden", SortType.NONE, 2, HANA).getBookList();
        assertEquals(1, lastHit.size());
        assertTrue(lastHit.get(0).isHaving());
        assertEquals(Arrays.asList("B0MUSIC001"), asins(booklog.shelfSearch("blue hour", SortType.NONE, 1, HANA).getBookList()));
        // The owner's shelf search also returns her private entry, whose public flag is 0.
        assertEquals(0, booklog.shelfSearch("salt and cedar", SortType.NONE, 1, HANA).getBookList().get(0).getPublic()); // her private one
        assertTrue(booklog.shelfSearch("Moonlit", SortType.NONE, 1, "kenji").getBookList().isEmpty());

        // ranking, as RankingActivity: 20 a page with the signed-in account
        BookPager ranking = booklog.getRanking(Genre.ALL, 1, 20, HANA);
        assertPage(1, 2, 20, ranking);
        Book top = ranking.getBookList().get(0);
        assertEquals("4101000011", top.getAsin());
        assertTrue(top.isHaving());
        assertEquals(26, top.getAggregate().getUsers());
        assertEquals(3.88f, top.getAggregate().getRating(), 0.001f);
        // HONOUR with no account puts the same book first as ALL does.
        assertEquals("4101000011", booklog.getRanking(Genre.HONOUR, 1, 20, null).getBookList().get(0).getAsin());
        assertEquals(2, booklog.getRanking(Genre.BOOK, 2, 20, HANA).getPage());
        List<Book> comic = booklog.getRanking(Genre.COMIC, 1, 20, "kenji").getBookList();
        assertEquals(3, comic.size());
        assertTrue(find(comic, "4088000011").isHaving());
        assertFalse(find(comic, "4088000033").isHaving());
        for (Genre g : new Genre[] {Genre.PBOOK, Genre.DVD, Genre.MUSIC, Genre.GAME}) {
            // The genre's text is the failure message, so a failure names the genre whose count
            // was wrong.
            assertEquals(g.getText(), 2, booklog.getRanking(g, 1, 20, HANA).getBookList().size());
        }

        // releases, as ReleaseActivity: newest release first
        assertEquals(3, booklog.getRelease(ReleaseGenre.NONE, 1, 20, HANA).getMaxPage());
        BookPager books = booklog.getRelease(ReleaseGenre.BOOK, 1, 20, HANA);
        assertPage(1, 2, 20, books);
        assertEquals(Arrays.asList("4900000001", "4101000055"), asins(books.getBookList()).subList(0, 2));
        assertEquals(18, booklog.getRelease(ReleaseGenre.BOOK, 2, 20, HANA).getBookList().size());
        List<Book> magazines = booklog.getRelease(ReleaseGenre.MAGAZINE, 1, 20, HANA).getBookList();
        assertEquals(Arrays.asList("4910000011", "4910000022"), asins(magazines));
        assertEquals(7, magazines.get(0).getReleaseDateString().length()); // month only
        // Even though the string holds only a month, getReleaseDate still parses it to a Date.
        assertNotNull(magazines.get(0).getReleaseDate());
        ReleaseGenre[] genres = {ReleaseGenre.COMIC, ReleaseGenre.MUSIC, ReleaseGenre.DVD, ReleaseGenre.GAME};
        int[] sizes = {3, 3, 3, 2};
        for (int i = 0; i < genres.length; i++) {
            assertEquals(genres[i].name(), sizes[i], booklog.getRelease(genres[i], 1, 20, null).getBookList().size());
        }

        // reviews, as BooklogManager.requestReviewPager: newest first, 20 a page
        ReviewPager reviews = booklog.getReview("4101000011", 20, 1);
        assertEquals(1, reviews.getPage());
        assertEquals(2, reviews.getMaxPage());
        assertEquals(20, reviews.getReviewList().size());
        Review newest = reviews.getReviewList().get(0);
        assertEquals("reader01", newest.getAccount());
        assertEquals("Reader 1: a lovely, gentle book.", newest.getDescription());
        assertEquals(5, newest.getRank());
        assertNotNull(newest.getCreateOn());
        assertEquals(6, booklog.getReview("4101000011", 20, 2).getReviewList().size());
        // the only review of 4101000044 is on a private entry
        assertEquals(404, responseCode(() -> booklog.getReview("4101000044", 20, 1)));
    }

    @Test
    public void writesShowInLaterReads() throws Exception {
        String asin = "4101000033"; // not on hana's shelf; kenji and sora have it
        Book before = find(booklog.getRanking(Genre.ALL, 1, 20, HANA).getBookList(), asin);
        assertFalse(before.isHaving());
        // Read through kenji's entry, because HANA's own archives for a book she does not have
        // answer 500.
        int fiveStarsBefore = booklog.getArchives("kenji", asin).getAggregate().getRank5();
        assertTrue(booklog.shelfSearch("quiet rivers", SortType.NONE, 1, HANA).getBookList().isEmpty());

        // post, as BooklogManager.requestPostBook: status, no category, no rank, public
        BooklogResult posted = booklog.post(HANA, HANA_PW, asin, null, ReadingStatus.WANT_TO_READ.getStatusNum(), -1, "");
        assertEquals("0", posted.getCode());
        Book entry = (Book) posted.getResultObject("book");
        assertEquals(1, entry.getStatus());
        assertEquals(1, entry.getPublic());
        assertNotNull(entry.getCreateOn());
        assertTrue(entry.isHaving());
        // Posting the same ASIN again is refused with 204, and the shelf stays at 36.
        assertRefused("204", booklog.post(HANA, HANA_PW, asin, null, 1, -1, ""));
        // listed first on the shelf, counted in the ranking, found by the searches
        assertEquals(asin, books(shelf(HANA, HANA_PW, 1)).get(0).getAsin());
        // 35 + 1 = 36, counted across both pages.
        assertEquals(36, books(shelf(HANA, HANA_PW, 1)).size() + books(shelf(HANA, HANA_PW, 2)).size());
        Book after = find(booklog.getRanking(Genre.ALL, 1, 20, HANA).getBookList(), asin);
        assertTrue(after.isHaving());
        assertEquals(before.getAggregate().getUsers() + 1, after.getAggregate().getUsers());
        assertEquals(Arrays.asList(asin), asins(booklog.shelfSearch("quiet rivers", SortType.NONE, 1, HANA).getBookList()));
        assertTrue(booklog.search("9784101000033", ProductGroup.ALL, SortType.NONE, 1, HANA).getBookList().get(0).isHaving());

        // edit, as BookEditActivity: category + status + rank, then the rank alone
        Book edited = (Book) booklog.edit(HANA, HANA_PW, asin, "101", 3, 4, "").getResultObject("book");
        assertEquals("Novels", edited.getCategoryName());
        assertEquals(3, edited.getStatus());
        assertEquals(4, edited.getRank());
        // "-1" and -1 leave the category and status as they were; only the rank changes, to 5.
        edited = (Book) booklog.edit(HANA, HANA_PW, asin, "-1", -1, 5, "").getResultObject("book");
        assertEquals("101", edited.getCategoryId());
        assertEquals(3, edited.getStatus());
        assertEquals(5, edited.getRank());
        // The Novels filter now includes the edited entry.
        assertEquals(4, books(shelf(HANA, HANA_PW, 101, -1, -1, 1)).size());

        // review, memo, quotations: returned beans and the archives read back
        Review review = (Review) booklog.postReview(HANA, HANA_PW, asin, "Rivers I will revisit.").getResultObject("review");
        assertEquals("Rivers I will revisit.", review.getDescription());
        assertEquals(HANA, review.getAccount());
        assertEquals(HANA, booklog.getReview(asin, 20, 1).getReviewList().get(0).getAccount());
        ProtectedMemo memo = (ProtectedMemo) booklog.postProtectedMemo(HANA, HANA_PW, asin, "Signed copy.").getResultObject("memo");
        assertEquals("Signed copy.", memo.getDescription());
        Quotation q1 = (Quotation) booklog.postQuotation(HANA, HANA_PW, asin, "Rivers keep time.", 33).getResultObject("quote");
        assertEquals(33, q1.getPage());
        Quotation q2 = (Quotation) booklog.postQuotation(HANA, HANA_PW, asin, "No page for this one.", 0).getResultObject("quote");
        // A quote posted with page 0 comes back with page -1 in the returned bean.
        assertEquals(-1, q2.getPage());
        Archives a = archives(asin);
        assertEquals(5, a.getBook().getRank());
        assertEquals("Rivers I will revisit.", a.getReview().getDescription());
        // Quotations read back in posting order.
        assertEquals(Arrays.asList(q1.getQuoteId(), q2.getQuoteId()),
                Arrays.asList(a.getQuotationList().get(0).getQuoteId(), a.getQuotationList().get(1).getQuoteId()));
        assertEquals("Signed copy.", booklog.getProtectedMemo(HANA, HANA_PW, asin).getDescription());
        // Posting a review, memo and quotes leaves the user count unchanged. Setting rank 5 adds
        // one to rank5.
        assertEquals(after.getAggregate().getUsers(), a.getAggregate().getUsers());
        assertEquals(fiveStarsBefore + 1, a.getAggregate().getRank5());

        // removing the review (no description) and the memo (empty)
        review = (Review) booklog.postReview(HANA, HANA_PW, asin, "").getResultObject("review");
        assertEquals("", review.getDescription());
        assertNull(archives(asin).getReview());
        // A null memo removes the memo, so the next read returns null.
        booklog.postProtectedMemo(HANA, HANA_PW, asin, null);
        assertNull(booklog.getProtectedMemo(HANA, HANA_PW, asin));

        // private entry (secret "1"): the owner still sees it, others don't
        assertEquals(0, ((Book) booklog.edit(HANA, HANA_PW, asin, "-1", -1, -1, "1").getResultObject("book")).getPublic());
        assertEquals(asin, books(shelf(HANA, HANA_PW, 1)).get(0).getAsin());
        assertNull(find(books(shelf(HANA, "", 1)), asin));

        // the whole shelf private, as SettingsActivity sends it, then public again
        BooklogResult setting = booklog.settingShelf(HANA, HANA_PW, "1");
        assertEquals("0", setting.getCode());
        assertEquals(0, ((Bookshelf) setting.getResultObject("shelf")).getPublic());
        User hidden = shelf(HANA, "", 1);
        assertEquals(0, hidden.getShelf().getPublic());
        assertTrue(books(hidden).isEmpty());
        assertEquals(20, books(shelf(HANA, HANA_PW, 1)).size());
        assertEquals("0", booklog.settingShelf(HANA, HANA_PW, "").getCode());
        assertEquals(1, shelf(HANA, "", 1).getShelf().getPublic());
        assertEquals(20, books(shelf(HANA, "", 1)).size());

        // delete: gone from the shelf, its archives and the shelf search
        assertEquals("0", booklog.delete(HANA, HANA_PW, asin).getCode());
        assertEquals("4101000055", books(shelf(HANA, HANA_PW, 1)).get(0).getAsin());
        assertEquals(500, responseCode(() -> archives(asin)));
        assertTrue(booklog.shelfSearch("quiet rivers", SortType.NONE, 1, HANA).getBookList().isEmpty());
        assertEquals(before.getAggregate().getUsers(), find(booklog.getRanking(Genre.ALL, 1, 20, HANA).getBookList(), asin).getAggregate().getUsers());
    }

    @Test
    public void errorPaths() throws Exception {
        // unknown account and wrong password: auth answers 102 / 103, sign-in says no
        assertRefused("102", booklog.auth("nobody", "nopass1"));
        assertRefused("103", booklog.auth(HANA, "wrongpass"));
        assertFalse(BooklogManager.authorization("nobody", "nopass1"));
        assertFalse(BooklogManager.authorization(HANA, "wrongpass"));
        assertTrue(BooklogManager.authorization(HANA, HANA_PW));
        // the shelf of an unknown account, and a shelf asked with a wrong password
        assertEquals(404, responseCode(() -> shelf("nobody", "", 1)));
        assertEquals(404, responseCode(() -> booklog.getProfile("nobody")));
        assertTrue(thrown(() -> shelf(HANA, "wrongpass", 1)) instanceof AuthenticationException);
        assertTrue(thrown(() -> booklog.post(HANA, "wrongpass", "4101000033", null, 1, -1, "")) instanceof AuthenticationException);

        // a book not on the shelf: archives answer 500 ("book not found"), writes 304
        assertEquals(500, responseCode(() -> archives("4101000033")));
        assertEquals(500, responseCode(() -> booklog.getArchives("kenji", "4088000022")));
        assertEquals(500, responseCode(() -> booklog.getArchives(HANA, "4101000044"))); // private entry
        assertRefused("304", booklog.edit(HANA, HANA_PW, "4101000033", "-1", 3, -1, ""));
        assertRefused("304", booklog.delete(HANA, HANA_PW, "4101000033"));
        assertRefused("304", booklog.postReview(HANA, HANA_PW, "4101000033", "Not mine."));
        assertRefused("304", booklog.postProtectedMemo(HANA, HANA_PW, "4101000033", "Not mine."));
        assertRefused("304", booklog.postQuotation(HANA, HANA_PW, "4101000033", "Not mine.", 1));
        // 303: the ASIN is unknown. 305: category 201 is not one of HANA's categories, 101 to 103.
        assertRefused("303", booklog.post(HANA, HANA_PW, "B0NOSUCH01", null, 1, -1, ""));
        assertRefused("305", booklog.edit(HANA, HANA_PW, "4101000011", "201", -1, -1, ""));

        // maintenance: every call throws BooklogMaintenanceException (503), sign-in passes it on
        api.setMaintenance(true);
        // One call from each path: sign-in, a read without credentials and a write with
        // credentials.
        Call[] calls = {() -> BooklogManager.authorization(HANA, HANA_PW), () -> booklog.getRanking(Genre.ALL, 1, 20, null),
            () -> booklog.post(HANA, HANA_PW, "4101000033", null, 1, -1, "")};
        for (Call call : calls) {
            // The cast fails the test if any other exception type comes back.
            assertEquals(503, ((BooklogMaintenanceException) thrown(call)).getResponseCode());
        }
        api.setMaintenance(false);
        // The count is back at 35, which shows that the post made during maintenance added
        // nothing.
        assertEquals(35, books(shelf(HANA, HANA_PW, 1)).size() + books(shelf(HANA, HANA_PW, 2)).size());
    }

    /**
     * Category names in list order, to compare against the expected order.
     */
    private static List<String> names(List<Category> categories) {
        List<String> out = new ArrayList<>();
        for (Category c : categories) {
            out.add(c.getName());
        }
        return out;
    }
}
