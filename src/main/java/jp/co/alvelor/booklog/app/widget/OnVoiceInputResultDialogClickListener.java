/*
 * Inserts the string the user picked by index from a dialog list into an EditText. It replaces the
 * text when the field is empty, inserts at the cursor, or replaces a selected range. In each case
 * the cursor is then placed right after the inserted string.
 */
package jp.co.alvelor.booklog.app.widget;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

public class OnVoiceInputResultDialogClickListener implements DialogInterface.OnClickListener {

	private ArrayList<String> resultStringList = null;
	private EditText editText = null;
	
	public OnVoiceInputResultDialogClickListener(ArrayList<String> list, EditText view) {
		resultStringList = list;
		editText = view;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		
		// The tapped row index is used directly as an index into the list given to the
		// constructor, so it must lie within that list.
		String voiceInputResult = resultStringList.get(which);
		
		String nowText = editText.getText().toString();
		
		// Edit Text に文字列が入っていない場合
		if (nowText == null || nowText.length() <= 0) {
			
			editText.setText(voiceInputResult);
			editText.setSelection(voiceInputResult.length());
			
		// 文字列が入っている場合
		} else {
			int selectionStart = editText.getSelectionStart();
			int selectionEnd = editText.getSelectionEnd();
			
			// テキストカーソルだけ入っている場合
			if (selectionStart == selectionEnd) {
				
				// テキストカーソルが一文字目ではない場合
				if (selectionStart > 0) {
					// For example, text "abcd" with the cursor at 2 and result "XY" gives "abXYcd"
					// with the cursor at 4.
					String frontString = nowText.substring(0, selectionStart);
					String backString = nowText.substring(selectionStart);
					
					String newText = frontString + voiceInputResult + backString;
					
					editText.setText(newText);
					editText.setSelection(frontString.length() + voiceInputResult.length());
					
				// テキストカーソルが一文字目の場合
				} else {
					// A cursor at 0, or -1 when there is no selection, prepends the result to the
					// text.
					String newText = voiceInputResult + nowText;
					
					editText.setText(newText);
					editText.setSelection(voiceInputResult.length());
				}
				
			// テキストが選択されている場合
			} else {
				
				// 文字列選択開始のインデックスと終了のインデックスが逆の場合もあるので、ここで入れ替え
				if (selectionStart > selectionEnd) {
					int tmp = selectionStart;
					selectionStart = selectionEnd;
					selectionEnd = tmp;
				}
				
				String frontString = nowText.substring(0, selectionStart);
				String backString = nowText.substring(selectionEnd);
				
				String newText = frontString + voiceInputResult + backString;
				
				editText.setText(newText);
				editText.setSelection(frontString.length() + voiceInputResult.length());
			}
		}
	}

}
