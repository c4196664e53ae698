package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entity bean of the user account.
 * 
 */
public class User implements Serializable {

	/**
	 * Keep this value fixed so that instances serialized under it can still be read back. Profile,
	 * shelf and the category list are serialized with the user, so their types must be
	 * serializable too.
	 */
	private static final long serialVersionUID = -3379715285022861436L;
	
	private String id = null;
	private String account = null;
	private String nickname = null;
	private String imageUrl = null;
	private String email = null;
	/**
	 * Zero is the default. The review screen shows the ad banner when the shelf owner's plan id is
	 * 0.
	 */
	private int planId = 0;
	/**
	 * User Profile Information
	 */
	private Profile profile = null;
	/**
	 * User's bookshelf
	 */
	private Bookshelf shelf = null;
	
	/**
	 * User's created category
	 */
	private List<Category> categoryList = null; 
	
	public static final String KEY_USER = "user";
	public static final String KEY_ID = "user_id";
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_IMAGE_URL = "image_url";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PLAN_ID = "plan_id";
	
	/**
	 * Added the category creation 
	 * @param categoryList The user created categories
	 */
	public void addCategoryList(List<Category> categoryList) {
		// The previous list is emptied before it is dropped, so a caller still holding it from
		// getCategoryList sees it become empty; the same list passed back is kept as it is.
		if(this.categoryList != null && this.categoryList != categoryList) {
			this.categoryList.clear();
			this.categoryList = null;
		}
		
		// The given list is stored as is, not copied, so later addCategory calls change the
		// caller's list. Passing null leaves no list.
		this.categoryList = categoryList;
		
	}
	
	/**
	 * Set the profile information
	 * @param profile the profile information
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;
	}
	
	/**
	 * Get the profile information
	 * @return the profile information 
	 */
	public Profile getProfile() {
		return this.profile;
	}
	
	public void addCategory(Category category) {
		// The list is created on first use. Duplicates are not checked, so the same category can
		// be added twice.
		if(this.categoryList == null) {
			this.categoryList = new ArrayList<Category>();
		} 
		
		this.categoryList.add(category);
	}
	
	/**
	 * Get the created category list 
	 * @return The category list that user created 
	 */
	public List<Category> getCategoryList() {
		// Null until a list is set or a category is added. This is the live list, so changes to it
		// change the user.
		return this.categoryList;
	}
	
	/**
	 * Remove the Category object from the beans
	 * @param category {@link Category} object
	 * @return True if category removed
	 */
	public boolean removeCategory(Category category) {
		
		if(this.categoryList != null) {
			// Removes only the first element that equals the given category.
			return this.categoryList.remove(category);
		}
		
		// With no list there is nothing to remove.
		return false;
		
	}
	
	/**
	 * Get the user id of the user
	 * @return the user id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Set the user id
	 * @param id the user id
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Get the account (WWW Login id) of the user
	 * @return the the account of the user
	 */
	public String getAccount() {
		return account;
	}
	
	/**
	 * Set the account (WWW Login id) of the user
	 * @param account the account of the user
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	
	/**
	 * Get the nickname of the user
	 * @return the the nickname of the user
	 */
	public String getNickname() {
		return nickname;
	}
	
	/**
	 * Set the nickname of the user
	 * @param nickname the nickname of the user
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	/**
	 * Get the image url of the user
	 * @return the the image url of the user
	 */
	public String getImageUrl() {
		return imageUrl;
	}
	
	/**
	 * Set the image url of the user
	 * @param imageUrl the image url of the user
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}	
	
	/**
	 * Get the e-mail address of the user
	 * @return The e-mail address
	 */
	public String getEmail() {
		return this.email;
	}
	
	/**
	 * Set the e-mail address of the user  
	 * @param email The e-mail address of the user
	 */
	public void setEmail(String email) {
		this.email = email;
	}
	
	/**
	 * Get the user plan id
	 * @return The plan id
	 */
	public int getPlanId() {
		return this.planId;
	}
	
	/**
	 * Set the user plan id
	 */
	public void setPlanId(int planId) {
		this.planId = planId;
	}
	
	public Bookshelf getShelf() {
		return shelf;
	}

	public void setShelf(Bookshelf shelf) {
		this.shelf = shelf;
	}
	
	/**
	 * This method has been implemented by User ID.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		
		// Equality rests on the id alone, so two users with the same id are equal whatever their
		// other fields hold.
		if(this == obj) {
			ret = true;
		} else if(!(obj instanceof User)) {
			ret = false;
		} else {
			User another = (User)obj;
			ret = this.id == null ? another.getId() == null : this.id.equals(another.getId());
		}
		
		return ret;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the id only, matching equals, so equal users hash alike; no id hashes to 0.
		return this.id == null ? 0 : this.id.hashCode();
	}

}
