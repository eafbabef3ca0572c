/*
 * Points a sprite at a run of frames within one or more packs, as a start position, a frame count
 * and a flip flag. getPack and toString read the pack at index 0 and throw when the list is empty.
 * The setTexture forms replace the list with a single pack, addTexture appends one, and
 * initTexture clears the list and sets only the position, so a pack must be added before getPack.
 */
package com.fenrivo.mmo.client.view.texture;

import java.util.ArrayList;

public class TextureInfo {

	private final ArrayList<Pack> packs = new ArrayList<Pack>(1);
	private int position;
	private int length;
	private boolean flip;

	/**
	 * Leaves packs empty and length 0.
	 */
	public TextureInfo() {
	}

	public TextureInfo(Pack pack) {
		this(pack, 0, 1);
	}

	public TextureInfo(Pack pack, int position) {
		this(pack, position, 1);
	}

	public TextureInfo(Pack pack, int position, int length) {
		packs.add(pack);
		this.position = position;
		this.length = length;
	}

	public void setTexture(Pack pack, int position, int length) {
		packs.clear();
		packs.add(pack);
		this.position = position;
		this.length = length;
	}

	public void initTexture(int position) {
		packs.clear();
		this.position = position;
	}

	public void addTexture(Pack pack) {
		packs.add(pack);
	}

	public void insertTexture(int pos, Pack pack) {
		// Replaces an existing entry via ArrayList.set, so pos must already be below the list
		// size.
		packs.set(pos, pack);
	}

	public void setTexture(Pack pack, int position) {
		packs.clear();
		packs.add(pack);
		this.position = position;
		length = 1;
	}

	public Pack getPack() {
		return packs.get(0);
	}

	/**
	 * Returns the live list, so changes made through it affect this object.
	 */
	public ArrayList<Pack> getPacks() {
		return packs;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * AnimationModifier uses this as the frame count when it exceeds 1, otherwise the first pack's
	 * length.
	 */
	public int getLength() {
		return length;
	}

	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	public boolean isFlip() {
		return flip;
	}

	@Override
	public String toString() {
		return packs.get(0).toString() + " position= " + position + ", length= " + length;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setLength(int l) {
		length = l;
	}
}
