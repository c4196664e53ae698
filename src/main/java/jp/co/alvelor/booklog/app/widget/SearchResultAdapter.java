/*
 * Builds search result rows, one per Book. SEE_MORE books share one see-more view inflated in the
 * constructor. Every other book gets a row inflated from the given layout, or a reused one, filled
 * with cover, title, author, info line, rating text and stars, an ownership toggle, and review and
 * buy buttons. Both buttons log an event through the tracker before acting: one opens
 * BookReviewActivity with the book, and the other opens a browser page built from the book's ASIN.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.DecimalFormat;

import jp.co.alvelor.booklog.api.bean.Aggregate;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.BookReviewActivity;
import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.util.StringUtil;

/**
 * 本の検索結果を表示するためのAdapter
 * 
 */
public class SearchResultAdapter extends ArrayAdapter<Book> {

    /**
     * Adapterを使用するActivity
     */
    private Activity parentActivity = null;

    /**
     * レイアウトファイル
     */
    private int resourceId = -1;

    /**
     * SeeMoreViewのManageView
     */
    private View seeMoreView = null;

    /**
     * Handlerオブジェクト
     */
    private Handler handler = null;

    /**
     * Handlerオブジェクトのkey
     */
    private int handleKey = -1;
    
    /**
     * Given by the caller and called by both button listeners, so it must be non-null by the time
     * either button is clicked.
     */
    GoogleAnalyticsTracker tracker;

    public SearchResultAdapter(Activity parentActivity, int resource,
            Handler handler, int handleKey,GoogleAnalyticsTracker tracker) {
        super(parentActivity, resource);
        this.parentActivity = parentActivity;
        this.resourceId = resource;
        this.handler = handler;
        this.handleKey = handleKey;
        this.tracker = tracker;

        // SeeMoreView取得
        this.getSeeMoreView();
    }

    /**
     * SeeMoreViewのManageVieを取得する。
     * 
     * @return SeeMoreViewのManageView
     */
    private View getSeeMoreView() {
        // Inflates see_more_item only on the first call, so every SEE_MORE row returns this one
        // instance.
        if (this.seeMoreView == null) {
            this.seeMoreView = LayoutInflater.from(this.getContext()).inflate(
                    R.layout.see_more_item, null);
        }
        return this.seeMoreView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Declared final so the button listeners below can capture the book of this bind.
        final Book book = this.getItem(position);

        // A SEE_MORE book ignores convertView and skips all binding below.
        if (book.getBookType() == BookType.SEE_MORE) {
            // 本のタイプがSEE_MOREの場合、「さらに見る」オブジェクトを設定する。
            view = this.getSeeMoreView();
        } else {

            // The shared see-more view may come back as convertView. Because it has a different
            // layout and is shared, a new row is inflated rather than binding into it.
            if ((view == null) || (view == this.seeMoreView)) {
                // viewが作成されていない場合、もしくは、SeeMoreViewのManageViewの場合、レイアウトからViewを作成する。
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                view = inflater.inflate(this.resourceId, null);
            }

            // 本の画像を取得する。
            Bitmap image = ImageManager.getSearchedBookImage(book,
                    this.parentActivity);

            // 本の画像を表示する。
            ImageView bookImageView = (ImageView) view
                    .findViewById(R.id.book_image);

            // A null image shows the small loading image, which also replaces a cover left on a
            // reused row.
            if (image != null) {
                bookImageView.setImageBitmap(image);
            } else {
                // 画像がない場合は読み込み中の画像を表示する
                bookImageView.setImageBitmap(ImageManager
                        .getNowLoadingSmall(this.parentActivity));
            }

            // イメージをクリックした時の設定
            bookImageView.setOnClickListener(new OnBookImageClickListener(book,
                    this.handler, this.handleKey, this.parentActivity));

            // 本のタイトルを設定
            TextView bookTitleView = (TextView) view
                    .findViewById(R.id.book_title);
            bookTitleView.setText(book.getTitle());

            // 著者
            TextView authorView = (TextView) view
                    .findViewById(R.id.book_author);
            // The author is set exactly as returned, with no " - " placeholder when it is empty.
            authorView.setText(BooklogUtil.getAuthor(book));

            // 本の詳細（出版社/装丁/価格）の表示設定を行う
            String bookInfo = "";
            // Always three parts, in the order maker, binding and price, each replaced by " - "
            // when null or empty. For example, maker B, no binding and price P give "B/ - /P".
            bookInfo = bookInfo
                    + (StringUtil.isNullOrEmpty(book.getManufacturer()) ? " - "
                    		: book.getManufacturer());
            bookInfo = bookInfo
                    + "/"
                    + (StringUtil.isNullOrEmpty(book.getBinding()) ? " - "
                    		: book.getBinding());
            bookInfo = bookInfo
                    + "/"
                    + (StringUtil.isNullOrEmpty(book.getOfferPrice()) ? " - "
                    		: book.getOfferPrice());

            ((TextView) view.findViewById(R.id.book_information))
                    .setText(bookInfo);

            // 本のレーティング情報を設定
            Aggregate aggregate = book.getAggregate();

            // Without aggregate data, the texts are cleared and the stars reset to 0.
            if (aggregate != null) {

                // ユーザー登録数
                TextView bookRegisterUserNumView = (TextView) view
                        .findViewById(R.id.book_register_user_num);
                bookRegisterUserNumView.setText(aggregate.getUsers()
                        + this.parentActivity
                                .getText(R.string.text_number_of_user_registration)
                                .toString());

                // 平均評価（数値表示）
                final TextView ratingAverageTextView = (TextView) view
                        .findViewById(R.id.book_rating_average_text);
                // The rating resource text is followed by the value in brackets with two decimals,
                // so 3.5 gives the text then "(3.50)".
                ratingAverageTextView.setText(parentActivity.getText(R.string.text_rating)+
                        "(" + new DecimalFormat("#0.00").format(aggregate
                                .getRating()) + ")");

                // 平均評価（イメージ）
                RatingBar ratingStarView = (RatingBar) view
                        .findViewById(R.id.book_rating_average);
                // The stars take the raw float rating, unlike the rounded text above.
                ratingStarView.setRating(aggregate.getRating());
            } else {
                // A recycled row keeps nothing of the book it showed before.
                ((TextView) view.findViewById(R.id.book_register_user_num)).setText("");
                ((TextView) view.findViewById(R.id.book_rating_average_text)).setText("");
                ((RatingBar) view.findViewById(R.id.book_rating_average)).setRating(0);
            }

            // 登録するかどうかのトグルボタン
            ToggleButton btnRegistration = (ToggleButton) view
                    .findViewById(R.id.button_is_register);
            // The old listener is removed first, because setChecked notifies the current listener
            // when the state changes, and on a reused row that listener still belongs to the
            // previous book.
            btnRegistration.setOnCheckedChangeListener(null);
            // The toggle shows whether the book is already held, taken from isHaving.
            btnRegistration.setChecked(book.isHaving());
            // The new listener is attached only after the state is set, so it fires for user
            // changes and not for this bind.
            btnRegistration
                    .setOnCheckedChangeListener(new OnBookRegistrationCheckedChangeListener(
                            book, this.parentActivity));

            // 「書評」ボタン
            Button btnReview = (Button) view
                    .findViewById(R.id.button_see_review);
            // A new listener is set on each bind, so a reused row's button always acts on the book
            // it now shows.
            btnReview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                	// Each button logs a fixed category, action and label, with -1 as the value.
                	tracker.trackEvent(
           			         "searchResultActivity",  // Category
           			         "button",  // Action
           			         "review",  // Label
           			         -1);       // Value
           			
                    Intent intent = new Intent(parentActivity,
                            BookReviewActivity.class);

                    // The whole Book is passed under the key "book".
                    intent.putExtra("book", book);
                    // With CLEAR_TOP, if BookReviewActivity is already in the task, the activities
                    // above it are cleared instead of another copy stacking on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    parentActivity.startActivity(intent);
                }
            });

            // 「購入」ボタン
            Button btnBuy = (Button) view.findViewById(R.id.button_buy);
            btnBuy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                	
                	tracker.trackEvent(
           			         "searchResultActivity",  // Category
           			         "button",  // Action
           			         "buy",  // Label
           			         -1);       // Value
           			
                    // The page address is a fixed prefix plus the book's ASIN, opened through
                    // BooklogUtil.startBrowser with the parent activity.
                    BooklogUtil.startBrowser("http://bookshop.example/buy/1/"
                    		+ book.getAsin(), parentActivity);
                }
            });
        }
        // Returns either the shared see-more view or the bound row.
        return view;
    }
}
