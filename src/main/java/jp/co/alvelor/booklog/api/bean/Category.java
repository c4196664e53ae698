/*
 * A serializable bean holding one category's id, name and book count. The count can be set but has
 * no getter here, so only the id and name can be read back.
 */
package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;

/**
 * A category that the user made on the shelf.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 7606214937045735562L;

	private String id = null;
	private String name = null;
	private int count = 0;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
