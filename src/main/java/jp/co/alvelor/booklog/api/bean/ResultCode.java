/*
 * Lists API outcomes with their numeric codes: -1 for no response and 0 for success, 101 to 104
 * for account, password and shelf errors, and 301 to 305 for request, item and update errors.
 */
package jp.co.alvelor.booklog.api.bean;

public enum ResultCode {

	NONE						(-1),						// 応答なし
	SUCCESSFUL					(0),						// 正常終了
	
	NEED_AUTHENTICATION			(101),						// ユーザー認証が必要です
	NO_SUCH_ACCOUNT				(102),						// 存在しないアカウントです
	WRONG_PASSWORD				(103),						// パスワードの認証に失敗しました
	NO_SUCH_SHELF				(104),						// 存在しない本棚を指定しました。
	
	ILLEGAL_REQUEST_METHOD		(301),						// リクエストの形式が正しくない場合
	NO_ASIN						(302),						// リクエストパラメータが設定されていない場合
	NO_SUCH_ITEM				(303),						// 存在しない商品のASINを指定した場合
	NOT_REGISTERED_ITEM			(304),						// 既読や未読リストに登録されていない商品のASINを指定した場合
	UPDATE_FAILED				(305);						// 本棚の更新に失敗しました
	
	private int code = 0;
	
	private ResultCode(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
}
