package jp.co.alvelor.booklog.api.convert;

import jp.co.alvelor.booklog.api.BooklogException;

/**
 * The interface of Api Response Converter. 
 *
 */
public interface ApiConverter {
	
	/**
	 * Convert the response string to the formatted object
	 * @param responseText The Response text
	 * @param convertMode the mode of conversion
	 * @return The object structured the response text
	 */
	public Object convert(String responseText, ConvertMode convertMode) throws ConvertException, BooklogException;
}
