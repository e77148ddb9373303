package com.caltarex.uaprof.wap;

/**
 * This exception class is thrown by a <code>Component</code> when it cannot find or convert a requested property.
 * 
 */

public class PropertyNotFoundException extends Exception {
	/**
	 * Name of the requested key, as passed by the caller, not the lower-case form.
	 */
	private String property;

	/**
	 * Creates a new PropertyNotFoundException
	 * 
	 * @param property
	 *            the property that cannot be found in the component.
	 */
	public PropertyNotFoundException(String property) {
		// No message is passed to the superclass, so getMessage() returns null. Use
		// getPropertyName for details.
		this.property = property;
	}

	/**
	 * Gives the name of the property that cannot be found.
	 * 
	 * @return the name of the property passed in the constructor.
	 */
	public String getPropertyName() {
		return property;
	}
}
