/*
 * Click handler that asks the system speech recognizer for free-form input. The recognized text
 * goes back to the Activity given to the constructor, not to this listener.
 */
package jp.co.alvelor.booklog.app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Toast;

import jp.co.alvelor.booklog.app.R;
import jp.co.alvelor.booklog.app.util.BooklogConstants;

/**
 * Starts the speech recognizer for the editors; they read its results in onActivityResult under
 * REQUEST_CODE_VOICE_INPUT.
 */
public class OnVoiceInputButtonClickListener implements View.OnClickListener {

	private Activity activity = null;

	public OnVoiceInputButtonClickListener(Activity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		try {
			activity.startActivityForResult(intent, BooklogConstants.REQUEST_CODE_VOICE_INPUT);
		}
		catch (ActivityNotFoundException e) {
			// No installed app handles ACTION_RECOGNIZE_SPEECH, so the user gets a short toast
			// instead of a crash, and no voice result reaches onActivityResult.
			Toast.makeText(activity, R.string.error_message_voice_input_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
