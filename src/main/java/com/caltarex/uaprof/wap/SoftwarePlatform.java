package com.caltarex.uaprof.wap;

/**
 * Represents a SoftwarePlatform Component.
 * 
 */
public class SoftwarePlatform extends Component {

	/**
	 * Created only by WapProfile, which fills it through add.
	 */
	protected SoftwarePlatform() {
	}

	/**
	 * Indicates whether the UA has the ability to accept downloadable software.
	 * 
	 * @return True if the UA has the ability to accept downloadable software.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getAcceptDownloadableSoftware() throws PropertyNotFoundException {
		return getBooleanValue("AcceptDownloadableSoftware");
	}

	/**
	 * Identifies the audio input encoding rule (Example: “audio/amr”) followed
	 * by the maximum length of the audio to be sent and the maximum size in
	 * bytes to be sent in the following format: media-type [“;” attribute “=”
	 * value] where attribute is maxsize or maxlength. The value of maxlength is
	 * in seconds and maxsize is in bytes.
	 * 
	 * @return An array of audio input encoding rule.
	 */
	public String[] getAudioInputEncoder() {
		// Each member string is returned whole; the ";maxsize=" and ";maxlength=" attributes are
		// not parsed.
		return getBagValue("AudioInputEncoder", null);
	}

	/**
	 * This property defines the string values for MIME types that can be
	 * processed by the UA (CC/PP).
	 * 
	 * @return An array of MIME types that can be processed by the UA.
	 */
	public String[] getCcppAccept() {
		return getBagValue("CcppAccept", null);
	}

	/**
	 * Specifies an array of supported character sets (character encoding).
	 * 
	 * @return An array of supported character sets.
	 */
	public String[] getCcppAcceptCharset() {
		return getBagValue("CcppAccept-Charset", null);
	}

	/**
	 * Specifies the preferred supported transfer encoding.
	 * 
	 * @return An array of transfer encoding.
	 */
	public String[] getCcppAcceptEncoding() {
		return getBagValue("CcppAccept-Encoding", null);
	}

	/**
	 * Specifies an array of supported languages.
	 * 
	 * @return An array of supported languages.
	 */
	public String[] getCcppAcceptLanguage() {
		return getBagValue("CcppAccept-Language", null);
	}

	/**
	 * Indicates the software formats the device supports. Each supported format
	 * is indicated by listing the format name, optionally followed by “+” to
	 * indicate the format is also accepted on return and various attributes to
	 * describe the specification properties of the software supported. Note
	 * that the version of the format used to access this profile should always
	 * be supported.
	 * 
	 * @return An array of software formats.
	 */
	public String[] getDownloadableSoftwareSupport() {
		return getBagValue("DownloadableSoftwareSupport", null);
	}

	/**
	 * Indicates if the device supports the JAVA Platform.
	 * 
	 * @return True if the device supports the JAVA Platform.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getJavaEnabled() throws PropertyNotFoundException {
		return getBooleanValue("JavaEnabled");
	}

	/**
	 * Indicates the type, version, and vendor of the Java runtime platform
	 * configuration Use pipe (|) between values that describe different
	 * configurations Value should be always three comma separated values
	 * 
	 * @return The type, version, and vendor of the Java runtime platform
	 *         configuration
	 */
	public String[] getJavaPlatform() {
		// The pipe and comma separated parts are not split. A single literal comes back as one
		// element.
		return getBagValue("JavaPlatform", null);
	}

	/**
	 * Identifies the version of the JVM supported Use pipe (|) between values
	 * that describe different versions
	 * 
	 * @return The version of the JVM supported
	 */
	public String[] getJVMVersion() {
		// The pipe is not split here, so "1.1|1.2" stored as one literal gives one element.
		return getBagValue("JVMVersion", null);
	}

	/**
	 * Identifies MExE classmark.
	 * 
	 * @return The MExe classmark, or -1 if not available.
	 */
	public int getMexeClassmark() {
		// If the classmark was stored as a container, the int read fails and this returns -1; use
		// getMexeClassmarks for that case.
		return getIntValue("MexeClassmark", -1);
	}

	/**
	 * Identifies MExE specification followed by release version-major minor
	 * format where major and minor can be any integer. For example, MexE V1.3
	 * version would be listed as “1.3”.
	 * 
	 * @return The MExe specification.
	 */
	public String getMexeSpec() {
		return getStringValue("MexeSpec", null);
	}

	/**
	 * Identifies MExE classmark(s) (Example: 1 2 or 3).
	 * 
	 * @return An array of MExE classmark.
	 */
	public String[] getMexeClassmarks() {
		// A classmark stored as one literal comes back as a one-element array.
		return getBagValue("MexeClassmarks", null);
	}

	/**
	 * Indicates that the phone implements WIM and has a trust domain as defined
	 * in the MExE core requirements.
	 * 
	 * @return True if the phone implements WIM and has a trust domain.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getMexeSecureDomains() throws PropertyNotFoundException {
		// Throws when the property is missing or not a yes, true, no or false value.
		return getBooleanValue("MexeSecureDomains");
	}

	/**
	 * This attribute specifies the name of the operating system installed on
	 * the device (Example:“Windows 95” or “Symbian”).
	 * 
	 * @return The name of the operating system installed on the device.
	 */
	public String getOSName() {
		return getStringValue("OSName", null);
	}

	/**
	 * This attribute specifies the name of the OS vendor (Example: Microsoft or
	 * Symbian).
	 * 
	 * @return The name of the OS vendor.
	 */
	public String getOSVendor() {
		return getStringValue("OSVendor", null);
	}

	/**
	 * This attribute specifies the OS version (Example: 4.0), in the format
	 * major.minor.
	 * 
	 * @return The name of the OS version.
	 */
	public String getOSVersion() {
		// "4.0" is returned as the string "4.0"; major and minor are not split.
		return getStringValue("OSVersion", null);
	}

	/**
	 * This attribute specifies class of applications that can be recipient of
	 * the MM (Example: Image viewer, Video viewer and Digital pens).
	 * 
	 * @return The attribute specifies class of application.
	 */
	public String getRecipientAppAgent() {
		return getStringValue("RecipientAppAgent", null);
	}

	/**
	 * Identifies the software number of the device.
	 * 
	 * @return The software number of the device.
	 */
	public String getSoftwareNumber() {
		return getStringValue("SoftwareNumber", null);
	}

	/**
	 * Indicates what videos can be sent by the device (in raw form). This
	 * attribute should indicate the video codec being used, any available codec
	 * options, sizes, and frame rates.
	 * 
	 * @return The video input encoder.
	 */
	public String[] getVideoInputEncoder() {
		// Codec details stay inside each member string; nothing here parses them.
		return getBagValue("VideoInputEncoder", null);
	}

}
