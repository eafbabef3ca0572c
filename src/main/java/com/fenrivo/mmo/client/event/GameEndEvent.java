package com.fenrivo.mmo.client.event;

/**
 * Ends the game with the message (a text key or the server's message) to show.
 */
public class GameEndEvent extends GameEvent{

    private final String message;

    public GameEndEvent(String message) {
        super(END_GAME);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
