package com.caltarex.uaprof.wap;

/**
 * This component defines multimedia characteristics needed for Multimedia
 * Messages.
 * 
 */
public class MMSCharacteristics extends Component {

	protected MMSCharacteristics() {
	}

	/**
	 * This is the maximum MMS message Size in bytes that the device supports.
	 * 
	 * @return The maximum MMS message Size in bytes that the device supports,
	 *         or -1 if not available.
	 */
	public int getMmsMaxMessageSize() {
		// -1 when missing or non-numeric. A value above Integer.MAX_VALUE also fails to parse and
		// gives -1.
		return getIntValue("MmsMaxMessageSize", -1);
	}

	/**
	 * Specifies the maximum resolution in pixels (Dimension {numPixelsColumn x
	 * numPixelRows}) that the device supports.
	 * 
	 * @return The maximum resolution in pixels (Dimension {numPixelsColumn x
	 *         numPixelRows}) that the device supports.
	 */
	public Dimension getMmsMaxImageResolution() {
		// Null for a missing or malformed value; "640x480" gives x=640 and y=480.
		return getDimensionValue("MmsMaxImageResolution", null);
	}

	/**
	 * MIME types that the device can handle. Each value is a MIME type that can
	 * be accepted as described in RFC2045 and RFC2046. This attribute is
	 * multi-valued.
	 * 
	 * @return An array of MIME types that the device can handle.
	 */
	public String[] getMmsCcppAccept() {
		return getBagValue("MmsCcppAccept", null);
	}

	/**
	 * Preferred order of character sets is specified where the first match is
	 * the preferred one. Each value of this component is a character set
	 * encoding that can be accepted as described in RFC3023. This attribute is
	 * multi-valued.
	 * 
	 * @return An array of character sets.
	 */
	public String[] getMmsCcppAcceptCharSet() {
		// The form without a hyphen is tried first. The hyphenated form is only read when the
		// first is absent.
		String[] res = getBagValue("MmsCcppAcceptCharSet", null);
		if (res != null)
			return res;
		return getBagValue("MmsCcppAccept-CharSet", null);
	}

	/**
	 * Preferred languages are listed in order. The first match is the preferred
	 * language. Each value of this component is a language code obtained from
	 * RFC 3066. This attribute is multi-valued.
	 * 
	 * @return An array of preferred languages.
	 */
	public String[] getMmsCcppAcceptLanguage() {
		// If both spellings are present, the one without a hyphen wins.
		String[] res = getBagValue("MmsCcppAcceptLanguage", null);
		if (res != null)
			return res;
		return getBagValue("MmsCcppAccept-Language", null);
	}

	/**
	 * Preferred order of transfer encoding is specified where the first match
	 * is the preferred one. Content transfer encoding that can be accepted as
	 * described in RFC2045 Section 6.
	 * 
	 * @return An array of content transfers.
	 */
	public String[] getMmsCcppAcceptEncoding() {
		// Read as a sequence first, then as a bag under the hyphenated key. Both calls read the
		// value the same way.
		String[] res = getSeqValue("MmsCcppAcceptEncoding", null);
		if (res != null)
			return res;
		return getBagValue("MmsCcppAccept-Encoding", null);
	}

	/**
	 * In this attribute, one or more versions of MMS preferred by the terminal
	 * is specified. Each value is defined using a version numbering scheme (X.Y
	 * format described in OMA-Write) described in MMS Encapsulation
	 * [OMA-MMSEncap].
	 * 
	 * @return The version of MMS preferred by the terminal.
	 */
	public String getMmsVersion() {
		// A version stored as a container reads as absent here and gives null.
		return getStringValue("MmsVersion", null);
	}

}
