/*
 * Plain record of a displayed message: its text, colour, full text and id, plus a TextLabel field
 * the constructor leaves null.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.ui.TextLabel;

public class Message {
    public String text;
    public int color;
    public String wholeMessage;
    public TextLabel label;
    public String id;

    public Message(String text, int color, String wholeMessage, String id) {
        this.text = text;
        this.color = color;
        this.wholeMessage = wholeMessage;
        this.id = id;
    }
}
