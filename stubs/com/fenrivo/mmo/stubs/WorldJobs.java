/*
 * Part of the stand-in game server (see StandInGame): the game world's answers around the hero.
 * The HUD (life, the four gauges, weapons and ammo, the messages count), loot picked up, dropped
 * and cleared, the toolbox's usable items, the skills and their cooldown, the world map, the AFK
 * check and the portals between maps 1.1 and 1.2. Everything is computed from the player's state.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;

class WorldJobs implements Jobs {
    static final int BANDAGE = 100, PELT = 101, SWORD = 102, BOW = 103, COIN = 104;
    /**
     * Every hero's toggle skill (the monster hits half as hard) and timed one (heals); their ids are
     * not among the perks of skills.list, whose toggle and active perks join them once enabled.
     */
    static final int GUARD = 30, REST = 31;
    static final int REST_COOLDOWN_SECONDS = 10;
    /** The toggle skills, and the cooldown seconds of the timed ones (skills.list's for the perks). */
    static final java.util.List<Integer> TOGGLES = Arrays.asList(GUARD, 12);
    static final HashMap<Integer, Integer> COOLDOWNS = new HashMap<>();

    static {
        COOLDOWNS.put(REST, REST_COOLDOWN_SECONDS);
        COOLDOWNS.put(2, 10);
        COOLDOWNS.put(22, 30);
    }
    static final int PORTAL = 100;
    /** PacketItemAction ids. */
    static final int TAKE = 0, USE = 1;
    /** PacketRequestInfo types of the world map. */
    static final int GET_WORLDMAP = 9, GET_NEXT_WORLDMAP = 12;
    static final String SECOND_MAP = "1.2";

    final StandInGame game;
    /** Portal tile -> where it leads, by map. */
    private final HashMap<String, HashMap<V2d, Object[]>> portals = new HashMap<>();
    /** The seed of the AFK check each session has not answered yet (0: answered), and its timer. */
    private final HashMap<Session, int[]> afkSeeds = new HashMap<>();
    private final HashMap<Session, ScheduledFuture<?>> afkChecks = new HashMap<>();
    private final Random random = new Random();

    WorldJobs(StandInGame game) {
        this.game = game;
        game.defineItem(BANDAGE + "\t5\t0\tBandage\tCAN_USE:1");
        game.defineItem(PELT + "\t6\t0\tWolf pelt\tA grey pelt.");
        game.defineItem(SWORD + "\t7\t0\tSword\tSOUND:punch");
        game.defineItem(BOW + "\t8\t0\tBow\tSOUND:shot1");
        game.defineItem(COIN + "\t9\t0\tOld coin\tFound in a chest.");
        game.define(PORTAL + " Building portal texture:portal atlas:world size:64.32 param:nolife");
        V2d first = V2d.div(game.mapTiles(StandInServers.MAP_NAME), 2);
        V2d second = V2d.div(game.mapTiles(SECOND_MAP), 2);
        portal(StandInServers.MAP_NAME, V2d.add(first, 0, 8), SECOND_MAP, V2d.add(second, 0, 2));
        portal(SECOND_MAP, V2d.add(second, 0, 4), StandInServers.MAP_NAME, V2d.add(first, 0, 6));
    }

    private void portal(String map, V2d tile, String toMap, V2d toTile) {
        game.addEntity(Entity.Kind.BUILDING, PORTAL, map, tile, 7, 0, null, -1);
        portals.computeIfAbsent(map, m -> new HashMap<>()).put(tile, new Object[]{toMap, toTile});
    }

    static WorldJobs of(StandInGame game) {
        for (Jobs part : game.parts) {
            if (part instanceof WorldJobs) {
                return (WorldJobs) part;
            }
        }
        throw new IllegalStateException("no WorldJobs part");
    }

    static boolean usable(int itemId) {
        return itemId == BANDAGE;
    }

    @Override
    public void loggedIn(Session session) {
        Player player = session.player;
        hud(player);
        sendWeapons(player);
        session.sendTCP(new MMONetwork.PacketMessageNotification(player.unread));
        player.toolbox.clear();
        for (int item : player.backpack) {
            if (usable(item)) {
                player.toolbox.add(item);
                session.sendTCP(new MMONetwork.PacketAddToolboxItem(item));
            }
        }
        session.sendTCP(new MMONetwork.PacketAvailableSkills(PanelJobs.availableSkills(player)));
        for (int skill : player.activeSkills) {
            session.sendTCP(new MMONetwork.PacketUseSkill(skill));
        }
        for (int skill : COOLDOWNS.keySet()) {
            int cooldown = cooldownSeconds(player, skill);
            if (cooldown > 0) {
                session.sendTCP(new MMONetwork.PacketPerkCooldown(skill, cooldown));
            }
        }
        if (game.afkPeriodMs > 0) {
            afkSeeds.put(session, new int[]{0});
            afkChecks.put(session, game.every(() -> afkCheck(session), game.afkPeriodMs));
        }
    }

    @Override
    public void disconnected(Session session) {
        ScheduledFuture<?> check = afkChecks.remove(session);
        if (check != null) {
            check.cancel(false);
        }
        afkSeeds.remove(session);
    }

    /** A check each period; one still unanswered when the next is due closes the connection. */
    private void afkCheck(Session session) {
        int[] seed = afkSeeds.get(session);
        if (seed == null) {
            return;
        }
        if (seed[0] != 0) {
            System.out.println("game " + session.player.login + ": AFK check not answered, disconnected");
            session.close();
            return;
        }
        seed[0] = 1 + random.nextInt(1_000_000);
        session.sendTCP(new MMONetwork.PacketAFKCheck(seed[0]));
    }

    @Override
    public boolean received(Session session, Object packet) {
        Player player = session.player;
        if (packet instanceof MMONetwork.PacketSwapWeapon) {
            player.equipped.set(Player.SECOND_WEAPON, player.equipped.set(Player.WEAPON, player.equipped.get(Player.SECOND_WEAPON)));
            sendWeapons(player);
        } else if (packet instanceof MMONetwork.PacketMessageNotification) {
            player.unread = 0;
        } else if (packet instanceof MMONetwork.PacketChatMsg) {
            String msg = ((MMONetwork.PacketChatMsg) packet).msg;
            if (msg != null && !msg.startsWith("/")) {
                for (Session other : game.sessions()) {
                    if (other != session && !other.player.ignored.contains(player.login)) {
                        other.sendTCP(new MMONetwork.PacketMessageNotification(++other.player.unread));
                    }
                }
            }
            return false;
        } else if (packet instanceof MMONetwork.PacketItemAction) {
            return itemAction(player, (MMONetwork.PacketItemAction) packet);
        } else if (packet instanceof MMONetwork.PacketClearGravepack) {
            player.ground.clear();
        } else if (packet instanceof MMONetwork.PacketUseSkill) {
            useSkill(player, ((MMONetwork.PacketUseSkill) packet).skillId);
        } else if (packet instanceof MMONetwork.PacketRequestInfo) {
            int type = ((MMONetwork.PacketRequestInfo) packet).requestType;
            if (type != GET_WORLDMAP && type != GET_NEXT_WORLDMAP) {
                return false;
            }
            worldMap(session);
        } else if (packet instanceof MMONetwork.PacketAFKAnswer) {
            int[] seed = afkSeeds.get(session);
            if (seed != null && seed[0] == ((MMONetwork.PacketAFKAnswer) packet).seed) {
                seed[0] = 0;
            }
        } else {
            // The client's echo of a check (PacketAFKCheck) needs no answer.
            return packet instanceof MMONetwork.PacketAFKCheck;
        }
        return true;
    }

    private boolean itemAction(Player player, MMONetwork.PacketItemAction packet) {
        Session session = player.session;
        Integer item = packet.itemId;
        if (packet.actionId == TAKE && packet.count > 0) {
            // The client sends index -1: the ground is keyed by item id.
            if (player.ground.remove(item)) {
                player.backpack.add(item);
                session.sendTCP(new MMONetwork.PacketNotification("+1 %ITEM_" + item + " "));
                if (usable(item)) {
                    player.toolbox.add(item);
                    session.sendTCP(new MMONetwork.PacketAddToolboxItem(item));
                }
            }
        } else if (packet.actionId == TAKE) {
            // Dropped from the backpack: the client shows it on the ground itself.
            if (player.backpack.remove(item)) {
                player.ground.add(item);
                if (player.toolbox.remove(item)) {
                    session.sendTCP(new MMONetwork.PacketRemoveToolboxItem(item));
                }
            }
        } else if (packet.actionId == USE && packet.itemIdx == -1) {
            // From the toolbox; a use from the backpack (its index) is PanelJobs'.
            if (usable(item) && player.backpack.remove(item)) {
                player.toolbox.remove(item);
                session.sendTCP(new MMONetwork.PacketRemoveToolboxItem(item));
                changeLife(player, 30);
                session.sendTCP(new MMONetwork.PacketNotification("-1 %ITEM_" + item + " "));
            }
        } else {
            return false;
        }
        PanelJobs.sendBackpack(session);
        return true;
    }

    private void useSkill(Player player, int skill) {
        Session session = player.session;
        if (!PanelJobs.availableSkills(player).contains(skill)) {
            return;
        }
        if (TOGGLES.contains(skill)) {
            if (!player.activeSkills.remove(skill)) {
                player.activeSkills.add(skill);
            }
            session.sendTCP(new MMONetwork.PacketUseSkill(skill));
        } else if (COOLDOWNS.containsKey(skill)) {
            int cooldown = cooldownSeconds(player, skill);
            if (cooldown > 0) {
                session.sendTCP(new MMONetwork.PacketNotification("wait " + cooldown + " s"));
                return;
            }
            player.cooldowns.put(skill, System.currentTimeMillis() + COOLDOWNS.get(skill) * 1000L);
            if (skill == REST) {
                changeLife(player, 20);
            }
            session.sendTCP(new MMONetwork.PacketPerkCooldown(skill, COOLDOWNS.get(skill)));
        }
    }

    private static int cooldownSeconds(Player player, int skill) {
        long left = player.cooldowns.getOrDefault(skill, 0L) - System.currentTimeMillis();
        return left > 0 ? (int) ((left + 999) / 1000) : 0;
    }

    /** The world map at (0,0), each player online by name on its map and as a mark where it stands. */
    private void worldMap(Session session) {
        session.sendTCP(new MMONetwork.PacketWorld(0, new V2d(0, 0)));
        for (Session other : game.sessions()) {
            Player player = other.player;
            V2d tiles = game.mapTiles(player.map);
            V2d mark = new V2d(player.position.getX() * 160 / tiles.getX(), player.position.getY() * 160 / tiles.getY());
            session.sendTCP(new MMONetwork.PacketShowOnTheMap(player.login, player.map, new V2d(0, 0), 0));
            session.sendTCP(new MMONetwork.PacketShowOnTheMap(player.login, player.map, mark, 2));
        }
    }

    @Override
    public void moved(Session session) {
        Player player = session.player;
        player.steps++;
        hud(player);
        HashMap<V2d, Object[]> onMap = portals.get(player.map);
        Object[] to = onMap == null ? null : onMap.get(player.position);
        if (to != null) {
            // The client reconnects to this server, which sends the new map from the player's state.
            game.stopWalking(session, false);
            player.map = (String) to[0];
            player.position = new V2d((V2d) to[1]);
            System.out.println("game " + player.login + ": to map " + player.map);
            session.sendTCP(new MMONetwork.PacketChangeMap(new ServerAddress("localhost", StandInServers.GAME_PORT), player.map));
        }
    }

    /** Life in percent, then thirst and hunger from the steps walked, sickness from the wounds and radiation on 1.2. */
    void hud(Player player) {
        player.session.sendTCP(new MMONetwork.PacketUpdatePlayerLife(player.life));
        player.session.sendTCP(new MMONetwork.PacketLifeParameters(new ArrayList<>(Arrays.asList(
                Math.min(1000, player.steps * 4), Math.min(1000, player.steps * 2), (100 - player.life) * 10,
                player.map.equals(SECOND_MAP) ? 250 : 0))));
    }

    void changeLife(Player player, int change) {
        player.life = Math.max(0, Math.min(100, player.life + change));
        hud(player);
    }

    /** The bow shows its arrows; the sword has no ammo (-1 shows no count). */
    private void sendWeapons(Player player) {
        player.session.sendTCP(new MMONetwork.PacketCurrentWeapon(player.equipped.get(Player.WEAPON)));
        player.session.sendTCP(new MMONetwork.PacketSecondWeapon(player.equipped.get(Player.SECOND_WEAPON)));
        player.session.sendTCP(new MMONetwork.PacketCurrentAmmo(player.equipped.get(Player.WEAPON) == BOW ? player.ammo : -1));
    }
}
