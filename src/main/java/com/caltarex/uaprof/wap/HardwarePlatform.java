package com.caltarex.uaprof.wap;

/**
 * Represents an HardwarePlatform Component.
 * 
 */
public class HardwarePlatform extends Component {

	/**
	 * Created by WapProfile and filled through add while its profile is initialised.
	 */
	protected HardwarePlatform() {
	}

	/**
	 * The Bluetooth Special Interest Groups’s profiles supported by the device.
	 * This attribute is multi-valued since it allows several values.
	 * 
	 * @return An array of Bluetooth profiles.
	 */
	public String[] getBluetoothProfile() {
		// Returns null when absent; a single listed profile comes back as a one-element array.
		return getBagValue("BluetoothProfile", null);
	}

	/**
	 * Number of bits used to represent a pixel. Monochrome displays are also
	 * defined in this category. 2**BitsPerPixel indicates number of colors for
	 * the display
	 * 
	 * @return The number of bits per pixels, or -1 if not available.
	 */
	public int getBitsPerPixel() {
		// Gives -1 both when the property is missing and when it is not an integer. A value of 8
		// means 2^8 = 256 colours.
		return getIntValue("BitsPerPixel", -1);
	}

	/**
	 * Indicates if the device has a color screen.
	 * 
	 * @return True if the device has a color screen.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getColorCapable() throws PropertyNotFoundException {
		// Throws when the property is missing or is not yes, true, no or false, so callers must
		// handle the absent case.
		return getBooleanValue("ColorCapable");
	}

	/**
	 * Device CPU and clock frequency (for example. XScale PXA250 400MHz)
	 * 
	 * @return The device description.
	 */
	public String getCPU() {
		// Returns null when the property is absent or when it was stored as a container.
		return getStringValue("CPU", null);
	}

	/**
	 * Indicates if the device supports full color images but not necessarily
	 * multicolor animation.
	 * 
	 * @return True if the device supports full color images.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getImageCapable() throws PropertyNotFoundException {
		return getBooleanValue("ImageCapable");
	}

	/**
	 * This attribute specifies an array of supported input character sets
	 * (character encoding). It allows multiple values.
	 * 
	 * @return An array of encoding.
	 */
	public String[] getInputCharSet() {
		// Each member of the stored container is one character set, kept in stored order.
		return getBagValue("InputCharSet", null);
	}

	/**
	 * This attribute describes the available keys on the device, or is empty if
	 * there is no keyboard.
	 * 
	 * @return The description of the available keys on the device.
	 */
	public String getKeyboard() {
		// A keyboard value stored as a container reads as absent here and gives null.
		return getStringValue("Keyboard", null);
	}

	/**
	 * Identifies the maximum screen size in character format.
	 * 
	 * @return The maximum screen size in characters.
	 */
	public Dimension getMaxScreenChar() {
		// Null when the property is missing or malformed; "12x4" gives x=12 and y=4.
		return getDimensionValue("MaxScreenChar", null);
	}

	/**
	 * Device identification
	 * 
	 * @return The device identification
	 */
	public String getModel() {
		return getStringValue("Model", null);
	}

	/**
	 * Number of soft keys supported by the device.
	 * 
	 * @return The number of soft keys supported by the device, or -1 if not
	 *         available.
	 */
	public int getNumberOfSoftKeys() {
		// Gives -1 for a missing or non-numeric value, so 0 still means a device with no soft
		// keys.
		return getIntValue("NumberOfSoftKeys", -1);
	}

	/**
	 * This attribute specifies an array of supported output character sets
	 * (character encoding). It allows multiple values.
	 * 
	 * @return An array of character sets.
	 */
	public String[] getOutputCharSet() {
		return getBagValue("OutputCharSet", null);
	}

	/**
	 * Identifies the aspect ratio of the browser screen (Example: 32x24).
	 * 
	 * @return The aspect ratio of the browser screen.
	 */
	public Dimension getPixelAspectRatio() {
		// "32x24" gives x=32 and y=24. The ratio is not reduced or validated.
		return getDimensionValue("PixelAspectRatio", null);
	}

	/**
	 * Indicates the pointer resolution and form factor. Use pipe ("|") between
	 * values that describe different input modes to support Value should be
	 * always four comma separated values.
	 * 
	 * @return The pointer resolution and form factor.
	 */
	public String getPointingResolution() {
		// Returned as the raw string; the pipe and comma separated parts are not split here.
		return getStringValue("PointingResolution", null);
	}

	/**
	 * Identifies the available screen size of the browser. Size is defined in
	 * logical pixels and refers to the size available to the browser display
	 * after any OS widgets have taken their display footprint.
	 * 
	 * @return The available screen size of the browser.
	 */
	public Dimension getScreenSize() {
		// "176x208" gives x=176 and y=208. Null also covers forms such as "176X208" or "176 x
		// 208".
		return getDimensionValue("ScreenSize", null);
	}

	/**
	 * Identifies the screen size in character format (Example: 50x15).
	 * 
	 * @return The screen size in character format.
	 */
	public Dimension getScreenSizeChar() {
		return getDimensionValue("ScreenSizeChar", null);
	}

	/**
	 * Indicates if the browser supports the WAP Soft Keys interface / “Softkeys
	 * User Interface”. A value of True indicates support for Soft Keys while a
	 * value of False indicates the device doesn’t support soft keys.
	 * 
	 * @return True if the browser supports the WAP Soft Keys interface.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getSoftKeysCapable() throws PropertyNotFoundException {
		return getBooleanValue("SoftKeysCapable");
	}

	/**
	 * Indicates if the device supports the playing of sound samples.
	 * 
	 * @return True if the device supports the playing of sound samples.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getSoundOutputCapable() throws PropertyNotFoundException {
		return getBooleanValue("SoundOutputCapable");
	}

	/**
	 * Indicates if the device uses a proportional font or a fixed-point font as
	 * the standard font.
	 * 
	 * @return True if the device uses a proportional font as the standard
	 *         font.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getStandardFontProportional() throws PropertyNotFoundException {
		// Like the other boolean getters, this throws rather than guessing a default font type.
		return getBooleanValue("StandardFontProportional");
	}

	/**
	 * Indicates if the browser supports character entry (e.g., using a keyboard
	 * or on-screen character entry). A value of True indicates that text input
	 * capabilities are available in the device (e.g., keyboard) while a value
	 * of False indicates the device does not support text input capability
	 * through applications available on the device. This property could be used
	 * to indicate that the WAP browser should not ask for the entry of text at
	 * all or use some alternative mechanism to avoid a prompt for input.
	 * 
	 * @return True if the browser supports character entry.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getTextInputCapable() throws PropertyNotFoundException {
		return getBooleanValue("TextInputCapable");
	}

	/**
	 * Vendor name
	 * 
	 * @return The vendor name
	 */
	public String getVendor() {
		return getStringValue("Vendor", null);
	}

	/**
	 * A value that indicates if the device supports the inputting of speech or
	 * sound through vocoder or similar hardware. This is not applicable to
	 * cell-phone types that do speech recognition in the network.
	 * 
	 * @return True if the device supports the inputting of speech or sound
	 *         through vocoder.
	 * @throws PropertyNotFoundException
	 *             Thrown in case the property is not found by the profile.
	 */
	public boolean getVoiceInputCapable() throws PropertyNotFoundException {
		return getBooleanValue("VoiceInputCapable");
	}

	/**
	 * Returns the User-Agent HTTP header.
	 * 
	 * @return The User-Agent HTTP header.
	 */
	public String getUserAgent() {
		// Read from the component's own properties, not from the request headers.
		return getStringValue("UserAgent", null);
	}

	/**
	 * Returns the terminal upload URL.
	 * 
	 * @return The terminal upload URL.
	 */
	public String getTerminalUploadURL() {
		// Returned as stored, with no URL parsing or validation.
		return getStringValue("TerminalUploadURL", null);
	}

}
