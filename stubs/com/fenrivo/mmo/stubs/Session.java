/*
 * Part of the stand-in game server (see StandInGame): one client connection, the player it plays
 * once logged in, and where its hero is walking.
 */
package com.fenrivo.mmo.stubs;

import com.esotericsoftware.kryonet.Connection;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.util.V2d;

import java.util.concurrent.ScheduledFuture;

public class Session extends Connection {
    Player player;
    Direction moving;
    V2d target;
    ScheduledFuture<?> walk;
}
