package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

/**
 * Receives chat messages tagged with a channel and color, plus the screen size.
 */
public interface ChatManager {
	void addMessage(String message, String channel, int color);

	void setScreenSize(V2d screenSize);

	void clear();
}
