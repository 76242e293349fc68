package harmon.ie.core;

import org.apache.commons.text.StringEscapeUtils;

public class HTMLEncoder {
	/**
	 * Turns HTML character references, named and numeric, into the characters they stand for.
	 */
	public static String unescapeHTML(String value) {
		return StringEscapeUtils.unescapeHtml4(value);
	}
}
