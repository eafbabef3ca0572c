package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

/**
 * Receives chat messages with their sender and color, plus the screen size.
 */
public interface ChatManager {
	void addMessage(String sender, String message, int color);

	void setScreenSize(V2d screenSize);

	void clear();
}
