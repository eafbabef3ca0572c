/*
 * Horizontal alignment choices for TextInfo, whose shorter constructors default to LEFT.
 */
package com.fenrivo.mmo.client.view.texture;

public enum TextAlign {
	LEFT, CENTER, RIGHT;
}
