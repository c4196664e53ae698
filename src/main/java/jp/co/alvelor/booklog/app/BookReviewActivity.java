/*
 * Shows one book, passed in the intent extra "book": its cover image, title, author, publisher
 * line, rating and registration toggle, above a list of other users' reviews that loads page by
 * page. onCreate fills the header and starts a ReviewRequestThread. That thread asks
 * BooklogManager for the page after prevReviewPager and posts the result, or the exception it
 * caught, to reviewHandler on the UI thread. reviewHandler passes each page to addReviews, which
 * appends it to reviewAdapter with a trailing SEE_MORE row while more pages remain; tapping that
 * row starts the next request. The buttons stay disabled from the first request until its reply
 * arrives.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.DecimalFormat;
import java.util.List;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.bean.Aggregate;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.Review;
import jp.co.alvelor.booklog.api.bean.ReviewPager;
import jp.co.alvelor.booklog.api.bean.ReviewType;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.app.widget.BookReviewAdapter;
import jp.co.alvelor.booklog.app.widget.OnBookImageClickListener;
import jp.co.alvelor.booklog.app.widget.OnBookRegistrationCheckedChangeListener;
import jp.co.alvelor.booklog.util.StringUtil;

/**
 * The activity that user want to show book's review detail.
 *
 */
public class BookReviewActivity extends Activity {
	
	/**
	 * Value of handle_key in messages to bookReviewHandler that makes it open the book image
	 * dialog; it is handed to the image click listener below.
	 */
	private static final int HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG = 1;

	/**
	 * The session starts in onCreate, and the buy button logs an event through this tracker.
	 */
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Read from the "book" extra. It is null when the activity starts without extras, and then
	 * nothing else on the screen is set up.
	 */
	private Book mBook = null;
	/**
	 * The last page added to the list. It decides the next page number to request, and it lets
	 * addReviews drop repeated or older pages.
	 */
	private ReviewPager prevReviewPager = null;
	/**
	 * Created on the first page, so the list view gets its adapter only once.
	 */
	private BookReviewAdapter reviewAdapter = null;
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * handles its messages there.
	 */
	private Handler bookReviewHandler = new Handler() {
		
		public void handleMessage(Message message) {
			// Unknown keys fall to default; in every case the progress dialog is closed
			// afterwards.
			int handleKey = message.getData().getInt("handle_key");
			switch(handleKey) {				
				case HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG:
					BooklogUtil.showBookImageDialog(message, BookReviewActivity.this);
					break;
							
				default:
					break;
			}
			BooklogUtil.closeProgressDialog(BookReviewActivity.this);
		}
	};
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Lets BooklogUtil redraw the book image dialog for the new configuration, such as after a
		// rotation.
		BooklogUtil.redrawBookImageDialog(this);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // Must come before setContentView, because Android rejects window features requested after
        // content is added. This feature backs the setProgressBarIndeterminateVisibility call
        // below.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(getText(R.string.title_user_reviews));
        setContentView(R.layout.book_review);
        
        
        try {
			// Ads load only for a guest with no current account, or when the bookshelf owner's
			// plan id is 0.
			if(BooklogUserManager.getCurrentUserAccount(this) == null || BooklogUserManager.getBookshelfOwner().getPlanId() == 0) {
				/**
				 * Show the ad banner
				 */
				AdView adView = (AdView)findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			}	
			
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", 10, this);
        tracker.trackPageView("/bookReviewActivity");
        
        Bundle extras = getIntent().getExtras();
        
        // Without extras, the header, list and buttons are left as the layout has them and no
        // reviews are requested.
        if(extras != null) {
        	mBook = (Book)extras.get("book");
        	
        	final ImageView bookImageView = (ImageView)findViewById(R.id.book_image);
        	// An image not cached on the shelf is fetched on a worker thread, then shown on the UI
        	// thread.
        	new Thread() {
        		@Override
        		public void run() {
		        	// The shelf copy is tried first. Only on a miss is the image fetched from the
		        	// small image URL, which is why this runs off the UI thread.
		        	Bitmap image = ImageManager.getBookshelfImage(mBook, BookReviewActivity.this);
		        	if(image == null) {
		        		String bookImageUrl = mBook.getSmallImageUrl();
		        		image = ImageManager.requestBookImage(bookImageUrl);
		        	}
		        	final Bitmap shown = image;
		        	runOnUiThread(new Runnable() {
		        		@Override
		        		public void run() {
				        	// A null bitmap, or one 5 pixels wide or less, gets the no-image
				        	// picture instead; for example, a download 1 pixel wide shows
				        	// no-image.
				        	if(shown != null && shown.getWidth() > 5){           		
				        		bookImageView.setImageBitmap(shown);
				        	} else {
				        		bookImageView.setImageBitmap(ImageManager.getNoImageSmall(BookReviewActivity.this));
				        	}
		        		}
		        	});
        		}
        	}.start();
        	
        	// The listener receives bookReviewHandler and HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG, the
        	// key that this handler maps to showing the image dialog.
        	bookImageView.setOnClickListener(new OnBookImageClickListener(mBook, bookReviewHandler, HANDLE_KEY_SHOW_BOOK_IMAGE_DIALOG, this));
        	
        	TextView bookTitleView = (TextView)findViewById(R.id.book_title);
        	bookTitleView.setText(mBook.getTitle());
        	
        	TextView authorView = (TextView)findViewById(R.id.book_author);
        	authorView.setText(BooklogUtil.getAuthor(mBook));
        	
        	// Builds "manufacturer/binding/price" with " - " for each missing part. For example,
        	// manufacturer "A", an empty binding and price "500" give "A/ - /500".
        	String bookInfo = "";
        	
        	bookInfo += StringUtil.isNullOrEmpty(mBook.getManufacturer()) ? " - " : mBook.getManufacturer();
        	bookInfo += "/" + (StringUtil.isNullOrEmpty(mBook.getBinding()) ? " - " : mBook.getBinding());
        	bookInfo += "/" + (StringUtil.isNullOrEmpty(mBook.getOfferPrice()) ? " - " : mBook.getOfferPrice());
        	
        	TextView bookInformationView = (TextView)findViewById(R.id.book_information);
        	bookInformationView.setText(bookInfo);
        	
        	RatingBar ratingStarView = (RatingBar)findViewById(R.id.book_rating_average);
        	Aggregate aggregate = mBook.getAggregate();
        	// Without aggregate data, the count and average texts keep their layout values, and
        	// the stars are hidden but still take up their space.
        	if(aggregate != null) {
	        	TextView bookRegisterUserNumView = (TextView)findViewById(R.id.book_register_user_num);
	        	bookRegisterUserNumView.setText(aggregate.getUsers() + getText(R.string.text_number_of_user_registration).toString());
	        	
	        	TextView ratingAverageTextView = (TextView)findViewById(R.id.book_rating_average_text);
	        	// Shows two decimals with at least one integer digit: a rating of 3.5 shows as
	        	// "(3.50)" and 0.4 as "(0.40)".
	        	ratingAverageTextView.setText(getText(R.string.text_rating) + "(" + new DecimalFormat("#0.00").format(aggregate.getRating()) + ")");        	
	        	ratingStarView.setRating(aggregate.getRating());
	        	ratingStarView.setVisibility(View.VISIBLE);
        	} else {
        		ratingStarView.setVisibility(View.INVISIBLE);
        	}
        	
        	final ToggleButton btnRegistration = (ToggleButton)findViewById(R.id.button_is_register);
        	// The listener is cleared first so that the setChecked below, which shows whether the
        	// book is already held, does not fire a registration change.
        	btnRegistration.setOnCheckedChangeListener(null);
        	
        	if(BooklogUserManager.getCurrentUserAccount(this) != null) {
        		btnRegistration.setChecked(mBook.isHaving());
        		btnRegistration.setOnCheckedChangeListener(new OnBookRegistrationCheckedChangeListener(mBook, BookReviewActivity.this));
        	} else {
        		// Guests cannot register books, and setButtonEnabled keeps the toggle disabled for
        		// them as well.
        		btnRegistration.setEnabled(false);
        	}
        	
        	final Button btnBuy = (Button)findViewById(R.id.button_buy);           	
        	btnBuy.setOnClickListener(new View.OnClickListener() {

				/* (non-Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(View v) {
					tracker.trackEvent("rankingActivity", "button", "buy", -1);
	        		
					// Opens this book's purchase page, keyed by its ASIN, in the browser.
					BooklogUtil.startBrowser("http://shelf.example/buy/1/" + mBook.getAsin(), BookReviewActivity.this);
				}
        		
        	});
        	
        	// Reset so that the first ReviewRequestThread asks for page 1.
        	prevReviewPager = null;
        	
        	setProgressBarIndeterminateVisibility(true);
        	
        	TextView emptyTextView = (TextView)findViewById(R.id.review_list_empty);
        	// The empty view shows the loading text until rows arrive; reviewHandler replaces it
        	// when no pager comes back.
        	emptyTextView.setText(R.string.text_now_loading);
        	
        	ListView reviewListView = (ListView)findViewById(R.id.review_list);
        	reviewListView.setEmptyView(emptyTextView);
        	reviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView,
						View view, int position, long id) {
					
					Review review = (Review)reviewAdapter.getItem(position);
					
					// The SEE_MORE row requests the next page behind a progress dialog, which
					// reviewHandler closes. A normal review opens the reviewer's bookshelf in
					// BookshelfActivity after the search condition is reset.
					if(review.getReviewType() == ReviewType.SEE_MORE) {
						BooklogUtil.showProgressDialog(R.string.message_please_wait, BookReviewActivity.this);
						
						new ReviewRequestThread().start();
					} else if(review.getReviewType() == ReviewType.NORMAL) {
						BooklogUtil.resetSearchCondition(BookReviewActivity.this);

						Intent intent = new Intent(BookReviewActivity.this, BookshelfActivity.class);
						intent.putExtra("account", review.getAccount());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						startActivity(intent);
					}
					
				}
        	});
        	
        	// The buttons stay disabled until reviewHandler receives the first reply.
        	setButtonEnabled(false);
        	new ReviewRequestThread().start();
			
			
        }
    }
    
    /**
     * add the reviews to the list
     * @param reviewPager the ReviewPager will be displayed
     */
    private void addReviews(ReviewPager reviewPager) {
    	
    	// A page that does not come after the last one shown is emptied and ignored, for example a
    	// second reply for page 2 when page 2 was already added. prevReviewPager then stays as it
    	// was.
    	if(this.prevReviewPager != null && reviewPager.getPage() <= this.prevReviewPager.getPage()) {
    		reviewPager.clear();
    	} else {
    	
	    	ListView reviewListView = (ListView)findViewById(R.id.review_list);
	    	List<Review> reviewList = reviewPager.getReviewList();
	    	
	    	if(this.reviewAdapter == null) {
	    		this.reviewAdapter = new BookReviewAdapter(this, R.layout.book_review_item);
	    		reviewListView.setAdapter(this.reviewAdapter);
		    }
	    	
	    	// While pages remain, the marker row is appended to this page's list so it lands after
	    	// that page's reviews. For example, page 1 of 3 gets a marker and page 3 of 3 does
	    	// not.
	    	if(reviewPager.getPage() < reviewPager.getMaxPage()) {
	    		reviewList.add(new Review(ReviewType.SEE_MORE));
	    	}
	    	
	    	// Takes the previous page's marker off the adapter before the new rows go in, so at
	    	// most one SEE_MORE row stays, and it is always last.
	    	removeSeeMoreView();
	    	
	    	if(reviewList != null && reviewList.size() > 0) {	    		
	    		for(Review review : reviewList) {
	    			String reviewText = review.getDescription();
	    			// "\r\n" line breaks in the review text are turned into the platform line
	    			// separator before display.
	    			if(reviewText != null &&reviewText.contains("\r\n")) {
	    				reviewText = reviewText.replaceAll("\r\n", System.getProperty("line.separator"));
	    				review.setDescription(reviewText);
	    			}
	    			this.reviewAdapter.add(review);
	    		}
	    	}
	    	
	    	// Only a page that was added becomes the reference for the next request.
	    	this.prevReviewPager = reviewPager;
    	}
    }
    
    private void removeSeeMoreView() {
    	// Only the last row is checked, because addReviews always appends the marker last.
    	if(this.reviewAdapter != null && this.reviewAdapter.getCount() > 0) {
    		Review lastReview = this.reviewAdapter.getItem(this.reviewAdapter.getCount() - 1);
    		if(lastReview.getReviewType() == ReviewType.SEE_MORE) {
    			this.reviewAdapter.remove(lastReview);	
    		}
    	}
    }
    
    /**
     * Set the availability of the buttons in this activity
     * @param enabled Availability of this activity
     */
    private void setButtonEnabled(boolean enabled) {
    	final ToggleButton btnRegistration = (ToggleButton)findViewById(R.id.button_is_register);
    	// Enabling never turns the registration toggle on for a guest.
    	if(BooklogUserManager.getCurrentUserAccount(this) != null) {
    		btnRegistration.setEnabled(enabled);
    	} else {
    		btnRegistration.setEnabled(false);
    	}

    	final Button btnBuy = (Button)findViewById(R.id.button_buy);
    	btnBuy.setEnabled(enabled);
    }
    
    /**
     * The thread that connects the API server to get the book's reviews.
     */
    private class ReviewRequestThread extends Thread {
    	@Override
    	public void run() {
    		
    		Message message = new Message();
    		Bundle bundle = new Bundle();

    		// Page 1 when nothing is shown yet, otherwise the page after the last one added; for
    		// example, last page 2 of 5 gives 3. When the last page shown is already the maximum,
    		// the thread returns without posting any message.
    		int page = 1;
    		
    		if(prevReviewPager != null) {
    			if(prevReviewPager.getPage() >=  prevReviewPager.getMaxPage()) {
    				return;
    			} else {
    				page = prevReviewPager.getPage() + 1;
    			}
    		}
    		
    		try {
		    	// The network call happens here, off the UI thread.
		    	ReviewPager reviewPager = BooklogManager.requestReviewPager(mBook, page);
		    	if(reviewPager != null) {
		    		// Every outcome is posted under the same key "reviewpager": the pager, the
		    		// caught exception, or the string "NULL" when no pager came back.
		    		// reviewHandler tells them apart by type.
		    		bundle.putSerializable("reviewpager", reviewPager);
		    	} else {
		    		bundle.putString("reviewpager", "NULL");
		    	}
    		} catch(BooklogMaintenanceException e) {
    			bundle.putSerializable("reviewpager", e);
    		} catch(ConnectException e) {
    			bundle.putSerializable("reviewpager", e);
    		}
	    		    	
	    	message.setData(bundle);
	    	reviewHandler.sendMessage(message);
    	}
    }
    
    /**
     * Created during construction, so it runs on the main thread, where the list and the other
     * views can be touched.
     */
    private Handler reviewHandler = new Handler() {
    	
    	@Override
    	public void handleMessage(Message msg) {
    		
    		Bundle data = msg.getData();
    		
    		if(data.containsKey("reviewpager")) {
    			Object responseReviewPager = data.get("reviewpager");
    			// A "NULL" string reply lands in the last branch, which shows the no-reviews text
    			// and removes the SEE_MORE row.
    			if(responseReviewPager instanceof ReviewPager) {
    				addReviews((ReviewPager)responseReviewPager);
    			} else if(responseReviewPager instanceof BooklogMaintenanceException) {
    				BooklogUtil.showMaintenanceDialog(BookReviewActivity.this);
    			} else if(responseReviewPager instanceof ConnectException) {
    				BooklogUtil.showToast(R.string.error_message_connection_failed, BookReviewActivity.this);
    			} else {
	    			TextView emptyTextView = (TextView)findViewById(R.id.review_list_empty);
	    			emptyTextView.setText(R.string.text_no_reviews);
	    			
	    			removeSeeMoreView();
	    		}
	    		
    			// The buttons are re-enabled for every reply that carries the key, errors
    			// included.
    			setButtonEnabled(true);
    		}
    		
    		// Closes the dialog shown for a SEE_MORE tap; the reply to the first request also
    		// passes through here.
    		BooklogUtil.closeProgressDialog(BookReviewActivity.this);
    	}
    };
}
