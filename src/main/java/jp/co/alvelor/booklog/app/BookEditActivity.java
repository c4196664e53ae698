/*
 * Shows one shelved book for editing and sends each change to the server on a worker thread.
 * onCreate reads the Archives extra into the book, review, protected memo and quotation fields,
 * and initViews binds the layout from those fields. Each edit-menu row has a reset method that
 * draws its text and attaches a click listener. Rating, status, category, secret and delete
 * choices start a worker thread that reports back through bookEditHandler with a handle_key; that
 * branch updates the book and redraws the row only when the result code is "0". Review, quotation
 * and memo edits open other activities, and onActivityResult stores what they return and redraws
 * those rows.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.alvelor.booklog.api.bean.Aggregate;
import jp.co.alvelor.booklog.api.bean.Archives;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.api.bean.Category;
import jp.co.alvelor.booklog.api.bean.ProtectedMemo;
import jp.co.alvelor.booklog.api.bean.Quotation;
import jp.co.alvelor.booklog.api.bean.Review;
import jp.co.alvelor.booklog.api.bean.User;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.app.util.SettingsManager;
import jp.co.alvelor.booklog.app.widget.OnBookImageClickListener;
import jp.co.alvelor.booklog.app.worker.DeleteBookThread;
import jp.co.alvelor.booklog.app.worker.EditBookRequestThread;
import jp.co.alvelor.booklog.util.StringUtil;

/**
 * 本エディットページ
 */
public class BookEditActivity extends Activity {

    /** 本情報 */
    private Book mBook = null;
    /** レビュー情報 */
    private Review mReview = null;
    /** 鍵付きメモ */
    private ProtectedMemo mProtectedMemo = null;
    /** 引用 */
    private ArrayList<Quotation> mQuotationList = null;

    // five stars, four stars, three stars, two stars, one star, no rate
    private static final int INDEX_RATING_5 = 0;
    /**
     * These are positions in ratingTextArray, from top to bottom. showRatingDialog turns the
     * tapped position into a rank, so position 0 gives rank 5 and position 5 (no rating) gives
     * rank 0. If the array order changes, these values must change with it.
     */
    private static final int INDEX_RATING_4 = 1;
    private static final int INDEX_RATING_3 = 2;
    private static final int INDEX_RATING_2 = 3;
    private static final int INDEX_RATING_1 = 4;
    private static final int INDEX_RATING_NO = 5;

    /** レーティングダイアログ用文字列配列 */
    private String[] ratingTextArray = null;
    /** ステータス選択ダイアログ用文字列配列 */
    private CharSequence[] statusTextArray = null;
    /** 公開／非公開選択ダイアログ用文字列配列 */
    private String[] secretTextArray = null;

    /** Handle KEY: show book image */
    private final static int HANDLE_KEY_SHOW_BOOK_IMAGE = 1;
    /** Handle KEY: delete book */
    private final static int HANDLE_KEY_DELETE_BOOK = 2;
    /** Handle KEY: edit book status */
    private final static int HANDLE_KEY_BOOK_EDIT_STATUS = 4;
    /** Handle KEY: edit book rating */
    private final static int HANDLE_KEY_BOOK_EDIT_RATING = 5;
    /** Handle KEY: edit book category */
    private final static int HANDLE_KEY_BOOK_EDIT_CATEGORY = 6;
    /** Handle KEY: edit book secret */
    private final static int HANDLE_KEY_BOOK_EDIT_SECRET = 7;

    /**
     * Recieve message from worker threads
     */
    private Handler bookEditHandler = new Handler() {
        // Receives the messages from the worker threads and the book image listener. The branch is
        // chosen by the handle_key int in the message data, and these constants are the ones
        // passed to the worker constructors. Every message, even one with an unknown key, ends by
        // closing the progress dialog.
        public void handleMessage(Message msg) {

            //ハンドルキーを取得
            Bundle data = msg.getData();
            int handleKey = data.getInt("handle_key");

            switch(handleKey){

            case HANDLE_KEY_SHOW_BOOK_IMAGE:
                // The whole message is passed on, so the image dialog reads its own data from it.
                BooklogUtil.showBookImageDialog(msg, BookEditActivity.this);
                break;

            case HANDLE_KEY_DELETE_BOOK:
                Object deleteBookResult = data.get("delete_book_result");
                // A result that is not a BooklogResult is not treated as success or failure here.
                // It goes to checkErrorResponseObject, and the book stays on screen.
                if(deleteBookResult instanceof BooklogResult){

                    //削除できた場合
                    if("0".equals(((BooklogResult)deleteBookResult).getCode())){

                        // On code "0", the book from the message is removed from the shelf and
                        // marked as not owned in the ranking and search lists. This happens before
                        // the screen finishes, so the other tabs stop showing it as shelved.
                        Book book = (Book)data.get("book");
                        //本棚から削除
                        BooklogUtil.deleteBookFromBookshelf(book);
                        //ランキング本一覧の本インスタンスからも削除
                        BooklogUtil.setHavingFromRankingBook(book, false);
                        //検索結果一覧を動的更新
                        BooklogUtil.setHavingFromSearchResult(book, false);
                        //検索タブを動的更新
                        BooklogUtil.refreshSearchResultView();

                        BooklogUtil.notify(
                                getString(R.string.message_bookshelf_item_deleted), BookEditActivity.this);
                        // Finishing keeps the RESULT_CANCELED set in onCreate, because nothing in
                        // this class sets another result.
                        BookEditActivity.this.finish();

                    }else{
                        // Any code other than "0" is reported as a failed delete, and the screen
                        // stays open.
                        BooklogUtil.showToast(R.string.error_message_delete_failed, BookEditActivity.this);
                    }
                }else{
                    BooklogUtil.checkErrorResponseObject(deleteBookResult, BookEditActivity.this);
                }
                break;

            case HANDLE_KEY_BOOK_EDIT_STATUS:
                Serializable statusResult = data.getSerializable("edit_book_result");
                if(statusResult instanceof BooklogResult){
                    // book_status is the status the request asked for. It reaches mBook only if
                    // checkEditBookStatusResult sees code "0".
                    int status = data.getInt("book_status");
                    BookEditActivity.this.checkEditBookStatusResult((BooklogResult)statusResult, status);
                }else{
                    BooklogUtil.checkErrorResponseObject(statusResult, BookEditActivity.this);
                }
                break;

            case HANDLE_KEY_BOOK_EDIT_RATING:
                Object result = data.get("edit_book_result");
                if(result instanceof BooklogResult){
                    // book_rating is the requested rank, from 0 to 5 as built in showRatingDialog.
                    int rating = data.getInt("book_rating");
                    BookEditActivity.this.checkEditBookRatingResult((BooklogResult)result, rating);
                }else{
                    BooklogUtil.checkErrorResponseObject(result, BookEditActivity.this);
                }
                break;

            case HANDLE_KEY_BOOK_EDIT_CATEGORY:
                Object categoryResult = data.get("edit_book_result");
                if(categoryResult instanceof BooklogResult){
                    // The category id comes back as a string, where "0" means no category.
                    String categoryId = data.getString("book_category");
                    BookEditActivity.this.checkEditBookCategoryResult((BooklogResult)categoryResult, categoryId);
                }else{
                    BooklogUtil.checkErrorResponseObject(categoryResult, BookEditActivity.this);
                }
                break;

            case HANDLE_KEY_BOOK_EDIT_SECRET:
                Object secretResult = data.get("edit_book_result");
                if(secretResult instanceof BooklogResult){

                    String secretStr = data.getString("book_secret");
                    // The request sends an empty string for public and "1" for private, but the
                    // book stores the opposite sense as an int: empty becomes 1 and anything else
                    // becomes 0. For example, choosing the first item sends "", so secret here is
                    // 1, which matches the getPublic() == 1 check in showSecretDialog.
                    int secret = 0;
                    if(secretStr.length() == 0){
                        secret = 1;
                    }else{
                        secret = 0;
                    }

                    // マイ本棚をリロードする
                    SettingsManager.setRequestBookshelfReload(true, BookEditActivity.this);
                    // The bookshelf reload request above is raised whether or not the code is "0".
                    // The in-memory book changes only on success.
                    BookEditActivity.this.checkEditBookSecretResult((BooklogResult)secretResult, secret);

                }else{
                    BooklogUtil.checkErrorResponseObject(secretResult, BookEditActivity.this);
                }
                break;
            }

            // The delete and edit paths show the progress dialog before starting their worker.
            // Closing it here, after the switch, covers every branch.
            BooklogUtil.closeProgressDialog(BookEditActivity.this);
        }
    };

    // GoogleAnalyticsTracker
	GoogleAnalyticsTracker tracker;

    /** onCreate */
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // This is the result the caller sees for every path in this class, whether the book was
        // edited or deleted.
        setResult(RESULT_CANCELED);

        //GoogleAnalyticsTracker
        tracker = GoogleAnalyticsTracker.getInstance();
        // Starts an analytics session for this activity and records a page view under the
        // activity's path.
        tracker.startNewSession("UA-00000000-0", 10, BookEditActivity.this);
        tracker.trackPageView("/bookEditActivity");

        //レーティング用文字列配列を取得
        ratingTextArray = new String[]{
                "\u2605\u2605\u2605\u2605\u2605",
                "\u2605\u2605\u2605\u2605",
                "\u2605\u2605\u2605",
                "\u2605\u2605",
                "\u2605",
                getString(R.string.text_no_rating)
        };

        //ステータス選択用文字列配列を取得
        statusTextArray = new CharSequence[]{
                getText(R.string.search_condition_status_no_settings),
                getText(R.string.search_condition_status_want_to_read),
                getText(R.string.search_condition_status_now_reading),
                getText(R.string.search_condition_status_finished_reading),
                getText(R.string.search_condition_status_tsundoku)
        };

        //秘密設定選択用文字列配列を取得
        secretTextArray = new String[]{
                getString(R.string.search_secret_public),
                getString(R.string.search_secret_private)
        };

        //動的データを出力
        Bundle bundle = getIntent().getExtras();
        // Without extras, mBook and mReview stay null. initViews then returns after setting the
        // layout and the ad, and the book views and edit rows stay unbound.
        if(bundle != null){

            //本情報 , レビュー情報
            Archives archives = (Archives)bundle.get("archives");
            // The book, review, memo and quotations all come from the single Archives object under
            // the "archives" key.
            mBook = archives.getBook();

            //レビュー情報が存在しない場合
            if(archives.getReview() == null){

                //空のレビューを設定
                Review dummyReview = new Review();
                // The blank Review is also stored back on the archives object. Because of this,
                // mReview is non-null whenever extras exist, and the review row and editor always
                // receive an object.
                archives.setReview(dummyReview);

                mReview = dummyReview;
            }else{
                mReview = archives.getReview();
            }

            //鍵付きメモ情報, 引用情報
            mProtectedMemo = archives.getProtectedMemo();
            // Either of these may be null; the memo and quotation rows show placeholder text when
            // they are.
            mQuotationList = archives.getQuotationList();

            //所有されている
            mBook.setHaving(true);
        }

        // Builds the whole screen from the fields set above. initViews is called again on every
        // configuration change.
        initViews();
    }

    /** onConfigurationChanged */
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Inflates the layout for the new orientation and rebinds every view and listener from the
        // fields, which keep their values across the call. An open image dialog is then redrawn to
        // match.
        initViews();

        BooklogUtil.redrawBookImageDialog(BookEditActivity.this);
    }

    /**
     * 各UIコンポーネントを初期化
     *
     */
    private void initViews(){

        //画面の向きを環境に応じて設定
        switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_LANDSCAPE:
            // Landscape uses its own layout. Any other orientation uses the portrait one, and both
            // must contain the same view ids.
            setContentView(R.layout.book_edit_landscape);
            break;
        default:
            setContentView(R.layout.book_edit);
            break;
        }

        User owner;

        try {
	        // An ad is requested only when the owner's plan id is 0. A NullPointerException from a
	        // missing owner or ad view is caught and printed, so the rest of the screen still
	        // binds.
	        owner = BooklogUserManager.getBookshelfOwner();
	        if(owner.getPlanId()==0){
	        	AdView adView = (AdView)findViewById(R.id.adView);
				AdRequest adRequest = new AdRequest();
				adView.loadAd(adRequest);
			}
        }
        catch(NullPointerException e){
        	e.printStackTrace();
        }

        // The rows below read mBook and mReview directly, so they are skipped entirely when either
        // is missing.
        if(mBook == null || mReview == null){
            return;
        }

        //本画像
        ImageView bookImageView = (ImageView)findViewById(R.id.book_image);

        //ImageManager から本画像を取得
        Bitmap bitmap = ImageManager.getBookshelfImage(mBook, this);
        //ImageManager にアイテムが存在しない場合
        if(bitmap == null){

            String url = mBook.getSmallImageUrl();
            // Falls back to fetching the small image by URL when the bookshelf cache has none. The
            // check below replaces a null bitmap, or one 5 pixels wide or narrower, with the small
            // no-image picture. So a width of 1 shows no-image, while a width of 6 is displayed.
            bitmap = ImageManager.requestBookImage(url);

        }

        //正常に画像が取得された場合
        if(bitmap != null && bitmap.getWidth() > 5){
            bookImageView.setImageBitmap(bitmap);

        }else{

            //ImageManager にも何らかの理由で画像が存在しない場合は、NO IMAGE を設定
            bookImageView.setImageBitmap(ImageManager.getNoImageSmall(this));
        }

        //本画像イベントリスナを設定
        bookImageView.setOnClickListener(new OnBookImageClickListener(mBook, bookEditHandler, HANDLE_KEY_SHOW_BOOK_IMAGE, this));

        //書籍タイトル
        TextView bookTitle = (TextView)findViewById(R.id.book_title);
        // The image click listener above is given bookEditHandler and HANDLE_KEY_SHOW_BOOK_IMAGE,
        // so the enlarged image is shown from the handler.
        bookTitle.setText(mBook.getTitle());

        //著者
        TextView bookAuthor = (TextView)findViewById(R.id.book_author);
        bookAuthor.setText(BooklogUtil.getAuthor(mBook));

        //メーカ
        String maker = "";
        // Each part falls back to " - " when null or empty, and the parts are joined as
        // manufacturer/binding/price. For example, no manufacturer, binding Paperback and price
        // 900 give " - /Paperback/900".
        maker += StringUtil.isNullOrEmpty(mBook.getManufacturer()) ? " - " : mBook.getManufacturer();

        //装丁
        maker += "/";
        maker += StringUtil.isNullOrEmpty(mBook.getBinding()) ? " - " : mBook.getBinding();

        //金額
        maker += "/";
        maker += StringUtil.isNullOrEmpty(mBook.getOfferPrice()) ? " - " : mBook.getOfferPrice();

        TextView bookMaker = (TextView)findViewById(R.id.book_information);
        bookMaker.setText(maker);

        //登録者数, 評価平均
        Aggregate agg = mBook.getAggregate();
        // When there is no aggregate, the user count and average views keep their layout defaults.
        if(agg != null){

            //登録者数
            TextView bookRegisterUserNum = (TextView)findViewById(R.id.book_register_user_num);
            bookRegisterUserNum.setText(agg.getUsers() + getString(R.string.text_number_of_user_registration));

            //評価平均
            TextView ratingAverageTextView = (TextView)findViewById(R.id.book_rating_average_text);
            // The pattern always gives two decimals and at least one integer digit, so 3.5 shows
            // as "3.50" and 4 as "4.00".
            ratingAverageTextView.setText(getString(R.string.text_rating) +
                    "(" + new DecimalFormat("#0.00").format(agg.getRating()) +")");

            //評価平均の画像も更新
            RatingBar ratingStarView = (RatingBar)findViewById(R.id.book_rating_average);
            // The star bar shows the same average as the text above it.
            ratingStarView.setRating(agg.getRating());
        }

        //レビュー詳細表示ボタン
        Button btnReview = (Button)findViewById(R.id.button_see_review);
        btnReview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //詳細レビュー一覧
                Intent intent = new Intent(BookEditActivity.this, BookReviewActivity.class);
                intent.putExtra("book", mBook);
                // FLAG_ACTIVITY_CLEAR_TOP makes an existing BookReviewActivity in the task come to
                // the top instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BookEditActivity.this.startActivity(intent);
            }
        });

        //購入する
        Button btnBuy = (Button)findViewById(R.id.button_buy);
        btnBuy.setOnClickListener(new View.OnClickListener() {

            //クリックされた場合はブラウザを起動
            public void onClick(View view) {
                // The purchase page address is a fixed prefix followed by the book's getAsin
                // value, and it opens in the browser.
                BooklogUtil.startBrowser("http://books.example/buy/1/" + mBook.getAsin(), BookEditActivity.this);
            }
        });

        //各編集項目
        resetEditMenuCategory();
        // Each reset method sets a row's sub title and click listener. They all read mBook, which
        // is why they run only after the null check above.
        resetEditMenuRating();
        resetEditMenuStatus();
        resetEditMenuReview();
        resetEditMenuQuotation();
        resetEditMenuProtectedMemo();
        resetEditMenuPublic();

        //本を削除ボタン
        Button btnDelete = (Button)findViewById(R.id.button_delete_book);
        btnDelete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //本を本棚から削除する場合は、確認ダイアログを表示して OK であれば削除
                AlertDialog.Builder builder = new AlertDialog.Builder(BookEditActivity.this);

                // The delete runs only after Yes is chosen. No just closes the dialog, and no
                // request is made.
                builder.setTitle(R.string.dialog_title_confirm)
                   .setMessage(R.string.text_confirm_delete)
                   .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {

                           //本棚から削除する Thread
                           BooklogUtil.showProgressDialog(R.string.message_please_wait, BookEditActivity.this);
                           // The progress dialog is shown first; bookEditHandler closes it when
                           // the delete result arrives under HANDLE_KEY_DELETE_BOOK.
                           new DeleteBookThread(mBook, bookEditHandler, HANDLE_KEY_DELETE_BOOK, BookEditActivity.this).start();
                       }
                })
                .setNegativeButton(R.string.button_no, null);

                builder.create().show();
            }
        });

        return;
    }

    /**
     * カテゴリーの各項目をリセット
     */
    private void resetEditMenuCategory(){

        //カテゴリ名
        String categoryName = null;
        // An id of "0", or a null or empty name, shows the no-category text. "0" is also the id
        // this class sends when the user picks no category.
        if("0".equals(mBook.getCategoryId())
                || mBook.getCategoryName() == null || mBook.getCategoryName().length() == 0){
            categoryName = getString(R.string.message_no_category);
        }else{
            categoryName = mBook.getCategoryName();
        }

        LinearLayout menuCategory = (LinearLayout)findViewById(R.id.edit_menu_category);
        TextView subTextView = (TextView)menuCategory.findViewById(R.id.sub_title_book_edit_item_category);
        subTextView.setText(categoryName);

        // OnClickListener
        menuCategory.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialog is built fresh on each click, so it lists the owner's categories as
                // they are at that moment.
                showCategoryDialog();
            }
        });
    }

    /**
     * レーティングの各項目をリセット
     */
    private void resetEditMenuRating(){

        //評価名
        int rank = mBook.getRank();
        // The rank is turned into display text by getRatingText, so a rank of 0 shows whatever
        // text that method gives for no rating.
        String subTitleRank = BooklogUtil.getRatingText(rank, this);

        LinearLayout menuRating = (LinearLayout)findViewById(R.id.edit_menu_rating);
        TextView subTextView = (TextView)menuRating.findViewById(R.id.sub_title_book_edit_item_rating);
        subTextView.setText(subTitleRank);

        // OnClickListener
        menuRating.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showRatingDialog(mBook);
            }
        });
    }

    /**
     * ステータスの各項目をリセット
     */
    private void resetEditMenuStatus(){

        //ステータス名
        int status = mBook.getStatus();
        // The status text depends on the genre id as well as the status, the same way
        // showStatusDialog picks its item list by genre.
        String subTitleStatus = BooklogUtil.getBookEditStatusText(status, mBook.getGenreId(),  this);

        LinearLayout menuStatus = (LinearLayout)findViewById(R.id.edit_menu_status);
        TextView subTextView = (TextView)menuStatus.findViewById(R.id.sub_title_book_edit_item_status);
        subTextView.setText(subTitleStatus);

        // OnClickListener
        menuStatus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showStatusDialog(mBook);
            }
        });
    }

    /**
     * Reviewの各項目をリドロー
     */
    private void redrawEditMenuReview(){

        //レビュー情報を設定
        String reviewText;
        // A null review, a null description or an empty description all show the not-yet-posted
        // text.
        if(mReview == null || mReview.getDescription() == null || mReview.getDescription().length() <= 0){
            reviewText = getString(R.string.text_not_yet_post_review);
        }else{
            reviewText = mReview.getDescription();

            //改行対策
            if(reviewText.contains("\r\n")){
                // Windows-style line breaks are converted to the platform separator and written
                // back into mReview, so the review editor receives the converted text. For
                // example, "a\r\nb" becomes "a\nb" on Android.
                reviewText = reviewText.replace("\r\n", System.getProperty("line.separator"));

                //再設定
                mReview.setDescription(reviewText);
            }
        }

        LinearLayout menuReview = (LinearLayout)findViewById(R.id.edit_menu_review);
        TextView subTextView = (TextView)menuReview.findViewById(R.id.sub_title_book_edit_item_review);
        subTextView.setText(reviewText);
    }

    /**
     * Review の各項目をリセット
     */
    private void resetEditMenuReview(){

        redrawEditMenuReview();

        //編集画面に遷移
        LinearLayout menuReview = (LinearLayout)findViewById(R.id.edit_menu_review);
        // The listener reads mReview at click time. Replacing the field in onActivityResult is
        // therefore enough for the next edit to start from the returned review.
        menuReview.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                Intent intent = new Intent(BookEditActivity.this , EditReviewActivity.class);
                intent.putExtra("book", mBook);
                intent.putExtra("book_review", mReview);
                startActivityForResult(intent, BooklogConstants.REQUEST_CODE_EDIT_REVIEW);
            }
        });
    }

    /**
     * Quotation の各項目をリドロー
     */
    private void redrawEditMenuQuotation(){

        String subTitleQuotationText;
        // A null list and an empty list both show the no-quotations text.
        if(mQuotationList == null || mQuotationList.size() <= 0){
            subTitleQuotationText = getString(R.string.message_no_quotations);

        }else{

            //先頭の引用文
            Quotation firstQuotation = mQuotationList.get(0);
            // Only the first quotation is shown. A positive page adds a suffix, so page 12 gives
            // "text (P12)", while page 0 adds nothing.
            subTitleQuotationText = firstQuotation.getDescription();
            if(firstQuotation.getPage() > 0){
                subTitleQuotationText += " (P" + firstQuotation.getPage() + ")";
            }
        }

        LinearLayout menuQuotation = (LinearLayout)findViewById(R.id.edit_menu_quotation);
        TextView subTextView = (TextView)menuQuotation.findViewById(R.id.sub_title_book_edit_item_quotation);
        subTextView.setText(subTitleQuotationText);
    }

    /**
     * Quotation の各項目をリセット
     */
    private void resetEditMenuQuotation(){

        redrawEditMenuQuotation();

        LinearLayout menuQuotation = (LinearLayout)findViewById(R.id.edit_menu_quotation);
        menuQuotation.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                Intent intent = new Intent(BookEditActivity.this , EditQuotationActivity.class);
                intent.putExtra("book", mBook);
                // The extra is left out both when the list is null and when it is empty, so the
                // editor sees the same thing in either case.
                if(mQuotationList != null && mQuotationList.size() > 0){
                    intent.putExtra("book_quotation_list", mQuotationList);
                }
                startActivityForResult(intent, BooklogConstants.REQUEST_CODE_EDIT_QUOTATION);
            }
        });
    }

    /**
     *  ProtectedMemo の各項目をリドロー
     */
    private void redrawEditMenuProtectedMemo(){

        LinearLayout menuProtectedMemo = (LinearLayout)findViewById(R.id.edit_menu_protected_memo);
        TextView subTextView = (TextView)menuProtectedMemo.findViewById(R.id.sub_title_book_edit_item_protected_memo);

        String protectedMemoText = null;
        // Without a memo, the placeholder text is shown; otherwise the memo's description is shown
        // as it is.
        if(mProtectedMemo == null){
            protectedMemoText = getString(R.string.text_not_yet_post_protected_memo);

        }else{
            protectedMemoText = mProtectedMemo.getDescription();
        }

        subTextView.setText(protectedMemoText);
    }

    /**
     * ProtectedMemo の各項目をリセット
     */
    private void resetEditMenuProtectedMemo(){

        redrawEditMenuProtectedMemo();

        LinearLayout menuProtectedMemo = (LinearLayout)findViewById(R.id.edit_menu_protected_memo);
        menuProtectedMemo.setOnClickListener(new View.OnClickListener(){

            //編集画面に遷移
            public void onClick(View v) {

                Intent intent = new Intent(BookEditActivity.this , EditProtectedMemoActivity.class);
                intent.putExtra("book", mBook);
                // The memo extra is sent only when a memo exists. This lets the editor start empty
                // for a book that has none.
                if(mProtectedMemo != null){
                    intent.putExtra("book_protected_memo", mProtectedMemo);
                }

                startActivityForResult(intent, BooklogConstants.REQUEST_CODE_EDIT_PROTECTED_MEMO);
            }
        });
    }

    /**
     * 秘密設定の各項目をリセット
     */
    private void resetEditMenuPublic(){

        //秘密設定名
        int bPublic = mBook.getPublic();
        String subTitleStatus = null;

        // A value other than BOOK_PUBLIC or BOOK_PRIVATE leaves the text null, and setText(null)
        // shows an empty sub title.
        switch(bPublic){

        case BooklogConstants.BOOK_PUBLIC:
            subTitleStatus = getString(R.string.search_secret_public);
            break;

        case BooklogConstants.BOOK_PRIVATE:
            subTitleStatus = getString(R.string.search_secret_private);
            break;

        default:
            //何も処理しない
        }

        LinearLayout menuStatus = (LinearLayout)findViewById(R.id.edit_menu_secret);
        TextView subTextView = (TextView)menuStatus.findViewById(R.id.sub_title_book_edit_item_secret);
        subTextView.setText(subTitleStatus);

        // OnClickListener
        menuStatus.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The secret dialog may open the browser instead of sending a request, depending
                // on the owner's plan.
                showSecretDialog(mBook);
            }
        });
    }

    /** onActivityResult */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Bundle bundle = null;
        // The request codes match the startActivityForResult calls for the review, the
        // protected memo and the quotations. Only RESULT_OK with extras changes any state.
        switch(requestCode){

        //編集投稿
        case BooklogConstants.REQUEST_CODE_EDIT_REVIEW:
            if(resultCode == RESULT_OK){

                bundle = intent.getExtras();
                if(bundle != null){

                    Review review = (Review)bundle.get("book_review");
                    // Only the review row text is redrawn. The rest of the screen and the
                    // listeners are left as they are.
                    mReview = review;

                    //印象コメントも更新
                    redrawEditMenuReview();

                    //メッセージを通知
                    BooklogUtil.notify(getString(R.string.message_review_updated), this);
                }
            }
            break;

        //大切なメモ
        case BooklogConstants.REQUEST_CODE_EDIT_PROTECTED_MEMO:
            if(resultCode == RESULT_OK){

                bundle = intent.getExtras();
                if(bundle != null){

                    ProtectedMemo protectedMemo = (ProtectedMemo)bundle.get("book_protected_memo");
                    // The memo returned by the editor replaces the field, so the next edit sends
                    // that memo as book_protected_memo.
                    mProtectedMemo = protectedMemo;

                    //鍵付きメモも更新
                    redrawEditMenuProtectedMemo();

                    //メッセージを通知
                    BooklogUtil.notify(getString(R.string.message_protected_memo_updated), this);
                }
            }
            break;

        //引用
        case BooklogConstants.REQUEST_CODE_EDIT_QUOTATION:
            if(resultCode == RESULT_OK){

                bundle = intent.getExtras();
                if(bundle != null){

                    // The returned list replaces mQuotationList. Unlike the review and memo cases,
                    // no notification is shown.
                    ArrayList<Quotation> quotationList = (ArrayList<Quotation>)bundle.get("book_quotation_list");
                    mQuotationList = quotationList;

                    //引用も更新
                    redrawEditMenuQuotation();
                }
            }
            break;
        }
        return;
    }

    /** カテゴリ選択ダイアログ */
    private void showCategoryDialog(){

        User owner = BooklogUserManager.getBookshelfOwner();
        // The category list can be null, in which case the dialog offers only the no-category
        // entry.
        final List<Category> categoryList = owner.getCategoryList();

        List<String> categoryNameList = new ArrayList<String>();
        // Item 0 is always the no-category entry, so the owner's categories start at index 1. The
        // click handler subtracts one to map a tapped index back to the list.
        categoryNameList.add(getString(R.string.text_no_category));

        //CategoryList が存在する場合
        if(categoryList != null){

            for(Category category : categoryList){
                categoryNameList.add(category.getName());
            }

        }


        AlertDialog.Builder builder = new AlertDialog.Builder(BookEditActivity.this);
        builder.setTitle(R.string.dialog_title_category);

        builder.setItems(categoryNameList.toArray(new String[categoryNameList.size()]), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch(which){

                case 0:

                    // If set category "No category"
                    if(mBook.getCategoryId() != null && mBook.getCategoryId().length() > 0
                            && ! "0".equals(mBook.getCategoryId())){

                        //現在カテゴリが設定されている場合
                        editBook("0", -1, -1, BooklogUtil.getSettingSecret(mBook), HANDLE_KEY_BOOK_EDIT_CATEGORY);
                    }
                    break;

                default:

                    // For example, with categories A and B, tapping index 2 selects
                    // categoryList.get(1), which is B. A request is sent only if B's id differs
                    // from the book's current id.
                    Category category = categoryList.get(which - 1);

                    //カテゴリ変更
                    if(!category.getId().equals(mBook.getCategoryId())){

                        // Status and rank are passed as -1 here. Every single-field edit in this
                        // class passes -1, or "-1" for the category, for the fields it does not
                        // change.
                        editBook(category.getId(), -1, -1, BooklogUtil.getSettingSecret(mBook), HANDLE_KEY_BOOK_EDIT_CATEGORY);
                    }
                    break;
                }
            }
        });

        builder.create().show();
    }

    /**
     * Showing the rating dialog
     *
     * @param book
     */
    private void showRatingDialog(final Book book){

        AlertDialog.Builder builder = new AlertDialog.Builder(BookEditActivity.this);
        builder.setTitle(R.string.dialog_title_rating);

        builder.setItems(ratingTextArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // -1 would remain only for a position outside the six items, and the rank >= 0
                // check below then skips the request.
                int rank = -1;
                switch(which){

                case INDEX_RATING_5:
                    rank = 5;
                    break;

                case INDEX_RATING_4:
                    rank = 4;
                    break;

                case INDEX_RATING_3:
                    rank = 3;
                    break;

                case INDEX_RATING_2:
                    rank = 2;
                    break;

                case INDEX_RATING_1:
                    rank = 1;
                    break;

                case INDEX_RATING_NO:
                    rank = 0;
                    break;
                }

                //レーティング変更
                if(book.getRank() != rank && rank >= 0){

                    //レーティングを更新
                    editBook("-1", -1, rank, BooklogUtil.getSettingSecret(book), HANDLE_KEY_BOOK_EDIT_RATING);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Function calls Ws to update book information
     *
     * @param categoryId
     * @param status
     * @param rank
     * @param secret
     * @param handleKey
     */
    private void editBook(String categoryId, int status, int rank, String secret, int handleKey){

        // The progress dialog opened here is closed by bookEditHandler when the worker's message
        // arrives. handleKey decides which handler branch checks the result and which field of
        // mBook it updates.
        BooklogUtil.showProgressDialog(R.string.message_please_wait ,BookEditActivity.this);
        new EditBookRequestThread(mBook, categoryId, status, rank, secret, bookEditHandler, handleKey, this).start();
    }

    /**
     * ステータス編集処理を行う
     *
     * @param statusResult
     * @param status
     */
    private void checkEditBookStatusResult(BooklogResult statusResult, int status){

        //ステータスを書き換え
        if("0".equals(statusResult.getCode())){

            //現在のステータスを変更
            mBook.setStatus(status);

            //ステータスを再設定
            resetEditMenuStatus();

            //本棚を更新
            BooklogUtil.replaceBookFromBookshelf(mBook);

            //メッセージを表示
            BooklogUtil.notify(getString(R.string.message_book_status_updated), BookEditActivity.this);

        }else{
            //失敗レスポンス

            BooklogUtil.showToast(R.string.error_message_update_failed, BookEditActivity.this);
        }
    }

    /**
     * レーティング編集処理を行う
     *
     * @param editResult
     * @param rating
     */
    private void checkEditBookRatingResult(BooklogResult editResult, int rating){

        //レーティングを書き換え
        if("0".equals(editResult.getCode())){

            //現在のレーティングを変更
            mBook.setRank(rating);

            //レーティングを再設定
            resetEditMenuRating();

            //本棚を更新
            BooklogUtil.replaceBookFromBookshelf(mBook);

            //メッセージを表示
            BooklogUtil.notify(getString(R.string.message_book_rating_updated), BookEditActivity.this);

        }else{
            //失敗レスポンス

            BooklogUtil.showToast(R.string.error_message_update_failed, BookEditActivity.this);
        }
    }

    /**
     * カテゴリー編集処理を行う
     *
     * @param editResult
     * @param categoryId
     */
    private void checkEditBookCategoryResult(BooklogResult editResult, String categoryId){

        // On code "0", both the new id and a display name are stored on mBook, the row is rebuilt,
        // and the book's shelf entry is replaced with mBook.
        if("0".equals(editResult.getCode())){

            //カテゴリーも変わった場合は適用
            String categoryName = null;
            if(!"0".equals(categoryId)){

                // The name is looked up by id in the owner's current category list, the same list
                // the category dialog was built from.
                User owner = BooklogUserManager.getBookshelfOwner();
                List<Category> categoryList = owner.getCategoryList();

                Category targetCategory = null;
                for(Category category : categoryList){
                    if(categoryId.equals(category.getId())){
                        targetCategory = category;
                        break;
                    }
                }

                categoryName = targetCategory.getName();

            //「No Category」の場合
            }else{
                // For "0", the stored name is the no-category text, the same text
                // resetEditMenuCategory shows for id "0".
                categoryName = getString(R.string.message_no_category);
            }

            mBook.setCategoryId(categoryId);
            mBook.setCategoryName(categoryName);

            //カテゴリーを再設定
            resetEditMenuCategory();

            //本棚を更新
            BooklogUtil.replaceBookFromBookshelf(mBook);

            //メッセージを表示
            BooklogUtil.notify(getString(R.string.message_book_category_updated), BookEditActivity.this);

        }else{
            //失敗レスポンス

            BooklogUtil.showToast(R.string.error_message_update_failed, BookEditActivity.this);
        }
    }

    /**
     * 秘密設定編集処理を行う
     *
     * @param editResult
     * @param bPublic
     */
    private void checkEditBookSecretResult(BooklogResult editResult, int bPublic){

        //秘密設定を変更
        if("0".equals(editResult.getCode())){

            //現在の秘密設定を変更
            mBook.setPublic(bPublic);

            //秘密設定を再設定
            resetEditMenuPublic();

            //本棚を更新
            BooklogUtil.replaceBookFromBookshelf(mBook);

            //メッセージを表示
            BooklogUtil.notify(getString(R.string.message_book_secret_updated), BookEditActivity.this);

        }else{
            //失敗レスポンス

            BooklogUtil.showToast(R.string.error_message_update_failed, BookEditActivity.this);
        }
    }

    /**
     * Showing the status dialog
     *
     * @param book
     */
    private void showStatusDialog(final Book book){

    	CharSequence[] statusTxt=null;
    	// The item list depends on the book's genre. DVD, MUSIC and GAME each use their own
    	// resource array, and any other genre uses the statusTextArray built in onCreate.
    	switch (book.getGenreId()) {
		case DVD:
			statusTxt=getResources().getTextArray(R.array.status_dvd);
			break;
		case MUSIC:
			statusTxt=getResources().getTextArray(R.array.status_music);
			break;
		case GAME:
			statusTxt=getResources().getTextArray(R.array.status_game);
			break;
		default:
			statusTxt=statusTextArray;
			break;
		}
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(BookEditActivity.this);
        builder.setTitle(R.string.dialog_title_status);


        builder.setItems(statusTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int status) {

                //ステータス変更
                if(book.getStatus() != status && status >= 0){

                    // The tapped position is used directly as the new status value, so each array
                    // must list statuses in status order. For example, tapping position 2 requests
                    // status 2, and nothing is sent when that equals the current status.
                    editBook("-1", status, -1, BooklogUtil.getSettingSecret(book), HANDLE_KEY_BOOK_EDIT_STATUS);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Showing the secret dialog
     *
     * @param book
     */
    private void showSecretDialog(final Book book){

        AlertDialog.Builder builder = new AlertDialog.Builder(BookEditActivity.this);
        builder.setTitle(R.string.dialog_title_secret);

        builder.setItems(secretTextArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String secret = null;
                switch(which){

                // Position 0 is public and sends an empty string. Position 1 is private and sends
                // "1".
                case 0:
                    secret = "";
                    break;

                case 1:
                    secret = "1";
                    break;
                }

                //同じ内容であれば何もしない
                if(book.getPublic() == 1 && secret.length() == 0) return;
                // Together with the check above, this makes no request when the choice matches the
                // book: getPublic() 1 with "", or getPublic() 0 with "1". Otherwise, an owner with
                // plan id 0 is sent to the premium page in the browser instead of having the
                // change made.
                if(book.getPublic() == 0 && secret.length() == 1) return;


                // If the user is guest plan
                if(BooklogUserManager.getBookshelfOwner().getPlanId() == 0){

                    //有料会員登録ページにブラウザ遷移
                    BooklogUtil.startBrowser("http://books.example/premium", BookEditActivity.this);

                }else{

                    //秘密設定更新
                    editBook("-1", -1, -1, secret, HANDLE_KEY_BOOK_EDIT_SECRET);
                }
            }
        });

        // Each tap on the secret row builds and shows a new dialog.
        builder.create().show();
    }
}
