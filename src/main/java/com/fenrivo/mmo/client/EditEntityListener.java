package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.util.V2d;

/**
 * Single-method interface, so it can be given as a lambda.
 */
public interface EditEntityListener {

    /**
     * Called when text is entered for the given position.
     */
    void onTextEntered(String text, V2d position);
}
