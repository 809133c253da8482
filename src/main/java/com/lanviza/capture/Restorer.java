package com.lanviza.capture;

/**
 * Undoes a temporary change made to a view.
 */
public interface Restorer {
	/**
	 * Called after drawing to revert the change recorded when the restorer was built.
	 */
	void restore();
}
