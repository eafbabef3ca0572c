package com.fenrivo.mmo.client.ui;

/**
 * Called when a widget is clicked; returns true when the click was handled.
 */
public interface OnClickListener {
    boolean onClick();
}
