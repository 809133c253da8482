/*
 * Holds no state and has no behavior besides its empty default constructor.
 */
package com.lanviza.capture;

public class EmptyCapture {

	public EmptyCapture() {

	}

}
