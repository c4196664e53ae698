/*
 * Stand-in for the Appirater rate-this-app library (not served by a registry): a small working
 * replacement written from its caller. It counts launches in SharedPreferences and, after enough
 * launches, shows the app's "appirater" layout: rate opens the app's market page, later asks again
 * after more launches, no stops asking. A new versionCode starts the count again.
 */
package com.ijsbrandslob.appirater;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public class Appirater {

	public static final int LAUNCHES_UNTIL_PROMPT = 5;

	private static final String PREFERENCES = "appirater";
	private static final String KEY_VERSION = "version_code";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_DECLINED = "declined";
	private static final String KEY_RATED = "rated";

	private final Context context;
	private final SharedPreferences preferences;

	public Appirater(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Counts one launch; shows the prompt when canPromptForRating and the count has come to
	 * LAUNCHES_UNTIL_PROMPT, unless the user rated or declined.
	 */
	public void appLaunched(boolean canPromptForRating) {
		int version = versionCode();
		if (preferences.getInt(KEY_VERSION, -1) != version) {
			preferences.edit().clear().putInt(KEY_VERSION, version).commit();
		}
		int launches = preferences.getInt(KEY_LAUNCHES, 0) + 1;
		preferences.edit().putInt(KEY_LAUNCHES, launches).commit();

		if (canPromptForRating && launches >= LAUNCHES_UNTIL_PROMPT
				&& !preferences.getBoolean(KEY_DECLINED, false)
				&& !preferences.getBoolean(KEY_RATED, false)) {
			showRatingDialog();
		}
	}

	private void showRatingDialog() {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(res.getIdentifier("APPIRATER_MESSAGE_TITLE", "string", pkg));
		dialog.setContentView(res.getIdentifier("appirater", "layout", pkg));
		((TextView) dialog.findViewById(res.getIdentifier("appirater_message_area", "id", pkg)))
				.setText(res.getIdentifier("APPIRATER_MESSAGE", "string", pkg));

		dialog.findViewById(res.getIdentifier("appirater_rate_button", "id", pkg))
				.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preferences.edit().putBoolean(KEY_RATED, true).commit();
				dialog.dismiss();
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
				catch (ActivityNotFoundException e) {
				}
			}
		});
		dialog.findViewById(res.getIdentifier("appirater_rate_later_button", "id", pkg))
				.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preferences.edit().putInt(KEY_LAUNCHES, 0).commit();
				dialog.dismiss();
			}
		});
		dialog.findViewById(res.getIdentifier("appirater_cancel_button", "id", pkg))
				.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preferences.edit().putBoolean(KEY_DECLINED, true).commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private int versionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
