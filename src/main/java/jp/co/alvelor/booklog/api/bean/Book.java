/*
 * Holds one catalogue item (book, DVD, music or game) together with the shelf data around it, its
 * creator lists, image sizes and any reviews attached to it, plus the key-name constants for each
 * field. Two setters do more than store a value: setCreateOnString also parses the timestamp into
 * a Date, and setGenreId turns a numeric code string into a Genre. The creator lists are created
 * on first use and keep each name once, in first-added order. Equality and hashing depend only on
 * the ASIN, so two Books with the same ASIN count as one in hash-based collections. The attached
 * View is transient and is dropped when a Book is serialized.
 */
package jp.co.alvelor.booklog.api.bean;

import android.view.View;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.alvelor.booklog.api.Genre;
import jp.co.alvelor.booklog.api.ProductGroup;

public class Book implements Serializable {
	
	/**
	 * Changing this value stops Books serialized under the old value from being deserialized.
	 */
	private static final long serialVersionUID = 2155704635915873771L;
	
	public static final String KEY_BOOK_ARRAY			= "books";
	public static final String KEY_ITEM					= "item";
	public static final String KEY_BOOK					= "book";
	public static final String KEY_BOOK_ID				= "book_id";
	public static final String KEY_CATEGORY_ID			= "category_id";
	public static final String KEY_GENRE				= "genre";
	public static final String KEY_GENRE_ID				= "genre_id";
	public static final String KEY_CATEGORY_NAME		= "category_name";
	public static final String KEY_STATUS				= "status";
	public static final String KEY_RANK					= "rank";
	public static final String KEY_CREATE_ON			= "create_on";
	public static final String KEY_PUBLIC				= "public";
	public static final String KEY_ASIN					= "asin";
	public static final String KEY_ISBN					= "isbn";
	public static final String KEY_URL					= "url";
	public static final String KEY_RAKUTEN_URL			= "rakuten_url";
	public static final String KEY_AMAZON_URL			= "amazon_url";
	public static final String KEY_TITLE				= "title";
	public static final String KEY_CREATER				= "creator";
	public static final String KEY_AUTHOR				= "author";
	public static final String KEY_ARTIST				= "artist";
	public static final String KEY_ACTOR				= "actor";
	public static final String KEY_DIRECTOR				= "director";
	public static final String KEY_IMAGEURL				= "image";
	public static final String KEY_IMAGEWIDTH			= "width";
	public static final String KEY_IMAGEHEIGHT			= "height";
	public static final String KEY_ISADULT				= "isAdult";
	public static final String KEY_SMALLIMAGEURL		= "SmallImageURL";
	public static final String KEY_PRODUCTGROUP			= "ProductGroup";
	/**
	 * This key and the next differ only in letter case; string keys are case-sensitive, so they
	 * are two distinct keys.
	 */
	public static final String KEY_BINDING				= "binding";
	public static final String KEY_BINDING_2			= "Binding";
	public static final String KEY_MANUFACTURER			= "Manufacturer";
	public static final String KEY_RELEASEDATE			= "ReleaseDate";
	public static final String KEY_OFFERPRICE			= "OfferPrice";
	public static final String KEY_NUMBEROFPAGES		= "NumberOfPages";
	public static final String KEY_HAVING				= "having";
	
	/**
	 * Four-digit year, two-digit month and day, then 24-hour time with seconds, separated by one
	 * space.
	 */
	private static final String CREATE_ON_DATE_FORMAT	= "yyyy-MM-dd HH:mm:ss";
	
	private String					id					= null;
	private String					categoryId			= null;
	/**
	 * The default matches the fallback branch of setGenreId, so an item whose genre was never set
	 * reads the same as one with an unknown code.
	 */
	private Genre					genreId				= Genre.BOOK;
	private String					categoryName		= null;
	private int 					status				= -1;
	private int 					rank				= 0;
	/**
	 * The raw string and its parsed Date form a pair; createOn is only ever derived from the
	 * string inside setCreateOnString.
	 */
	private String					createOnString		= null;
	private Date 					createOn			= null;
	private int						isPublic			= 0;
	private String					asin				= null;
	private String					isbn				= null;
	private String					url					= null;
	private String					rakutenUrl			= null;
	private String					amazonUrl			= null;
	private String					title				= null;
	/**
	 * Each list stays null until its first add or get call; remove calls handle the null case
	 * themselves.
	 */
	private List<String>			authorList			= null;
	private List<String>			artistList			= null;
	private List<String>			actorList			= null;
	private List<String>			directorList		= null;
	private List<String>			createrList			= null;
	/**
	 * These display strings are set separately from the lists above; nothing in this class builds
	 * one from the other.
	 */
	private String					authorString		= null;
	private String					artistString		= null;
	private String					actorString			= null;
	private String					directorString		= null;
	private String					createrString		= null;
	private String 					imageUrl			= null;
	private int						imageWidth			= 0;
	private int						imageHeight			= 0;
	private String					smallImageUrl		= null;
	private int						smallImageWidth		= 0;
	private int						smallImageHeight	= 0;
	private ProductGroup			productGroup		= ProductGroup.NONE;
	private String 					binding				= null;
	private String					manufacturer		= null;
	private String					releaseDateString	= null;
	private Date					releaseDate			= null;
	private String					offerPrice			= null;
	private boolean					isAdult				= false;
	/**
	 * View is not Serializable, so this field must stay transient for Book to serialize; after
	 * deserialization it is null until setView is called again.
	 */
	private transient	View		view				= null;	
	private boolean					having				= false;
	private Aggregate				aggregate			= null;
	/**
	 * Null until the first addReview, and there is no getter for it in this class.
	 */
	private List<Review> 			reviewList			= null;
	private BookType				bookType			= BookType.NORMAL;
	
	
	/**
	 * Repeats the field initializer, so both constructors leave bookType set explicitly.
	 */
	public Book() {
		this.bookType = BookType.NORMAL;
	}
	
	
	
	public Book(BookType bookType) {
		this.bookType = bookType;
	}
	
	
	public BookType getBookType() {
		return this.bookType;
	}
	
	
	public void setBookType(BookType type) {
		this.bookType = type;
	}
	
	
	
	/**
	 * A null or empty list does nothing; otherwise each review is appended in order through
	 * addReview, without the duplicate check the creator lists use.
	 */
	public void addReviewList(List<Review> list) {
		if (list != null && list.size() > 0) {
			for (Review review : list) {
				addReview(review);
			}
		}
	}
	
	
	/**
	 * Creates the list on first use; duplicate and null reviews are both accepted.
	 */
	public void addReview(Review review) {
		if (this.reviewList == null) {
			this.reviewList = new ArrayList<Review>();
		}
		this.reviewList.add(review);
	}
	
	
	public View getView() {
		return this.view;
	}
	
	
	public void setView(View view) {
		this.view = view;
	}
	
	
	public String getId() {
		return this.id;
	}
	
	
	public void setId(String id) {
		this.id = id;
	}
	
	
	public String getCategoryId() {
		return this.categoryId;
	}
	
	
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	
	
	public Genre getGenreId() {
		return this.genreId;
	}
	
	
	/**
	 * Maps the code strings "6", "7" and "8" to DVD, MUSIC and GAME; any other string goes to
	 * BOOK, so "7" gives MUSIC and "1" gives BOOK. A null argument throws NullPointerException,
	 * because equals is called on the argument itself.
	 */
	public void setGenreId(String genreId) {
		if (genreId.equals("6")) {
			this.genreId = Genre.DVD;
		}
		else if (genreId.equals("7")) {
			this.genreId = Genre.MUSIC;
		}
		else if (genreId.equals("8")) {
			this.genreId = Genre.GAME;
		}
		else {
			this.genreId = Genre.BOOK;
		}
	}
	
	
	public String getCategoryName() {
		return this.categoryName;
	}
	
	
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	
	public int getStatus() {
		return this.status;
	}
	
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public int getRank() {
		return this.rank;
	}
	
	
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	
	public String getCreateOnString() {
		return this.createOnString;
	}
	
	
	/**
	 * Always stores the raw string, but parses only when it is non-empty; a null or empty string
	 * leaves createOn holding whatever Date it had before.
	 */
	public void setCreateOnString(String createOnString) {
		this.createOnString = createOnString;
		
		if (this.createOnString != null && this.createOnString.length() > 0) {
			// A new formatter is created on each call because SimpleDateFormat is not thread-safe.
			// Parsing uses the default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat(CREATE_ON_DATE_FORMAT);
			try {
				// parse reads from the start of the string, so anything after the seconds is
				// ignored; text that does not match the pattern lands in the catch and clears
				// createOn.
				this.createOn = dateFormat.parse(this.createOnString);
			}
			catch (ParseException e) {
				this.createOn = null;
			}
		}
	}
	
	
	public Date getCreateOn() {
		return this.createOn;
	}
	
	
	public int getPublic() {
		return this.isPublic;
	}
	
	
	public void setPublic(int isPublic) {
		this.isPublic = isPublic;
	}
	
	
	/**
	 * The contains check uses equals, so adding "A", "B", "A" leaves [A, B]; null can also be
	 * added, once.
	 */
	public void addAuthor(String author) {
		if (this.authorList == null) {
			this.authorList = new ArrayList<String>();
		}
		
		if (!this.authorList.contains(author)) {
			this.authorList.add(author);
		}
	}
	
	
	/**
	 * Returns false when the list was never created; because adds skip duplicates, one remove
	 * clears the name completely.
	 */
	public boolean removeAuthor(String author) {
		if (this.authorList != null) {
			return this.authorList.remove(author);
		}
		
		return false;
	}
	
	
	/**
	 * Returns the live list, not a copy, so a caller that adds to it directly skips the duplicate
	 * check in addAuthor.
	 */
	public List<String> getAuthorList() {
		if (this.authorList == null) {
			this.authorList = new ArrayList<String>();
		}
		
		return this.authorList;
	}
	
	
	/**
	 * Same lazy-create and skip-duplicate rule as addAuthor, applied to the artist list.
	 */
	public void addArtist(String artist) {
		if (this.artistList == null) {
			this.artistList = new ArrayList<String>();
		}
		
		if (!this.artistList.contains(artist)) {
			this.artistList.add(artist);
		}
	}
	
	
	public boolean removeArtist(String artist) {
		if (this.artistList != null) {
			return this.artistList.remove(artist);
		}
		
		return false;
	}
	
	
	public List<String> getArtistList() {
		if (this.artistList == null) {
			this.artistList = new ArrayList<String>();
		}
		
		return this.artistList;
	}
	
	
	public void addActor(String actor) {
		if (this.actorList == null) {
			this.actorList = new ArrayList<String>();
		}
		
		if (!this.actorList.contains(actor)) {
			this.actorList.add(actor);
		}
	}
	
	
	public boolean removeActor(String actor) {
		if (this.actorList != null) {
			return this.actorList.remove(actor);
		}
		
		return false;
	}
	
	
	public List<String> getActorList() {
		if (this.actorList == null) {
			this.actorList = new ArrayList<String>();
		}
		
		return this.actorList;
	}
	
	
	/**
	 * Same rule as addAuthor; the director list only changes through these methods or through the
	 * live list that getDirectorList returns.
	 */
	public void addDirector(String director) {
		if (this.directorList == null) {
			this.directorList = new ArrayList<String>();
		}
		
		if (!this.directorList.contains(director)) {
			this.directorList.add(director);
		}
	}
	
	
	public boolean removeDirector(String director) {
		if (this.directorList != null) {
			return this.directorList.remove(director);
		}
		
		return false;
	}
	
	
	public List<String> getDirectorList() {
		if (this.directorList == null) {
			this.directorList = new ArrayList<String>();
		}
		
		return this.directorList;
	}
	
	
	/**
	 * Data read under KEY_CREATER ("creator") belongs in this list.
	 */
	public void addCreater(String creator) {
		if (this.createrList == null) {
			this.createrList = new ArrayList<String>();
		}
		
		if (!this.createrList.contains(creator)) {
			this.createrList.add(creator);
		}
	}
	
	
	public boolean removeCreater(String creator) {
		if (this.createrList != null) {
			return this.createrList.remove(creator);
		}
		
		return false;
	}
	
	
	public List<String> getCreaterList() {
		if (this.createrList == null) {
			this.createrList = new ArrayList<String>();
		}
		
		return this.createrList;
	}
	
	
	public String getAuthorString() {
		return this.authorString;
	}
	
	
	public void setAuthorString(String authorString) {
		this.authorString = authorString;
	}
	
	
	public String getArtistString() {
		return this.artistString;
	}
	
	
	public void setArtistString(String artistString) {
		this.artistString = artistString;
	}
	
	
	public String getActorString() {
		return this.actorString;
	}
	
	
	public void setActorString(String actorString) {
		this.actorString = actorString;
	}
	
	
	public String getDirectorString() {
		return this.directorString;
	}
	
	
	public void setDirectorString(String directorString) {
		this.directorString = directorString;
	}
	
	
	public String getCreaterString() {
		return this.createrString;
	}
	
	
	public void setCreaterString(String createrString) {
		this.createrString = createrString;
	}
	
	
	public String getAsin() {
		return this.asin;
	}
	
	
	/**
	 * Because equals and hashCode use the ASIN, changing it on a Book already stored in a HashSet
	 * or HashMap leaves that entry under the old hash, where it can no longer be found.
	 */
	public void setAsin(String asin) {
		this.asin = asin;
	}
	
	
	public String getISBN() {
		return this.isbn;
	}
	
	
	public void setISBN(String isbn) {
		this.isbn = isbn;
	}
	
	
	public String getUrl() {
		return this.url;
	}
	
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	
	public String getRakutenUrl() {
		return this.rakutenUrl;
	}
	
	
	public void setRakutenUrl(String url) {
		this.rakutenUrl = url;
	}
	
	
	public String getAmazonUrl() {
		return this.amazonUrl;
	}
	
	
	public void setAmazonUrl(String url) {
		this.amazonUrl = url;
	}
	
	
	public String getTitle() {
		return this.title;
	}
	
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	public String getImageUrl() {
		return this.imageUrl;
	}
	
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	
	public int getImageHeight() {
		return this.imageHeight;
	}
	
	
	public void setImageHeight(int height) {
		this.imageHeight = height;
	}
	
	
	public int getImageWidth() {
		return this.imageWidth;
	}
	
	
	public void setImageWidth(int width) {
		this.imageWidth = width;
	}
	
	
	public String getSmallImageUrl() {
		return this.smallImageUrl;
	}
	
	
	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}
	
	
	public int getSmallImageHeight() {
		return this.smallImageHeight;
	}
	
	
	public void setSmallImageHeight(int height) {
		this.smallImageHeight = height;
	}
	
	
	public int getSmallImageWidth() {
		return this.smallImageWidth;
	}
	
	
	public void setSmallImageWidth(int width) {
		this.smallImageWidth = width;
	}
	
	
	public ProductGroup getProductGroup() {
		return this.productGroup;
	}
	
	
	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
	}


	public String getBinding() {
		return this.binding;
	}
	
	
	public void setBinding(String binding) {
		this.binding = binding;
	}
	
	
	public String getManufacturer() {
		return this.manufacturer;
	}
	
	
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
	
	
	public String getReleaseDateString() {
		return this.releaseDateString;
	}
	
	
	/**
	 * Unlike setCreateOnString, this does not parse; releaseDate must be set on its own through
	 * setReleaseDate.
	 */
	public void setReleaseDateString(String releaseDateString) {
		this.releaseDateString = releaseDateString;
	}
	
	
	public Date getReleaseDate() {
		return this.releaseDate;
	}
	
	
	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}
	
	
	public String getOfferPrice() {
		return this.offerPrice;
	}
	
	
	public void setOfferPrice(String offerPrice) {
		this.offerPrice = offerPrice;
	}
	
	
	public boolean isAdult() {
		return this.isAdult;
	}
	
	
	public void setAdult(boolean isAdult) {
		this.isAdult = isAdult;
	}
	
	
	public boolean isHaving() {
		return this.having;
	}
	
	
	public void setHaving(boolean having) {
		this.having = having;
	}
	
	
	public Aggregate getAggregate() {
		return this.aggregate;
	}
	
	
	public void setAggregate(Aggregate aggregate) {
		this.aggregate = aggregate;
	}
	

	/**
	 * Compares ASINs only. Two Books without an ASIN are equal; one without and one with are not.
	 */
	@Override
	public boolean equals(Object o) {
		// Identity returns true at once; a null or non-Book argument fails the instanceof test and
		// yields false.
		boolean b = (o == this);
		if (!b) {
			if (!(o instanceof Book)) {
				b = false;
			}
			else {
				Book book = (Book)o;
				// The null branch makes the comparison null-safe: a null ASIN matches only another
				// null ASIN.
				b = this.asin == null ? book.getAsin() == null : this.asin.equals(book.getAsin());
			}
		}
		
		return b;
	}
	
	
	/**
	 * This must agree with equals: a Book without an ASIN hashes to 0.
	 */
	@Override
	public int hashCode() {
        return this.asin == null ? 0 : this.asin.hashCode();
    }
}
