/*
 * Callbacks for the app moving to the background and returning to the foreground.
 */
package com.melterio.basic.securityUtils;

public interface AndroidBackgroundListener {
	void onMovingBackground();
	void onComingForeground();
}
