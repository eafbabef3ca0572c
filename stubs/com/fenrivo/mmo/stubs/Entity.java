/*
 * Part of the stand-in game server (see StandInGame): one thing on a map that clients are told
 * about, a world entity (monster, NPC, chest, cow, building, ...) or the hero of a player online.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.util.V2d;

public class Entity {
    /** Context actions: each is also the frame of gui `context_buttons` that the client draws. */
    public static final int TALK = 1, INFO = 2, SHOP = 3, ATTACK = 4, OPEN = 5, INSPECT = 6, TRADE = 7,
            SKINS = 8, MANAGE = 9, ADD_FRIEND = 10, STORAGE = 11, COLORS = 12, RECOLOR_ITEM = 13, RECOLOR_NAME = 14;

    /** What the entity is, by which its context menu is chosen. */
    public enum Kind { PLAYER, MONSTER, NPC, CHEST, COW, BUILDING, STABLE, CLAN_BUILDING }

    final int uniqueId;
    final Kind kind;
    int definitionId;
    String map;
    final V2d position;
    /** Life 0..7 as the client's life bar draws it. */
    int life;
    int speed;
    String label;
    /** The client's type: -2 the hero itself, >= 0 shown on the minimap, other negatives hidden. */
    int type;
    /** The player whose hero this is, or null for a world entity. */
    final Player player;

    Entity(int uniqueId, Kind kind, int definitionId, String map, V2d position, int life, int speed, String label, int type, Player player) {
        this.uniqueId = uniqueId;
        this.kind = kind;
        this.definitionId = definitionId;
        this.map = map;
        this.position = position;
        this.life = life;
        this.speed = speed;
        this.label = label;
        this.type = type;
        this.player = player;
    }

    /** The creation packet as the given viewer sees it (its own hero has type -2). */
    MMONetwork.PacketCreateEntityV3 create(Player viewer) {
        return new MMONetwork.PacketCreateEntityV3(definitionId, viewer != null && viewer == player ? -2 : type,
                new V2d(position), life, speed, label, uniqueId);
    }
}
