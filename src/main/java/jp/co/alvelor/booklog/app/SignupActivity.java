/*
 * Runs the signup form. It collects the account fields, gender, the publish choices and a birthday
 * picked from a date dialog, then sends them on a background BooklogRegisterRequestThread. On
 * server code "0", the thread deletes the stored accounts and saves the new one as default. It
 * then reports a Boolean, the server result or a connection or maintenance exception to
 * booklogUserHandler on the main thread. The handler logs an analytics event, shows any error, and
 * on a saved account finishes after flagging the account change.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Date;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.api.bean.BooklogResult;
import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.SettingsManager;

public class SignupActivity extends Activity {

	GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup);

		this.tracker = GoogleAnalyticsTracker.getInstance();
		this.tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
		this.tracker.trackPageView("/signupActivity");

		final EditText registerBooklogId = (EditText) findViewById(R.id.register_account);
		final EditText registerPassword = (EditText) findViewById(R.id.register_password);
		final EditText registerEmail = (EditText) findViewById(R.id.register_email);
		final RadioButton registerGenderMan = (RadioButton) findViewById(R.id.register_gender_man);
		final RadioButton registerGenderWomen = (RadioButton) findViewById(R.id.register_gender_women);
		final RadioButton registerPublishGender = (RadioButton) findViewById(R.id.register_publish_gender_yes);
		final RadioButton registerPublishBirthday = (RadioButton) findViewById(R.id.register_publish_birthday_yes);
		final EditText registerBirthday = (EditText) findViewById(R.id.register_birthday);
		// 生年月日をDatePickerダイアログで選択
		final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				registerBirthday.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
			}
		}, 1980, 0, 1);

		// 利用規約へ遷移
		TextView btnNotice = (TextView) findViewById(R.id.button_notice);
		btnNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BooklogUtil.startBrowser("http://shelf-service.example/term", SignupActivity.this);
			}
		});

		// タッチリスナーを追加
		registerBirthday.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// すでに表示中の場合は何もしない
				if (!datePickerDialog.isShowing()) {
					datePickerDialog.show();
				}
				// Returning true consumes the touch, so the field is filled through the picker
				// dialog.
				return true;
			}
		});

		// 登録ボタン
		Button btnCondition = (Button) findViewById(R.id.button_register);
		btnCondition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 入力された情報を取得
				String account = registerBooklogId.getText().toString();
				String password = registerPassword.getText().toString();
				String email = registerEmail.getText().toString();
				String birthdayString = registerBirthday.getText().toString();

				// If any of the four fields is empty, the tap does nothing and shows no message.
				if (account == null || account.length() == 0) {
					return;
				} else if (password == null || password.length() == 0) {
					return;
				} else if (email == null || email.length() == 0) {
					return;
				} else if (birthdayString == null || birthdayString.length() == 0) {
					return;
				}

				// 性別 (0: 未選択, 1: 男性, 2: 女性)
				int gender = 0;
				if (registerGenderMan.isChecked()) {
					gender = 1;
				} else if (registerGenderWomen.isChecked()) {
					gender = 2;
				}
				// 性別公開
				boolean publishGender = false;
				if (registerPublishGender.isChecked()) {
					publishGender = true;
				}
				// 生年月日公開
				boolean publishBirthday = false;
				if (registerPublishBirthday.isChecked()) {
					publishBirthday = true;
				}
				// 生年月日
				Date birthday = new Date("1980/01/01");
				// Dashes become slashes, turning "1990-03-05" into "1990/03/05", which the legacy
				// Date(String) parser reads. If it rejects the text, it throws
				// IllegalArgumentException, a toast is shown, and nothing is sent.
				try {
                    birthdayString = birthdayString.replaceAll("-", "/");
					birthday = new Date(birthdayString);
				} catch (Exception e) {
					BooklogUtil.showToast(R.string.error_message_birthday_invalid_format, SignupActivity.this);
					return;
				}

				// The dialog stays open until booklogUserHandler closes it, whatever the outcome.
				BooklogUtil.showProgressDialog(R.string.message_please_wait, SignupActivity.this);

				BooklogRegisterRequestThread booklogIdSearchThread = new BooklogRegisterRequestThread(account, password, email, gender, publishGender, birthday,
						publishBirthday);
				booklogIdSearchThread.start();
			}
		});
	}

	/**
	 * true means the server accepted the signup and the account was saved locally. The search
	 * conditions are then reset and the screen closes. false means saving the account failed, and
	 * an error dialog is shown instead.
	 */
	private void afterRegistration(boolean registerOK) {
		if (registerOK) {
			// アカウント変更に伴う本棚データのリセット
			SettingsManager.setAccountChanged(true, this);
			BooklogUtil.resetSearchCondition(SignupActivity.this);
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.dialog_title_error);
			builder.setMessage(R.string.error_message_authentication_failed);
			builder.setPositiveButton(R.string.button_ok, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Every message leads to exactly one tracker event, success or failed, and the progress dialog
	 * is closed in all cases.
	 */
	private Handler booklogUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Object registerResult = msg.getData().get("register_result");
			// A Boolean means the server accepted the signup and tells whether the account was
			// saved locally; a server result goes to the register-code check, an exception to the
			// error check.
			if (registerResult instanceof Boolean) {
				tracker.trackEvent("signupActivity", "register", "success", -1);
				afterRegistration((Boolean) registerResult);
			} else {
				tracker.trackEvent("signupActivity", "register", "failed", -1);
				if (registerResult instanceof BooklogResult) {
					BooklogUtil.checkErrorRegisterResponseObject(registerResult, SignupActivity.this);
				} else {
					BooklogUtil.checkErrorResponseObject(registerResult, SignupActivity.this);
				}
			}
			BooklogUtil.closeProgressDialog(SignupActivity.this);
		}
	};

	/**
	 * Holds a snapshot of the form values and performs the signup call off the main thread. After
	 * a result or a caught exception, it sends one message whose "register_result" is the Boolean,
	 * the result, or the exception.
	 */
	private class BooklogRegisterRequestThread extends Thread {

		private String account = null;
		private String password = null;
		private String email = null;
		private int gender = 0;
		private boolean publishGender = false;
		/**
		 * This placeholder is always replaced by the constructor argument.
		 */
		private Date birthday = new Date("1980/01/01");
		private boolean publishBirthday = false;

		public BooklogRegisterRequestThread(String account, String password, String email, int gender, boolean publishGender, Date birthday,
				boolean publishBirthday) {
			this.account = account;
			this.password = password;
			this.email = email;
			this.gender = gender;
			this.publishGender = publishGender;
			this.birthday = birthday;
			this.publishBirthday = publishBirthday;
		}

		@Override
		public void run() {
			Message message = new Message();
			Bundle bundle = new Bundle();
			try {
				BooklogResult register = BooklogManager.signup(account, password, email, gender, publishGender, birthday, publishBirthday);
				// Code "0" is success. All stored accounts are deleted before the new one is saved
				// as default, so the new account replaces any earlier login.
				if ("0".equals(register.getCode())) {
					BooklogUserManager.deleteAllUserAccount(SignupActivity.this);
					boolean isPersisted = BooklogUserManager.setDefault(new BooklogUser(account, password, true), SignupActivity.this);
					bundle.putBoolean("register_result", isPersisted);
				} else {
					bundle.putSerializable("register_result", register);
				}
			} catch (ConnectException e) {
				bundle.putSerializable("register_result", e);
			} catch (BooklogMaintenanceException e) {
				bundle.putSerializable("register_result", e);
			}
			// Handing the bundle to the handler moves the UI work back to the main thread.
			message.setData(bundle);
			SignupActivity.this.booklogUserHandler.sendMessage(message);
		}
	}
}
