/*
 * Part of the stand-in game server (see StandInGame): one group of answers. StandInGame hands each
 * event to its parts in turn, under its lock.
 */
package com.fenrivo.mmo.stubs;

import java.util.ArrayList;

interface Jobs {
    /** After the map, the entities, the hero and the client settings have been sent to a new login. */
    default void loggedIn(Session session) {
    }

    /** True when this part has answered the packet; a chat line that no part takes is echoed. */
    default boolean received(Session session, Object packet) {
        return false;
    }

    /** Adds this part's context actions for the entity. */
    default void menu(Session session, Entity entity, ArrayList<Integer> menu) {
    }

    /** True when this part ran the context action on the entity. */
    default boolean command(Session session, Entity entity, int action) {
        return false;
    }

    /** After the hero has stepped onto a tile. */
    default void moved(Session session) {
    }

    default void disconnected(Session session) {
    }
}
