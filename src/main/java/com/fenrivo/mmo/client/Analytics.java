/*
 * Interface for reporting categorized errors and naming the current screen.
 */
package com.fenrivo.mmo.client;

public interface Analytics {
	void trackError(String errorCategory, String error);

	void setScreenName(String name);
}
