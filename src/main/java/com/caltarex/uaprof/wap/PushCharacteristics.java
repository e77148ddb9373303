package com.caltarex.uaprof.wap;

/**
 * Describes the Push characteristics of terminal.
 * 
 */
public class PushCharacteristics extends Component {

	/**
	 * Filled by WapProfile; every key of this component contains hyphens.
	 */
	protected PushCharacteristics() {
	}

	/**
	 * Identifies the MIME-types supported by the terminal.
	 * 
	 * @return An array of MIME-types supported by the terminal.
	 */
	public String[] getPushAccept() {
		// Case does not matter in the lookup, but the key must keep its hyphen.
		return getBagValue("Push-Accept", null);
	}

	/**
	 * Identifies the character sets supported by the PPG. Provided for Push OTA
	 * specifications compliance
	 * 
	 * @return The character sets supported by the PPG.
	 */
	public String[] getPushAcceptCharset() {
		return getBagValue("Push-Accept-Charset", null);
	}

	/**
	 * Identifies the content encodings supported by the PPG.
	 * 
	 * @return The content encodings supported by the PPG.
	 */
	public String[] getPushAcceptEncoding() {
		return getBagValue("Push-Accept-Encoding", null);
	}

	/**
	 * Identifies the language preference supported by the PPG. Provided for
	 * Push OTA specifications compliance
	 * 
	 * @return The language preference supported by the PPG.
	 */
	public String[] getPushAcceptLanguage() {
		// Read as a sequence, which here behaves the same as a bag. The stored order is kept.
		return getSeqValue("Push-Accept-Language", null);
	}

	/**
	 * Identifies the application ID supported by the client. If WAP stack is
	 * supported, then a value of ‘x-wap-application:wml.ua’ should be inserted
	 * for the push application ID.
	 * 
	 * @return The application ID supported by the client
	 */
	public String[] getPushAcceptAppID() {
		return getBagValue("Push-Accept-AppID", null);
	}

	/**
	 * Indicates the maximum size (in bytes) of push messages the device can
	 * support.
	 * 
	 * @return The maximum size (in bytes) of push messages, or -1 if not
	 *         available.
	 */
	public int getPushMsgSize() {
		// -1 when missing or non-numeric; "1400" gives 1400.
		return getIntValue("Push-MsgSize", -1);
	}

	/**
	 * Indicates the maximum number of outstanding push messages supported by
	 * the UA.
	 * 
	 * @return The maximum number of outstanding push messages supported by the UA,
	 *         or -1 if not available.
	 */
	public int getPushMaxPushReq() {
		// -1 covers both a missing value and one that is not an integer.
		return getIntValue("Push-MaxPushReq", -1);
	}

}
