package com.caltarex.uaprof.wap;

/**
 * Defines a dimension.
 * 
 */
public class Dimension {

	private int x, y;

	/**
	 * Builds a dimension from a string.
	 * 
	 * @param str
	 *            A dimension in the form "XxY" (for example "128x160").
	 */
	public Dimension(String str) {
		// Only a lower-case 'x' separates the parts, so "128X160" is rejected.
		int pos = str.indexOf('x');
		// A trailing x would leave Y empty. A leading x leaves X empty, which parseInt then
		// rejects.
		if (pos == -1 || pos == str.length() - 1) {
			throw new IllegalArgumentException("Invalid Dimension: " + str);
		}
		try {
			// "128x160" gives x=128 and y=160. Signed parts such as "-1x5" pass parseInt.
			x = Integer.parseInt(str.substring(0, pos));
			y = Integer.parseInt(str.substring(pos + 1));
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Invalid Dimension: " + str);
		}
	}

	/**
	 * Builds a dimension.
	 * 
	 * @param x
	 *            First integer.
	 * @param y
	 *            Second integer.
	 */
	public Dimension(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns the X component of the dimension.
	 * 
	 * @return The X component of the dimension.
	 */
	public int getX() {
		return x;
	}

	/**
	 * Returns the Y component of the dimension.
	 * 
	 * @return The Y component of the dimension.
	 */
	public int getY() {
		return y;
	}
}
