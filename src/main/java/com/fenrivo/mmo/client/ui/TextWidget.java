package com.fenrivo.mmo.client.ui;

/**
 * A widget whose text can be replaced (TextLabel, TextButton).
 */
public interface TextWidget {
    void setText(String text);
}
