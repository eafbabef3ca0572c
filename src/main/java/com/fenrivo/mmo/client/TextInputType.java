/*
 * Four kinds of text input a caller can request.
 */
package com.fenrivo.mmo.client;

public enum TextInputType {
    TEXT, NUMBER, UNLIMITED_TEXT, MULTILINE_TEXT
}
