package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.common.event.Event;

/**
 * Text entered by the player, for the listener that asked for it.
 */
public class TextInputEvent extends Event{
	private final String text;
	private final TextInputListener listener;

	public TextInputEvent(String text, TextInputListener listener) {
		super(TEXT_INPUT);
		this.text = text;
		this.listener = listener;
	}

	public String getText() {
		return text;
	}

	public TextInputListener getListener() {
		return listener;
	}
}
