/*
 * Holds one animation's settings as read from a list file: name, frame size, length, per-frame
 * duration, screen position, loop flag and optional sound. Every field is set once, through
 * private setters called from the constructor, so other classes can only read them.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

class Animation {

	private int id;
	private V2d size;
	private V2d position;
	private String name;
	private int length;
	/**
	 * Per-frame duration; AnimationsManager passes it straight to AnimationModifier.
	 */
	private int frameLength;
	/**
	 * False only when the list line carries a "noloop" option.
	 */
	private boolean loop;
	/**
	 * Sound name from a "sound:" option, or null when the line has none.
	 */
	private String sound;

	public Animation(String name, V2d size, int length, int frameLength, V2d position, boolean loop, String sound) {
		setId(id);
		setName(name);
		setSize(size);
		setPosition(position);
		setLength(length);
		setFrameLength(frameLength);
		setLoop(loop);
		setSound(sound);
	}

	public V2d getPosition() {
		return position;
	}

	private void setPosition(V2d position) {
		this.position = position;
	}

	public V2d getSize() {
		return size;
	}

	private void setSize(V2d size) {
		this.size = size;
	}

	public int getId() {
		return id;
	}

	private void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public int getLength() {
		return length;
	}

	private void setLength(int length) {
		this.length = length;
	}

	public int getFrameLength() {
		return frameLength;
	}

	private void setFrameLength(int frameLength) {
		this.frameLength = frameLength;
	}

	public boolean isLoop() {
		return loop;
	}

	private void setLoop(boolean loop) {
		this.loop = loop;
	}

	public String getSound() {
		return sound;
	}

	private void setSound(String sound) {
		this.sound = sound;
	}
}
