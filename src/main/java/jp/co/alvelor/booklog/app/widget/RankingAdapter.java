/*
 * Builds the rows of a ranked book list, one per Book, where a row's rank is its position plus
 * one. Books of type SEE_MORE all get one shared view, inflated in the constructor. Every other
 * book gets a row inflated from the layout passed in, or a reused row. That row is filled with
 * rank and rank colour, cover image, title, registration count, average rating and a
 * slash-separated info line. The Handler and its key are used here only to build the click
 * listener on each cover image.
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
 * 本のランキングを表示するためのAdapter
 * 
 */
public class RankingAdapter extends ArrayAdapter<Book> {

    /**
     * ランキング順位ごとの背景色（ランキング１位）
     */
    private static final int firstBackgroundColor = Color.rgb(218, 71, 64);

    /**
     * ランキング順位ごとの背景色（ランキング２位）
     */
    private static final int secondBackgroundColor = Color.rgb(245, 182, 41);

    /**
     * ランキング順位ごとの背景色（ランキング３位）
     */
    private static final int thirdBackgroundColor = Color.rgb(149, 218, 39);

    /**
     * ランキング順位ごとのデフォルト背景色
     */
    private static final int defaultBackgroundColor = Color.rgb(78, 166, 204);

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
    public RankingAdapter(Activity parentActivity, int resource,
            Handler handler, int handleKey) {
        super(parentActivity, resource);
        this.parentActivity = parentActivity;
        this.resourceId = resource;
        this.handler = handler;
        // The see-more view is created right after these fields are set, so seeMoreView is already
        // non-null when the first row is requested.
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
        // Inflates see_more_item once and keeps it, and every later call returns that same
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

        // Each item must be non-null, since its type is read at once.
        Book book = this.getItem(position);

        // A SEE_MORE book ignores convertView and skips all row binding.
        if (book.getBookType() == BookType.SEE_MORE) {
            // 本のタイプがSEE_MOREの場合、「さらに見る」オブジェクトを設定する。
            view = this.getSeeMoreView();
        } else {

            // A recycled convertView can be the shared see-more view, which uses a different
            // layout. Binding into it would write into that one shared instance, so a fresh row is
            // inflated instead.
            if ((view == null) || (view == this.seeMoreView)) {
                // viewが作成されていない場合、もしくは、SeeMoreViewのManageViewの場合、レイアウトからViewを作成する。
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                view = inflater.inflate(this.resourceId, null);
            }

            // ランキング順位の設定
            int ranking = position + 1;
            TextView rankingTextView = (TextView) view
                    .findViewById(R.id.ranking_num);
            rankingTextView.setText(String.valueOf(ranking));

            // Rank picks the colour: position 0 gives rank 1 and the first colour, position 2
            // gives rank 3 and the third, and position 3 onward falls back to the default.
            int backgroundColor = defaultBackgroundColor;

            // 順位ごとの背景色の設定
            switch (ranking) {
            case 1:
                backgroundColor = firstBackgroundColor;
                break;
            case 2:
                backgroundColor = secondBackgroundColor;
                break;
            case 3:
                backgroundColor = thirdBackgroundColor;
                break;
            default:
                break;
            }

            // The colour is set on every bind, so a reused row never keeps the colour of its
            // former rank.
            rankingTextView.setBackgroundColor(backgroundColor);

            // 本の画像を取得する。
            Bitmap image = ImageManager.getRankingBookImage(book,
                    this.parentActivity);

            // 本の画像を表示する。
            ImageView bookImageView = (ImageView) view
                    .findViewById(R.id.book_image);

            // A null result shows the small loading image instead, which also replaces any cover
            // left on a reused row.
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

            // Registration count and rating are shown only when aggregate data exists.
            if (aggregate != null) {

                // ユーザー登録数
                TextView bookRegisterUserNumView = (TextView) view
                        .findViewById(R.id.book_register_user_num);
                // The count is joined directly to the resource text with no space added, so 120
                // users gives "120" followed by that text.
                bookRegisterUserNumView.setText(aggregate.getUsers()
                        + this.parentActivity
                                .getText(R.string.text_number_of_user_registration)
                                .toString());

                // 平均評価（数値表示）
                final TextView ratingAverageTextView = (TextView) view
                        .findViewById(R.id.book_rating_average_text);
                ratingAverageTextView.setTextColor(ratingAverageTextColor);
                // The pattern #0.00 always gives two decimals and at least one integer digit, so a
                // rating of 3.5 shows as ★3.50 and 4 shows as ★4.00.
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

            // The info line has four slash-separated parts when an author exists and three
            // otherwise, because a missing author is dropped rather than shown as " - ". For
            // example, author A, no binding, maker B and no date give "A/ - /B/ - ".
            String bookInfoStr = "";

            String author = BooklogUtil.getAuthor(book);
            if (!StringUtil.isNullOrEmpty(author)) {
                bookInfoStr = author + "/";
            }

            // Binding, maker and release date each fall back to " - " when null or empty, so these
            // three parts are always present.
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

        // Returns either the shared see-more view or the row just bound.
        return view;
    }

}
