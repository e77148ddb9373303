package com.caltarex.uaprof.wap;

/**
 * Represents a Browser UA Component.
 * 
 */
public class BrowserUA extends Component {

	/**
	 * Only classes in this package or subclasses create it; WapProfile builds one per profile.
	 */
	protected BrowserUA() {
	}

	/**
	 * Provides the name of the browser.
	 * 
	 * @return Browser name.
	 */
	public String getBrowserName() {
		// Returns null when the property is missing or holds a container instead of a single
		// literal.
		return getStringValue("BrowserName", null);
	}

	/**
	 * Provides the version number of the browser
	 * 
	 * @return Browser version.
	 */
	public String getBrowserVersion() {
		return getStringValue("BrowserVersion", null);
	}

	/**
	 * Provides the type of media the device can process
	 * 
	 * @return Type of media (MIME)
	 */
	public String[] getCcppAccept() {
		// A single literal comes back as a one-element array; a missing property gives null.
		return getBagValue("CcppAccept", null);
	}

	/**
	 * Provides a list of available char sets
	 * 
	 * @return List of available char sets
	 */
	public String[] getCcppAcceptCharset() {
		// The key contains a hyphen. Case does not matter in the lookup, but the hyphen must match
		// exactly.
		return getBagValue("CcppAccept-Charset", null);
	}

	/**
	 * Provides a list of available encodings
	 * 
	 * @return List of available encodings
	 */
	public String[] getCcppAcceptEncoding() {
		return getBagValue("CcppAccept-Encoding", null);
	}

	/**
	 * Provides a list of preferred languages for the user
	 * 
	 * @return List of preferred languages
	 */
	public String[] getCcppAcceptLanguage() {
		return getBagValue("CcppAccept-Language", null);
	}

	/**
	 * Provides a list of downloadable application formats
	 * 
	 * @return List of downloadable application formats
	 */
	public String[] getDownloadableBrowserApps() {
		return getBagValue("DownloadableBrowserApps", null);
	}

	/**
	 * Indicates if the device supports frames.
	 * 
	 * @return True if the device supports frames.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getFramesCapable() throws PropertyNotFoundException {
		// Accepts yes, true, no and false in any case. Any other value throws, just as a missing
		// property does.
		return getBooleanValue("FramesCapable");
	}

	/**
	 * Indicates the version of HTML specification used
	 * 
	 * @return The HTML specification used
	 */
	public String getHtmlVersion() {
		// A container value is not a string, so it reads as absent here and null is returned.
		return getStringValue("HtmlVersion", null);
	}

	/**
	 * Indicates if the device supports the Java applet.
	 * 
	 * @return True if the device supports the Java applet.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getJavaAppletEnabled() throws PropertyNotFoundException {
		return getBooleanValue("JavaAppletEnabled");
	}

	/**
	 * Indicates if the device supports the Java Script.
	 * 
	 * @return True if the device supports the Java Script.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getJavaScriptEnabled() throws PropertyNotFoundException {
		return getBooleanValue("JavaScriptEnabled");
	}

	/**
	 * Indicates the Java Script version supported
	 * 
	 * @return The Java Script version supported
	 */
	public String getJavaScriptVersion() {
		return getStringValue("JavaScriptVersion", null);
	}

	/**
	 * Indicates if user agent should render frames supplied.
	 * 
	 * @return True if user agent should render frames supplied.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getPreferenceForFrames() throws PropertyNotFoundException {
		// Throws instead of defaulting; callers that need a fallback can use getBooleanValue with
		// a default.
		return getBooleanValue("PreferenceForFrames");
	}

	/**
	 * Indicates if the device supports tables.
	 * 
	 * @return True if the device supports tables.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getTablesCapable() throws PropertyNotFoundException {
		return getBooleanValue("TablesCapable");
	}

	/**
	 * Provides the version number of XHTML used
	 * 
	 * @return The version number of XHTML used
	 */
	public String getXhtmlVersion() {
		return getStringValue("XhtmlVersion", null);
	}

	/**
	 * Provides the XHTML modules supported
	 * 
	 * @return XHTML modules supported
	 */
	public String[] getXhtmlModules() {
		// Bag and sequence values are read the same way, and their order is kept as stored.
		return getBagValue("XhtmlModules", null);
	}

}
