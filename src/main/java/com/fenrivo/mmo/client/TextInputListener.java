/*
 * Callback receiving the text a user entered.
 */
package com.fenrivo.mmo.client;

public interface TextInputListener {
    void onTextEntered(final String text);
}
