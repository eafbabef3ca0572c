/*
 * Four modes controlling when a life bar is displayed.
 */
package com.fenrivo.mmo.client;

public enum ShowLifeBar {
    SHOW, HIDE, SHOW_AFTER_CLICK, SHOW_NOT_FULL
}
