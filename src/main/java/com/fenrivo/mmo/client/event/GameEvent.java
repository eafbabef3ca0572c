/*
 * Event subclass that defines the client's game event type codes and keeps one shared instance
 * each for four of them. SPELL_END, COOLDOWN_PERK and END_GAME have no shared instance here.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.event.Event;

public class GameEvent extends Event{

    public static final int SPELL_END = 115;
    public static final int GRAVEPACK_CLEAR = 116;
    public static final int PACKET_RECEIVED = 117;
    public static final int CONNECT_EVENT = 120; 
    public static final int DISCONNECTED_EVENT = 121;
    public static final int COOLDOWN_PERK = 122;
    public static final int END_GAME = 123;
        

    public static final GameEvent packetEvent = new GameEvent(PACKET_RECEIVED);
    public static final GameEvent connectEvent = new GameEvent(CONNECT_EVENT);
    public static final GameEvent disconnectedEvent = new GameEvent(DISCONNECTED_EVENT);
    public static final GameEvent gravePackClearEvent = new GameEvent(GRAVEPACK_CLEAR);
       
    /**
     * Package-private, so only code in this package can build new game events; elsewhere the
     * shared instances are used.
     */
    GameEvent(int eventType) {
        super(eventType);        
    }
    
}
