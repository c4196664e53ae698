/*
 * Shows a list of reviews, each as the reviewer nickname, a five-star rating and the review text.
 * An item whose review type is SEE_MORE is drawn with one shared "see more" row instead. Because
 * that shared row can come back as convertView, getView inflates a fresh review row rather than
 * writing review fields into it.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import jp.co.alvelor.booklog.api.bean.Review;
import jp.co.alvelor.booklog.api.bean.ReviewType;
import jp.co.alvelor.booklog.app.R;

public class BookReviewAdapter extends ArrayAdapter<Review> {

	private Activity parentActivity = null;
	private int resourceId = -1;
	private View seeMoreView = null;

	public BookReviewAdapter(Activity activity, int textViewResourceId) {
		super(activity, textViewResourceId);
		
		parentActivity = activity;
		resourceId = textViewResourceId;
		
		// Inflates the shared see-more row up front, so seeMoreView is set before any getView call
		// compares against it.
		getSeeMoreView();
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
		
		Review review = getItem(position);
		if (review.getReviewType() == ReviewType.SEE_MORE) {
			
			item = getSeeMoreView();
			
		} else {
			
			// Without the seeMoreView check, review fields would be written into the shared
			// see-more row.
			if (item == null || item == seeMoreView) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				item = inflater.inflate(resourceId, null);
			}
			
			TextView reviwerAccountView = (TextView) item.findViewById(R.id.reviewer_account);
			// The nickname is followed by a suffix taken from the string resources.
			reviwerAccountView.setText(review.getNickname() + parentActivity.getText(R.string.text_user_review));
			
			RatingBar ratingBar = (RatingBar) item.findViewById(R.id.reviewer_rating);
			ratingBar.setNumStars(5);
			ratingBar.setRating(review.getRank());
			
			TextView reviewTextView = (TextView) item.findViewById(R.id.review_text);
			reviewTextView.setText(review.getDescription());
		}
		
		return item;
	}

}
