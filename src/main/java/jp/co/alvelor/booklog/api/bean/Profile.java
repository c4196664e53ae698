/*
 * Holds a user's profile fields, along with the key names for reading them. setBirthString keeps
 * the raw birth string and also sets the parsed Date: it parses only a string exactly ten
 * characters long, and any other input clears birth. The fields are public, so assigning
 * birthString directly skips the parse and leaves birth out of step. getPrefText does not use the
 * stored pref number. It passes the key it is given to ProfileUtil and returns ProfileUtil's text.
 */
package jp.co.alvelor.booklog.api.bean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.alvelor.booklog.api.util.ProfileUtil;

public class Profile implements Serializable {

	private static final long serialVersionUID = 1057028335990096989L;
	
	public static final String KEY_PROFILE			= "profile";
	public static final String KEY_DESCRIPTION		= "description";
	public static final String KEY_SITE_URL			= "site_url";
	public static final String KEY_GENDER			= "gender";
	public static final String KEY_BIRTH			= "birth";
	public static final String KEY_STATUS			= "status";
	public static final String KEY_JOB				= "job";
	public static final String KEY_PREF				= "pref";
	public static final String KEY_HOMETOWN			= "hometown";

	private static final String BIRTH_DATE_FORMAT	= "yyyy-MM-dd";
	
	public String description						= null;
	public String siteUrl							= null;
	public int gender								= 0;
	public String birthString						= null;
	public Date birth								= null;
	public String status							= null;
	public String job								= null;
	public int pref									= 0;
	public String hometown							= null;
	
	
	public String getDescription() {
		return this.description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getSiteUrl() {
		return this.siteUrl;
	}


	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}


	public int getGender() {
		return this.gender;
	}


	public void setGender(int gender) {
		this.gender = gender;
	}


	public String getBirthString() {
		return this.birthString;
	}


	public void setBirthString(String birthString) {
		this.birthString = birthString;
		// Ten characters is the exact width of the yyyy-MM-dd pattern (4 + 1 + 2 + 1 + 2); shorter
		// or longer strings never reach the parser.
		if (birthString != null && this.birthString.length() == 10) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(BIRTH_DATE_FORMAT);
			try {
				this.birth = dateFormat.parse(this.birthString);
			}
			catch (ParseException e) {
				// A ten-character string that does not match the pattern also clears birth, so no
				// earlier Date survives a failed set.
				this.birth = null;
			}
		}
		else {
			this.birth = null;
		}
	}


	public Date getBirth() {
		return this.birth;
	}

	public String getStatus() {
		return this.status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public String getJob() {
		return this.job;
	}


	public void setJob(String job) {
		this.job = job;
	}


	public int getPref() {
		return this.pref;
	}


	public void setPref(int pref) {
		this.pref = pref;
	}


	/**
	 * The result depends only on prefKey and never on this profile's pref field.
	 */
	public String getPrefText(String prefKey) {
		return ProfileUtil.getPrefText(prefKey);
	}


	public String getHometown() {
		return this.hometown;
	}


	public void setHometown(String hometown) {
		this.hometown = hometown;
	}
}
