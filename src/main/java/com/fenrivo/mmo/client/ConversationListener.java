package com.fenrivo.mmo.client;

/**
 * The user pressed OK or CANCEL; onConversationEnd() method is called binary param is "ok" (true) or cancel (false).
 */
public interface ConversationListener {

    /**
     * true only when OK is pressed on the last sentence; false when Cancel is pressed.
     */
    void onConversationEnd(boolean ok);

}
