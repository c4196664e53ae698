/*
 * Signs the user in from an account and password form. Save starts a BooklogAuthRequestThread,
 * which checks the credentials through BooklogManager and, when they pass, stores them as the
 * default user. Its result or exception goes in a message to booklogUserHandler on the UI thread.
 * The handler calls afterAuthorization for a boolean result, which closes the screen on success or
 * shows an error dialog; it hands exceptions to BooklogUtil.checkErrorResponseObject. Two more
 * buttons open help pages in the browser.
 */
package jp.co.alvelor.booklog.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import jp.co.alvelor.booklog.api.BooklogMaintenanceException;
import jp.co.alvelor.booklog.api.ConnectException;
import jp.co.alvelor.booklog.app.bean.BooklogUser;
import jp.co.alvelor.booklog.app.util.BooklogManager;
import jp.co.alvelor.booklog.app.util.BooklogUserManager;
import jp.co.alvelor.booklog.app.util.BooklogUtil;
import jp.co.alvelor.booklog.app.util.SettingsManager;

/**
 * The activity for the input of the account ID and password.
 *
 */
public class BooklogUserActivity extends Activity {
    
	/**
	 * Runs the network check off the UI thread, using the values read when Save was tapped.
	 */
	private class BooklogAuthRequestThread extends Thread {
		
		private String account = null;
		private String password = null;
		
		public BooklogAuthRequestThread(String account, String password) {
			this.account = account;
			this.password = password;
		}

		@Override
		public void run() {
			Message message = new Message();
			Bundle bundle = new Bundle();
			
			try {
				boolean auth = BooklogManager.authorization(this.account, this.password);
			
				if(auth) {
					// The credentials are stored, with the flag true, as the new default user. The
					// reply is whether that save succeeded, so a failed save is reported the same
					// way as wrong credentials.
					BooklogUser newUser = new BooklogUser(this.account, this.password, true);
					
					boolean isPersisted = BooklogUserManager.setDefault(newUser, BooklogUserActivity.this);
					
					bundle.putBoolean("auth_result", isPersisted);
				} else {
					bundle.putBoolean("auth_result", auth);
				}
			} catch(ConnectException e) {
				// Exceptions use the same key "auth_result", so the handler tells them apart from
				// a boolean by type.
				bundle.putSerializable("auth_result", e);
			} catch(BooklogMaintenanceException e) {
				bundle.putSerializable("auth_result", e);
			}
			
		    message.setData(bundle);
		    BooklogUserActivity.this.booklogUserHandler.sendMessage(message);
		}
	};
	
	 /**
	  * Bound to the main thread because it is created while the activity is constructed. The
	  * progress dialog shown by Save is closed for every reply.
	  */
	 private Handler booklogUserHandler = new Handler() {
	    	
	    	@Override
	    	public void handleMessage(Message msg) {
	    		
	    		Bundle data = msg.getData();
	    		Object dataObject = data.get("auth_result");
	    		
	    		if(dataObject instanceof Boolean) {
	    			BooklogUserActivity.this.afterAuthorization((Boolean)dataObject);
	    		} else {
	    			BooklogUtil.checkErrorResponseObject(dataObject, BooklogUserActivity.this);
	    		}
	    		
	    		BooklogUtil.closeProgressDialog(BooklogUserActivity.this);
	    	}
	    };
	
	    private void afterAuthorization(boolean authOK) {
	    	
	    	if(authOK) {
	    		// Marks the account as changed and clears the stored search condition before the
	    		// screen finishes.
	    		SettingsManager.setAccountChanged(true, BooklogUserActivity.this);
	    		BooklogUtil.resetSearchCondition(BooklogUserActivity.this);
	    		finish();
	    	} else {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(BooklogUserActivity.this);
        		builder.setIcon(android.R.drawable.ic_dialog_alert);
        		builder.setTitle(R.string.dialog_title_error);
        		builder.setMessage(R.string.error_message_authentication_failed);
        		// OK has no listener, so it only dismisses the dialog and the form stays open for
        		// another try.
        		builder.setPositiveButton(R.string.button_ok, null);
        		builder.create().show();	    		
	    	}
	    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.bookloguser);
        
        final EditText editBooklogId = (EditText)findViewById(R.id.edit_account);
        final Button btnSave = (Button)findViewById(R.id.button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				String account = editBooklogId.getText().toString();
				
				EditText editPassword = (EditText)findViewById(R.id.edit_password);
				String password = editPassword.getText().toString();
				
				// An empty account or password does nothing: no dialog is shown and no request is
				// sent.
				if(account == null || account.length() == 0 || password == null || password.length() == 0) {
				} else {
					BooklogUtil.showProgressDialog(R.string.message_please_wait, BooklogUserActivity.this);
					
					new BooklogAuthRequestThread(account, password).start();
				}
			}
        });
        
        final Button btnPasswordForgot = (Button)findViewById(R.id.button_password_forgot);
        btnPasswordForgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the password reset page in the browser.
				BooklogUtil.startBrowser("http://shelf.example/requestpassword", BooklogUserActivity.this);
			}
        	
        });
        
        final Button btnExternalLogin = (Button)findViewById(R.id.button_external_login);
        btnExternalLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the page about external login in the browser.
				BooklogUtil.startBrowser("http://info.shelf.example/?eid=340", BooklogUserActivity.this);
			}
        	
        });
        
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
