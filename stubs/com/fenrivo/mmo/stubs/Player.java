/*
 * Part of the stand-in game server (see StandInGame): what the server keeps for one login. It
 * outlives the connection, so a reconnect or a later login finds it as the player left it.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class Player {
    public static final int EQUIPPED_SLOTS = 8, WEAPON = 0, SECOND_WEAPON = 4;

    final String login;
    /** The hero's unique id, the same on every connection of this login. */
    final int uniqueId;
    int definitionId = StandInGame.HERO_ENTITY_ID;
    String map = StandInServers.MAP_NAME;
    /** Tile position; null until the first login places the hero in the middle of the map. */
    V2d position;
    Direction facing = Direction.S;
    /** Life in percent, 0..100. */
    int life = 100;
    final ArrayList<Integer> backpack = new ArrayList<>();
    long gold = 100;
    /** Item id per equipment slot, -1 for an empty slot; the weapon in hand is in WEAPON, the other in SECOND_WEAPON. */
    final ArrayList<Integer> equipped = new ArrayList<>();
    final ArrayList<Integer> toolbox = new ArrayList<>();
    /** Skill id -> the time (ms) until which the skill is refused. */
    final HashMap<Integer, Long> cooldowns = new HashMap<>();
    /** Items lying on the ground for this player (the client's gravepack). */
    final ArrayList<Integer> ground = new ArrayList<>();
    /** Ids of the quests this player holds, taken by finishing an NPC's talk. */
    final ArrayList<Integer> quests = new ArrayList<>();
    /** The arrows left for the bow. */
    int ammo = 20;
    /** Steps walked, from which thirst and hunger grow. */
    int steps;
    /** Chat lines of others not yet seen (the messages button's count). */
    int unread;
    /** Toggle skills switched on. */
    final HashSet<Integer> activeSkills = new HashSet<>();
    /** Logins whose chat this player no longer sees. */
    final HashSet<String> ignored = new HashSet<>();
    /** The player's level (the client's third setting; 10 lets it found a clan; 1 for an account registered while the stand-in runs) and its xp toward the next. */
    int level = 10;
    int xp;
    int levelPoints = 3;
    /** One value per settings.json PERK_CATEGORIES: combat, survival, technology. */
    final ArrayList<Integer> attributes = new ArrayList<>(Arrays.asList(10, 10, 10));
    /** Learned perk ids of assets/skills.list, those shown in the toolbox, and the points left to learn. */
    final ArrayList<Integer> perks = new ArrayList<>();
    final ArrayList<Integer> enabledPerks = new ArrayList<>();
    int perkPoints = 2;
    /** WorkType id -> level and xp. */
    final HashMap<Integer, SkillLevel> skills = new HashMap<>();
    /** Logins of this player's friends. */
    final ArrayList<String> friends = new ArrayList<>();
    /** The connection now playing this login, or null. */
    Session session;

    Player(String login, int uniqueId) {
        this.login = login;
        this.uniqueId = uniqueId;
        for (int i = 0; i < EQUIPPED_SLOTS; i++) {
            equipped.add(-1);
        }
        equipped.set(WEAPON, WorldJobs.SWORD);
        equipped.set(SECOND_WEAPON, WorldJobs.BOW);
    }

    boolean online() {
        return session != null && session.isConnected();
    }
}
