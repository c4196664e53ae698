/*
 * Builds the rows of an unranked book list, one per Book. SEE_MORE books all share one see-more
 * view inflated in the constructor. Every other book gets a row inflated from the given layout, or
 * a reused one, filled with cover image, title, registration count, average rating and a
 * slash-separated info line. The Handler and key are used only to build the click listener set on
 * each cover image.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import jp.co.alvelor.booklog.api.bean.Aggregate;
import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.util.StringUtil;

/**
 * 新刊情報を表示するためのAdapter
 * 
 */
public class ReleaseAdapter extends ArrayAdapter<Book> {

    /**
     * 本の画像の背景色
     */
    private static final int bookImageBacogroundColor = Color.rgb(227, 227,
            227);

    /**
     * 本の平均評価の文字色
     */
    private static final int ratingAverageTextColor = Color.rgb(245, 182, 41);

    /**
     * Adapterを使用するActivity
     */
    private Activity parentActivity = null;

    /**
     * レイアウトファイル
     */
    private int resourceId = -1;

    /**
     * Handlerオブジェクト
     */
    private Handler handler = null;

    /**
     * Handlerオブジェクトのkey
     */
    private int handleKey = -1;

    /**
     * SeeMoreViewのManageView
     */
    private View seeMoreView = null;

    /**
     * コンストラクタ
     * 
     * @param parentActivity
     *            Adapterを使用するActivity
     * @param resource
     *            レイアウトファイル
     * @param handler
     *            Handlerオブジェクト
     * @param handleKey
     *            Handlerオブジェクトのkey
     */
    public ReleaseAdapter(Activity parentActivity, int resource,
            Handler handler, int handleKey) {
        super(parentActivity, resource);
        this.parentActivity = parentActivity;
        this.resourceId = resource;
        this.handler = handler;
        // The see-more view is created eagerly right after this, so the identity check in getView
        // always has a non-null instance to compare against.
        this.handleKey = handleKey;

        // SeeMoreViewのManageVie取得
        this.getSeeMoreView();
    }

    /**
     * SeeMoreViewのManageVieを取得する。
     * 
     * @return SeeMoreViewのManageView
     */
    private View getSeeMoreView() {
        // Inflated once, then the same instance is returned on every call.
        if (this.seeMoreView == null) {
            this.seeMoreView = LayoutInflater.from(this.getContext()).inflate(
                    R.layout.see_more_item, null);
        }
        return this.seeMoreView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // Each item must be non-null, because its type is read straight away.
        Book book = this.getItem(position);

        // SEE_MORE rows ignore convertView and return the single shared view.
        if (book.getBookType() == BookType.SEE_MORE) {
            // 本のタイプがSEE_MOREの場合、「さらに見る」オブジェクトを設定する。
            view = this.getSeeMoreView();
        } else {

            // The shared see-more view can come back as convertView. It has a different layout,
            // and binding into it would change the one shared instance, so a new row is inflated
            // in that case.
            if ((view == null) || (view == this.seeMoreView)) {
                // viewが作成されていない場合、もしくは、SeeMoreViewのManageViewの場合、レイアウトからViewを作成する。
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                view = inflater.inflate(this.resourceId, null);
            }

            // 本の画像を取得する。
            Bitmap image = ImageManager.getRankingBookImage(book,
                    this.parentActivity);

            // 本の画像を表示する。
            ImageView bookImageView = (ImageView) view
                    .findViewById(R.id.book_image);

            // Without a cover, the small loading image is shown, so a reused row never keeps the
            // previous book's cover.
            if (image != null) {
                bookImageView.setImageBitmap(image);
            } else {
                // 画像がない場合は読み込み中の画像を表示する
                bookImageView.setImageBitmap(ImageManager
                        .getNowLoadingSmall(this.parentActivity));
            }

            // 本のイメージの背景色を設定する。
            bookImageView.setBackgroundColor(bookImageBacogroundColor);

            // イメージをクリックした時の設定
            bookImageView.setOnClickListener(new OnBookImageClickListener(book,
                    this.handler, this.handleKey, this.parentActivity));

            // 本のタイトルを設定
            TextView bookTitleView = (TextView) view
                    .findViewById(R.id.book_title);
            bookTitleView.setText(book.getTitle());

            // 本のレーティング情報を設定
            Aggregate aggregate = book.getAggregate();

            // Count and rating are filled only when aggregate data exists; otherwise both are
            // cleared.
            if (aggregate != null) {

                // ユーザー登録数
                TextView bookRegisterUserNumView = (TextView) view
                        .findViewById(R.id.book_register_user_num);
                // The user count is joined to the resource text with no separator, for example 120
                // followed by that text.
                bookRegisterUserNumView.setText(aggregate.getUsers()
                        + this.parentActivity
                                .getText(R.string.text_number_of_user_registration)
                                .toString());

                // 平均評価（数値表示）
                final TextView ratingAverageTextView = (TextView) view
                        .findViewById(R.id.book_rating_average_text);
                ratingAverageTextView.setTextColor(ratingAverageTextColor);
                // The rating is formatted with #0.00, so 3.5 becomes ★3.50 and 0.456 becomes
                // ★0.46.
                ratingAverageTextView.setText("★"
                        + new DecimalFormat("#0.00").format(aggregate
                                .getRating()));
            } else {
                // A recycled row keeps nothing of the book it showed before.
                ((TextView) view.findViewById(R.id.book_register_user_num)).setText("");
                ((TextView) view.findViewById(R.id.book_rating_average_text)).setText("");
            }

            // 本の情報（著者名/装丁/出版社/発売日）を表示する。
            TextView bookInformationView = (TextView) view
                    .findViewById(R.id.book_information);

            // When the author is null or empty it is left out entirely, giving three parts instead
            // of four. For example, no author, binding C, no maker and date D give "C/ - /D".
            String bookInfoStr = "";

            String author = BooklogUtil.getAuthor(book);
            if (!StringUtil.isNullOrEmpty(author)) {
                bookInfoStr = author + "/";
            }

            bookInfoStr = bookInfoStr
                    + (StringUtil.isNullOrEmpty(book.getBinding()) ? " - "
                            : book.getBinding());
            bookInfoStr = bookInfoStr
                    + "/"
                    + (StringUtil.isNullOrEmpty(book.getManufacturer()) ? " - "
                            : book.getManufacturer());
            bookInfoStr = bookInfoStr
                    + "/"
                    + (StringUtil.isNullOrEmpty(book.getReleaseDateString()) ? " - "
                            : book.getReleaseDateString());

            bookInformationView.setText(bookInfoStr);
        }

        // Returns either the shared see-more view or the freshly bound row.
        return view;
    }
}
