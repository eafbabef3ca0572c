/*
 * Callback interface for window open and close events that also reports an integer margin.
 */
package com.fenrivo.mmo.client;

public interface UIWindowListener {
    void onWindowOpened();

    void onWindowClosed();

    int getMargin();
}
