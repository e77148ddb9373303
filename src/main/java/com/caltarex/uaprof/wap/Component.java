package com.caltarex.uaprof.wap;

import java.util.Hashtable;

/**
 * Defines a component of a WAP profile. A component is actually a table of key
 * - value pairs . Keys are case insensitive. But you'd better use the correct
 * case !
 * 
 */
public class Component {

	/**
	 * Each property is held under its given name and under its lower-case name. WapProfile adds
	 * String values for literals and String[] values for containers.
	 */
	private Hashtable values;

	protected Component() {
		values = new Hashtable();
	}

	/**
	 * Adds a new property to the current component. Used by known UAProf
	 * components.
	 * 
	 * @param key
	 *            Property name.
	 * @param value
	 *            Property value.
	 */
	public void add(String key, Object value) {
		// The lower-case copy lets any casing find the value: "BrowserName" is found as
		// "browsername" or "BROWSERNAME". Keys that differ only in case share the lower-case
		// entry, and the last one added wins there. Hashtable rejects a null key or value with
		// NullPointerException.
		values.put(key, value);
		values.put(key.toLowerCase(), value);
	}

	/**
	 * Returns a string value.
	 * 
	 * @param key
	 *            Element requested.
	 * @param defaultValue
	 *            Value to be returned if there is no property for the request.
	 * @return Value for the request.
	 */
	public String getStringValue(String key, String defaultValue) {
		try {
			// Every lookup or conversion failure yields the default, so a malformed value cannot
			// be told apart from a missing one.
			return getStringValue(key);
		} catch (PropertyNotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns a string value.
	 * 
	 * @param key
	 *            Property requested.
	 * @return The requested property.
	 * @throws PropertyNotFoundException
	 *             In case the requested property is not found.
	 */
	public String getStringValue(String key) throws PropertyNotFoundException {
		Object res = getValue(key);
		// A String[] value is not a String, so a bag read this way is reported as not found.
		if (res instanceof String) {
			return (String) res;
		}
		throw new PropertyNotFoundException(key);
	}

	/**
	 * Returns a integer value.
	 * 
	 * @param key
	 *            Element requested.
	 * @param defaultValue
	 *            Value to be returned if there is no property for the request.
	 * @return Value for the request.
	 */
	public int getIntValue(String key, int defaultValue) {
		try {
			return getIntValue(key);
		} catch (PropertyNotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns a int value.
	 * 
	 * @param key
	 *            Element requested.
	 * @return Value for the request.
	 * @throws PropertyNotFoundException
	 *             In case the requested property is not found.
	 */
	public int getIntValue(String key) throws PropertyNotFoundException {
		try {
			// "16" gives 16. "16 bits" or a bag value is reported as not found rather than as a
			// format error.
			return Integer.parseInt(getStringValue(key));
		} catch (NumberFormatException nfe) {
			throw new PropertyNotFoundException(key);
		}
	}

	/**
	 * Returns a boolean value.
	 * 
	 * @param key
	 *            Element requested.
	 * @param defaultValue
	 *            Value to return in case the requested property is not found.
	 * @return Value for the request.
	 */
	public boolean getBooleanValue(String key, boolean defaultValue) {
		try {
			return getBooleanValue(key);
		} catch (PropertyNotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns a boolean value.
	 * 
	 * @param key
	 *            Property requested.
	 * @return The requested property.
	 * @throws PropertyNotFoundException
	 *             In case the requested property is not found.
	 */
	public boolean getBooleanValue(String key) throws PropertyNotFoundException {
		// "Yes" gives true and "FALSE" gives false; "1" is reported as not found.
		String res = getStringValue(key).toLowerCase();
		if (res.equals("yes") || res.equals("true"))
			return true;
		if (res.equals("no") || res.equals("false"))
			return false;
		throw new PropertyNotFoundException(key);
	}

	/**
	 * Returns a dimension value.
	 * 
	 * @param key
	 *            Element requested.
	 * @param defaultValue
	 *            Value to return in case the requested property is not found.
	 * @return Value for the request.
	 */
	public Dimension getDimensionValue(String key, Dimension defaultValue) {
		try {
			return getDimensionValue(key);
		} catch (PropertyNotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns a dimension value.
	 * 
	 * @param key
	 *            Element requested.
	 * @return Value for the request.
	 * @throws PropertyNotFoundException
	 *             In case the requested property is not found.
	 */
	public Dimension getDimensionValue(String key)
			throws PropertyNotFoundException {
		try {
			// Any failure while parsing the Dimension, including IllegalArgumentException, becomes
			// not found.
			return new Dimension(getStringValue(key));
		} catch (Exception e) {
			throw new PropertyNotFoundException(key);
		}
	}

	/**
	 * Returns a bag value.
	 * 
	 * @param key
	 *            Element requested.
	 * @param defaultValue
	 *            Value to return in case the requested property is not found.
	 * @return Value for the request.
	 */
	public String[] getBagValue(String key, String[] defaultValue) {
		try {
			return getBagValue(key);
		} catch (PropertyNotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns a bag value.
	 * 
	 * @param key
	 *            Element requested.
	 * @return Value for the request.
	 * @throws PropertyNotFoundException
	 *             In case the requested property is not found.
	 */
	public String[] getBagValue(String key) throws PropertyNotFoundException {
		return getMultipleValue(key);
	}

	/**
	 * Returns a sequence value.
	 * 
	 * @param key
	 *            Element requested.
	 * @param defaultValue
	 *            Value to return in case the requested property is not found.
	 * @return Value for the request.
	 */
	public String[] getSeqValue(String key, String[] defaultValue) {
		try {
			return getSequenceValue(key);
		} catch (PropertyNotFoundException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns a sequence value.
	 * 
	 * @param key
	 *            Element requested.
	 * @return Value for the request.
	 * @throws PropertyNotFoundException
	 *             In case the requested property is not found.
	 */
	public String[] getSequenceValue(String key) throws PropertyNotFoundException {
		return getMultipleValue(key);
	}

	private Object getValue(String key) throws PropertyNotFoundException {
		// The exact key is tried first, then the lower-case key. Hashtable holds no null values,
		// so null means absent.
		Object res = values.get(key);
		if (res != null)
			return res;
		res = values.get(key.toLowerCase());
		if (res != null)
			return res;
		throw new PropertyNotFoundException(key);
	}

	private String[] getMultipleValue(String key) throws PropertyNotFoundException {
		Object value = getValue(key);
		if (value instanceof String[]) {
			return (String[]) value;
		}
		// A single literal is wrapped, so "text/html" comes back as {"text/html"}. Any other
		// stored type is reported as not found.
		if (value instanceof String) {
			String[] res = new String[1];
			res[0] = (String) value;
			return res;
		}
		throw new PropertyNotFoundException(key);
	}

}
