/*
 * Looks up display text for a code string in a static map from the codes "1" to "47" and "99" to
 * Japanese place names. createPrefMap fills the map on the first call to getPrefText, and the map
 * is then kept for the life of the class. getPrefText is the only way in.
 */
package jp.co.alvelor.booklog.api.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The utility of Profile
 *
 */
public class ProfileUtil {

	/**
	 * Null until the first lookup, and getPrefText fills it before any get.
	 */
	private static Map<String, String> prefMap = null;
	
	public static synchronized String getPrefText(String pref)  {
		
		// The map is built on the first lookup and reused afterwards; lookups are synchronized,
		// so no caller reads it while it is being filled.
		if(ProfileUtil.prefMap == null) {
			ProfileUtil.createPrefMap();
		}
		
		// Unknown codes and null give null, for example "48" or "0". A code must match exactly, so
		// "01" is not found.
		return ProfileUtil.prefMap.containsKey(pref) ? ProfileUtil.prefMap.get(pref) : null;
	}
	
	private static void createPrefMap() {
		
		// The capacity of 48 equals the number of entries put below.
		ProfileUtil.prefMap =  new HashMap<String, String>(48);
		
		 prefMap.put("1", "北海道");
		 prefMap.put("2", "青森県");
		 prefMap.put("3", "岩手県");
		 prefMap.put("4", "宮城県");
		 prefMap.put("5", "秋田県");
		 prefMap.put("6", "山形県");
		 prefMap.put("7", "福島県");
		 prefMap.put("8", "茨城県");
		 prefMap.put("9", "栃木県");
		 prefMap.put("10", "群馬県");
		 prefMap.put("11", "埼玉県");
		 prefMap.put("12", "千葉県");
		 prefMap.put("13", "東京都");
		 prefMap.put("14", "神奈川県");
		 prefMap.put("15", "新潟県");
		 prefMap.put("16", "富山県");
		 prefMap.put("17", "石川県");
		 prefMap.put("18", "福井県");
		 prefMap.put("19", "山梨県");
		 prefMap.put("20", "長野県");
		 prefMap.put("21", "岐阜県");
		 prefMap.put("22", "静岡県");
		 prefMap.put("23", "愛知県");
		 prefMap.put("24", "三重県");
		 prefMap.put("25", "滋賀県");
		 prefMap.put("26", "京都府");
		 prefMap.put("27", "大阪府");
		 prefMap.put("28", "兵庫県");
		 prefMap.put("29", "奈良県");
		 prefMap.put("30", "和歌山県");
		 prefMap.put("31", "鳥取県");
		 prefMap.put("32", "島根県");
		 prefMap.put("33", "岡山県");
		 prefMap.put("34", "広島県");
		 prefMap.put("35", "山口県");
		 prefMap.put("36", "徳島県");
		 prefMap.put("37", "香川県");
		 prefMap.put("38", "愛媛県");
		 prefMap.put("39", "高知県");
		 prefMap.put("40", "福岡県");
		 prefMap.put("41", "佐賀県");
		 prefMap.put("42", "長崎県");
		 prefMap.put("43", "熊本県");
		 prefMap.put("44", "大分県");
		 prefMap.put("45", "宮崎県");
		 prefMap.put("46", "鹿児島県");
		 prefMap.put("47", "沖縄県");
		 prefMap.put("99", "海外");
	}
	
}
