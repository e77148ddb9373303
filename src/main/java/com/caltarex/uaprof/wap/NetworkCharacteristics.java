package com.caltarex.uaprof.wap;

/**
 * Represents an NetworkCharacteristics Component.
 * 
 */
public class NetworkCharacteristics extends Component {

	/**
	 * Instances are only filled by WapProfile during profile initialisation.
	 */
	protected NetworkCharacteristics() {
	}

	/**
	 * Using the constant from WAPForum-WbXML 6.1. An enumerated value
	 * A_BEARER_TYPE
	 * 
	 * @return The current bearer service as requested to the network.
	 */
	public String getCurrentBearerService() {
		// The bearer constant is returned as the raw stored string; it is not mapped to a number.
		return getStringValue("CurrentBearerService", null);
	}

	/**
	 * Indicates the security capability supported by WAE/WTA. This indicates if
	 * this profile supports Secure WAP or not.
	 * 
	 * @return The security capability supported by WAE/WTA.
	 */
	public String getSecuritySupport() {
		return getStringValue("SecuritySupport", null);
	}

	/**
	 * Using the constant from [WAPForum-WbXML] Sec.6.1. This attribute is
	 * multivalued.
	 * 
	 * @return An array of bearer service supported on the device.
	 */
	public String[] getSupportedBearers() {
		// A single bearer comes back as a one-element array; a missing property gives null.
		return getBagValue("SupportedBearers", null);
	}

	/**
	 * Supported Bluetooth version by the device (Example: 1.1)
	 * 
	 * @return The supported Bluetooth version by the device.
	 */
	public String getSupportedBluetoothVersion() {
		// A version stored as a container reads as absent here and gives null.
		return getStringValue("SupportedBluetoothVersion", null);
	}

}
