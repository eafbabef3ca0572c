package com.fenrivo.mmo.client;

/**
 * Platform hook that reports errors and the current screen name.
 */
public interface Analytics {
	void trackError(String text, String className);

	void setScreenName(String name);
}
