package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The "result" of an API call: its code ("0" on success), the server's message, and the beans
 * that came with it, by key ("user", "review", "memo", "quote", "book", "shelf").
 */
public class BooklogResult implements Serializable {

	private static final long serialVersionUID = 2945530383766519087L;

	private String code = null;
	private String message = null;
	private HashMap<String, Object> resultObjects = new HashMap<String, Object>();

	public String getCode() {
		return this.code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void putResultObject(String key, Object value) {
		this.resultObjects.put(key, value);
	}

	public Object getResultObject(String key) {
		return this.resultObjects.get(key);
	}
}
