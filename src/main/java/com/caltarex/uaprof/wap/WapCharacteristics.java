package com.caltarex.uaprof.wap;

/**
 * Represents a WapCharacteristics Component.
 * 
 */
public class WapCharacteristics extends Component {

	/**
	 * Created and filled only by WapProfile.
	 */
	protected WapCharacteristics() {
	}

	/**
	 * Provides a list of names of WAP pictogram sets supported by the device.
	 * 
	 * @return A list of WAP pictogram sets.
	 */
	public String[] getSupportedPictogramSet() {
		// Null when absent; a single pictogram set comes back as a one-element array.
		return getBagValue("SupportedPictogramSet", null);
	}

	/**
	 * Provides the WAP Forum Device Class while individual properties like
	 * WmlVersion describe the exact devices. The “WAP Forum Device Classes”
	 * document defines these classes.
	 * 
	 * @return The WAP Forum Device Class.
	 */
	public String getWapDeviceClass() {
		return getStringValue("WapDeviceClass", null);
	}

	/**
	 * Indicates, whether the WAP Push User Agent supports queuing of WAP Push
	 * messages of different priority or queuing of only high priority.
	 * 
	 * @return The queuing of WAP Push messages.
	 * @see #getWapPushMsgSize
	 */
	public String getWapPushMsgPriority() {
		return getStringValue("WapPushMsgPriority", null);
	}

	/**
	 * Defines the maximum size (in bytes) of push message the device can
	 * receive. A “0” value indicates that no WAP Push is supported.
	 * 
	 * @return The maximum size (in bytes) of push message, or -1 if not
	 *         available.
	 * @see #getWapPushMsgPriority
	 */
	public int getWapPushMsgSize() {
		// "0" gives 0, meaning no push support. -1 is kept for a missing or non-numeric value.
		return getIntValue("WapPushMsgSize", -1);
	}

	/**
	 * Refer to the value of the Profile Attribute for compliance to the
	 * specification document(s).
	 * 
	 * @return The WAP version.
	 */
	public String getWapVersion() {
		return getStringValue("WapVersion", null);
	}

	/**
	 * Maximum size of a WML Deck that is supported by the UA.
	 * 
	 * @return The maximum size of a WML Deck that is supported by the UA, or -1
	 *         if not available.
	 */
	public int getWmlDeckSize() {
		// -1 when missing or non-numeric; "1400" gives 1400.
		return getIntValue("WmlDeckSize", -1);
	}

	/**
	 * Specifies the WMLScript libraries supported by the UA.
	 * 
	 * @return An array of libraries.
	 */
	public String[] getWmlScriptLibraries() {
		return getBagValue("WmlScriptLibraries", null);
	}

	/**
	 * Defines the version of the WMLScript specification supported.
	 * 
	 * @return An array of version number.
	 */
	public String[] getWmlScriptVersion() {
		return getBagValue("WmlScriptVersion", null);
	}

	/**
	 * Defines the version of the WML specification supported.
	 * 
	 * @return An array of version number.
	 */
	public String[] getWmlVersion() {
		// Versions come back as separate strings in stored order, even when there is only one.
		return getBagValue("WmlVersion", null);
	}

	/**
	 * Specifies the WMLScript WTAI libraries supported by the UA.
	 * 
	 * @return An array of libraries.
	 */
	public String[] getWtaiLibraries() {
		return getBagValue("WtaiLibraries", null);
	}

	/**
	 * Defines the version of the WTA specification supported.
	 * 
	 * @return The version of WTA.
	 */
	public String getWtaVersion() {
		// A version stored as a container reads as absent here and gives null.
		return getStringValue("WtaVersion", null);
	}

	/**
	 * This attribute specifies the supported applications by the Gateway and
	 * the UA. This attribute allows multiple values.
	 * 
	 * @return An array of supported applications.
	 */
	public String[] getWapSupportedApplications() {
		return getBagValue("WapSupportedApplications", null);
	}

}
