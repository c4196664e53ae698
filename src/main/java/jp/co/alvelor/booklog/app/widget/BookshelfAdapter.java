/*
 * Renders bookshelf entries. A normal Book row shows a privacy icon, the title, the author, a
 * rating, a manufacturer/binding/price line and a cover bitmap, while a SEE_MORE book uses one
 * shared "see more" row. Each rendered Book keeps a reference to its row through setView, which
 * lets setBackground repaint the rows already shown when the shelf design setting changes. Tapping
 * a cover starts an OnBookImageClickListener, which reports through the supplied handler with the
 * given handle key.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import jp.co.alvelor.booklog.api.bean.Book;
import jp.co.alvelor.booklog.api.bean.BookType;
import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.app.util.BooklogConstants;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.ImageManager;
import jp.co.alvelor.booklog.app.util.SettingsManager;
import jp.co.alvelor.booklog.util.StringUtil;

public class BookshelfAdapter extends ArrayAdapter<Book> {

	private Activity parentActivity = null;
	private int resourceId = -1;
	private Handler handler = null;
	private int handleKey = -1;
	private View seeMoreView = null;

	public BookshelfAdapter(Activity activity, int textViewResourceId, Handler mHandler, int mHandleKey) {
		super(activity, textViewResourceId);
		
		parentActivity = activity;
		resourceId = textViewResourceId;
		handler = mHandler;
		handleKey = mHandleKey;
		
		// Creates the shared see-more row, so it exists before getView compares convertView
		// against it.
		getSeeMoreView();
	}

	@Override
	public void clear() {
		// Besides emptying the list, this also resets the activity reference and the layout id to
		// their initial values.
		super.clear();
		parentActivity = null;
		resourceId = -1;
	}
	
	/**
	 * Applies the current shelf design resource to the stored row of each item; books never
	 * rendered have no view and are skipped.
	 */
	public void setBackground() {
		int cnt = getCount();
		
		if (cnt > 0) {
			
			int bookshelfDesign = SettingsManager.getBookshelfDesign(parentActivity);
			
			for (int i = 0; i < cnt; i++) {
				Book book = getItem(i);
				View v = book.getView();
				
				if (v != null) {
					v.setBackgroundResource(bookshelfDesign);
				}
			}
			
		}
	}

	private View getSeeMoreView() {
		if (seeMoreView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			seeMoreView = inflater.inflate(R.layout.see_more_item, null);
		}
		return seeMoreView;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		
		Book book = getItem(position);
		
		if (book.getBookType() == BookType.SEE_MORE) {
			
			item = getSeeMoreView();
			
		} else {
			
			// A recycled see-more row must not carry a book, so a new row is inflated in that
			// case.
			if (item == null || item == seeMoreView) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				item = inflater.inflate(resourceId, null);
			}
			
			// 自分の View の設定
			book.setView(item);
        	int bookshelfDesign = SettingsManager.getBookshelfDesign(parentActivity);
        	item.setBackgroundResource(bookshelfDesign);
			
			// 非公開画像表示
			ImageView bookPublicImage = (ImageView) item.findViewById(R.id.book_public);
			if (book.getPublic() == BooklogConstants.BOOK_PRIVATE) {
				bookPublicImage.setImageResource(R.drawable.icon_private);
			} else {
				// Resource id 0 clears the icon for public books, which matters when the row was
				// recycled from a private book.
				bookPublicImage.setImageResource(0);
			}
			
			// タイトル表示
			TextView bookTitleTextView = (TextView) item.findViewById(R.id.book_title);
			bookTitleTextView.setText(book.getTitle());

			// 著者表示
			TextView bookAuthorTextView = (TextView) item.findViewById(R.id.book_author);
			bookAuthorTextView.setText(BooklogUtil.getAuthor(book));
			
			// 評価表示
			RatingBar smallRatingBar = (RatingBar) item.findViewById(R.id.book_rating);
			smallRatingBar.setNumStars(5);
			smallRatingBar.setRating(book.getRank());
			
			// 出版会社 / 商品分類 / 定価 表示
			String bookBinding = StringUtil.isNullOrEmpty(book.getManufacturer()) ? " - " : book.getManufacturer();
			bookBinding += "/";
			bookBinding += StringUtil.isNullOrEmpty(book.getBinding()) ? " - " : book.getBinding();
			bookBinding += "/";
			bookBinding += StringUtil.isNullOrEmpty(book.getOfferPrice()) ? " - " : book.getOfferPrice();
			
			TextView bookBindingTextView = (TextView) item.findViewById(R.id.book_binding);
			bookBindingTextView.setText(bookBinding);
			
			// 画像表示
			Bitmap bookshelfImage = ImageManager.getBookshelfImage(book, parentActivity);
			ImageView bookImageView = (ImageView) item.findViewById(R.id.book_image);
			
			// A cached cover is shown directly after any running animation on the view is cleared;
			// otherwise a small loading bitmap is shown.
			if (bookshelfImage != null) {
				bookImageView.clearAnimation();
				bookImageView.setImageBitmap(bookshelfImage);
			} else {
				 Bitmap nowLoading = ImageManager.getNowLoadingSmall(parentActivity);
				 bookImageView.setImageBitmap(nowLoading);
			}
			// A new listener is set on every bind, so a click always refers to the book now shown
			// in this row.
			bookImageView.setOnClickListener(new OnBookImageClickListener(book, handler, handleKey, parentActivity));
		}
		
		return item;
	}
}
