/*
 * Renders a fixed edit menu in which each item is a String pair of title and subtitle. Each of the
 * first three positions keeps a single inflated row cached for reuse, so getSubTextView can later
 * reach the subtitle of a row already shown and update it in place. getView must have run for a
 * position before getSubTextView can return that row's view. Row widths are taken from the
 * activity's display width.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.alvelor.booklog.app.R;

public class BookEditMenuAdapter extends ArrayAdapter<String[]> {

	public static final int BOOK_EDIT_MENU_RATING = 0;
	public static final int BOOK_EDIT_MENU_STATUS = 1;
	public static final int BOOK_EDIT_MENU_EDIT_REVIEW = 2;
	public static final int BOOK_EDIT_MENU_EDIT_QUOTATION = 3;
	public static final int BOOK_EDIT_MENU_EDIT_PROTECTED_MEMO = 4;
	
	/**
	 * Its length sizes viewArray and caps how many positions get cached rows; positions at or
	 * above it fall through to convertView.
	 */
	private static final int[] BOOK_EDIT_MENUS = {
		BOOK_EDIT_MENU_RATING,
		BOOK_EDIT_MENU_STATUS,
		BOOK_EDIT_MENU_EDIT_REVIEW
	};
	
	private static final int MENU_ICON_WIDTH = 55;
	
	private Activity parentActivity = null;
	private int resourceId = -1;
	private View[] viewArray = null;
	
	public BookEditMenuAdapter(Activity activity, int textViewResourceId) {
		super(activity, textViewResourceId);
		
		parentActivity = activity;
		resourceId = textViewResourceId;
		// One slot per menu position, filled lazily by getView.
		viewArray = new View[BOOK_EDIT_MENUS.length];
	}

	/**
	 * Returns null for positions at or beyond the menu length; for the others it reads the cached
	 * row, which exists only after getView has inflated it.
	 */
	public TextView getSubTextView(int position) {
		if (position < BOOK_EDIT_MENUS.length) {
			return (TextView) viewArray[position].findViewById(R.id.sub_title_book_edit_item);
		} else {
			return null;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View item = null;
		
		if (position < BOOK_EDIT_MENUS.length) {
			
			// Reusing the cached row rather than convertView keeps each position bound to one
			// view, which getSubTextView relies on.
			item = viewArray[position];
			if (item == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				item = inflater.inflate(resourceId, null);
				viewArray[position] = item;
			}
			
			WindowManager windowManager = parentActivity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			// The text views leave MENU_ICON_WIDTH pixels for the trailing icon; for example, a
			// 480-pixel-wide display gives 425-pixel text views.
			int width = display.getWidth();
			
			// Index 0 is the title and index 1 the subtitle, so each item array needs at least two
			// entries.
			String[] texts = getItem(position);
			
			TextView titleTextView = (TextView) item.findViewById(R.id.title_book_edit_item);
			titleTextView.setText(texts[0]);
			titleTextView.setWidth(width - MENU_ICON_WIDTH);
			
			TextView subTitleTextView = (TextView) item.findViewById(R.id.sub_title_book_edit_item);
			subTitleTextView.setText(texts[1]);
			subTitleTextView.setWidth(width - MENU_ICON_WIDTH);
			
			ImageView selectableImageView = (ImageView) item.findViewById(R.id.image_selectable);
			selectableImageView.setImageResource(android.R.drawable.ic_menu_more);
		} else {
			item = convertView;
		}
		
		return item;
	}
}
