/*
 * Part of the stand-in game server (see StandInGame): what the MMO (FT) and MMORTS client variants
 * ask beyond the OMEGA answers (GAME_TYPE MMO, RPG or MMORTS; for OMEGA this part stays silent):
 * the hero's look and name, mana and spells, rankings, one's own shop in the world's house and
 * the MMORTS build view's tower, which a player builds without a clan. The backpack with the
 * character, skills, crafting and the weapons come from the OMEGA parts (PanelJobs, WorldJobs).
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class VariantJobs implements Jobs {
    /** Item: a spell. */
    static final int FIREBALL = 300;
    /** Entity definition of the MMORTS build view's building. */
    static final int TOWER = 300;
    static final int FIREBALL_MANA = 30, FIREBALL_XP = 10, MAX_MANA = 100, SHOP_SPACE = 10, TOWER_LIFE = 100, TOWER_STICKS = 2;

    /** What this part keeps per login. */
    static class State {
        int mana = MAX_MANA;
        long shopGold;
        final ArrayList<ItemPriceCount> sell = new ArrayList<>();
        final ArrayList<ItemPriceCount> buy = new ArrayList<>();
        /** The player's tower on the map, or null; and its level. */
        Entity tower;
        int towerLevel;
    }

    final StandInGame game;
    final String gameType;
    final boolean ft;
    final HashMap<String, State> states = new HashMap<>();

    VariantJobs(StandInGame game, String gameType) {
        this.game = game;
        this.gameType = gameType;
        ft = "MMO".equals(gameType);
        if (!active()) {
            return;
        }
        // FT draws a hero without an atlas param from atlases/units/<spec>; MMORTS draws the layers
        // after '&' from the objects atlas (common/<layer>/<state>).
        game.define(StandInGame.HERO_ENTITY_ID + (ft ? " Unit hero states:stop,walk,attack name:Hero"
                : " Unit hero&hero states:stop,walk,attack name:Hero"));
        if (!ft) {
            // MMORTS builds a unit's frames only from its layers: every unit defined so far is its
            // own single layer (so parts that define units are registered before this one).
            for (String definition : new ArrayList<>(game.definitions.values())) {
                String[] tokens = definition.split(" ", 4);
                if (tokens.length > 2 && tokens[1].equals("Unit") && !tokens[2].contains("&")) {
                    game.define(tokens[0] + " Unit " + tokens[2] + "&" + tokens[2] + (tokens.length > 3 ? " " + tokens[3] : ""));
                }
            }
        }
        game.define(TOWER + " Building tower texture:tower size:64.64 name:Tower");
        game.defineItem(FIREBALL + "\t1\t0\tFireball\tSPELL:1 MANA:" + FIREBALL_MANA);
        game.every(this::regenerate, 1000);
    }

    private boolean active() {
        return "MMO".equals(gameType) || "RPG".equals(gameType) || "MMORTS".equals(gameType);
    }

    private State state(Player player) {
        return states.computeIfAbsent(player.login, login -> {
            if (ft && player.equipped.get(Player.SECOND_WEAPON) != -1) {
                // FT holds one weapon (its GUI has no swap button): the second waits in the backpack.
                player.backpack.add(player.equipped.set(Player.SECOND_WEAPON, -1));
            }
            return new State();
        });
    }

    /** The game's part of the given class. */
    private <T extends Jobs> T part(Class<T> type) {
        for (Jobs part : game.parts) {
            if (type.isInstance(part)) {
                return type.cast(part);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " part");
    }

    /** Mana comes back by 5 a second. */
    private void regenerate() {
        for (Session session : game.sessions()) {
            State state = states.get(session.player.login);
            if (state != null && state.mana < MAX_MANA) {
                state.mana = Math.min(MAX_MANA, state.mana + 5);
                session.sendTCP(new MMONetwork.PacketChangedMana(state.mana));
            }
        }
    }

    @Override
    public void loggedIn(Session session) {
        if (!active()) {
            return;
        }
        Player player = session.player;
        State state = state(player);
        if (ft) {
            // The hero's name as FT writes it in the backpack, for this client and the others on the map.
            for (Session other : game.sessions()) {
                if (other != session && other.player.map.equals(player.map)) {
                    session.sendTCP(new MMONetwork.PacketSpecialCharactersEntityV2(other.player.uniqueId, other.player.login));
                }
            }
            game.sendToMap(player.map, null, new MMONetwork.PacketSpecialCharactersEntityV2(player.uniqueId, player.login));
            session.sendTCP(new MMONetwork.PacketChangedMaxMana(MAX_MANA));
            session.sendTCP(new MMONetwork.PacketChangedMana(state.mana));
            session.sendTCP(new MMONetwork.PacketAddToolboxItem(FIREBALL));
        }
    }

    @Override
    public boolean received(Session session, Object packet) {
        if (!active()) {
            return false;
        }
        Player player = session.player;
        State state = state(player);
        if (packet instanceof MMONetwork.PacketRequestInfo) {
            int type = ((MMONetwork.PacketRequestInfo) packet).requestType;
            if (type == RequestType.GET_RANKING.ordinal() || type == RequestType.GET_WORK_RANKING.ordinal()) {
                sendRanking(session, type == RequestType.GET_WORK_RANKING.ordinal());
            } else if (type == RequestType.GET_CLAN_INFO.ordinal() && !ft) {
                // The MMORTS clan tab is the build view alone.
                session.sendTCP(new MMONetwork.PacketAvailableBuildings(new ArrayList<>(Collections.singletonList(TOWER))));
            } else {
                return false;
            }
        } else if (packet instanceof MMONetwork.PacketStartCastSpell) {
            // The cast happens on release.
        } else if (packet instanceof MMONetwork.PacketEndCastSpell) {
            castSpell(session, ((MMONetwork.PacketEndCastSpell) packet).spellId);
        } else if (packet instanceof MMONetwork.PacketHouseGold) {
            long gold = ((MMONetwork.PacketHouseGold) packet).gold;
            // Positive: from the player into the shop's till; negative: back out of it.
            gold = gold > 0 ? Math.min(gold, player.gold) : -Math.min(-gold, state.shopGold);
            player.gold -= gold;
            state.shopGold += gold;
            sendShop(session);
        } else if (packet instanceof MMONetwork.PacketItemAction && isShopAction((MMONetwork.PacketItemAction) packet)) {
            shopAction(session, (MMONetwork.PacketItemAction) packet);
        } else if (packet instanceof MMONetwork.PacketNewClanBuildingInfo && ((MMONetwork.PacketNewClanBuildingInfo) packet).id == TOWER) {
            sendBuildingInfo(session);
        } else if (packet instanceof MMONetwork.PacketClanBuild && ((MMONetwork.PacketClanBuild) packet).buildingId == TOWER) {
            V2d position = ((MMONetwork.PacketClanBuild) packet).position;
            if (state.tower == null && part(ClanJobs.class).free(player.map, position) && takeSticks(session)) {
                state.tower = game.addEntity(Entity.Kind.BUILDING, TOWER, player.map, new V2d(position), 7, 0, null, -1);
                state.towerLevel = 1;
            }
        } else if (packet instanceof MMONetwork.PacketClanBuildingUpgradeV2 && state.tower != null
                && ((MMONetwork.PacketClanBuildingUpgradeV2) packet).uniqueId == state.tower.uniqueId) {
            if (takeSticks(session)) {
                state.towerLevel++;
            }
            sendBuildingInfo(session);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void menu(Session session, Entity entity, ArrayList<Integer> menu) {
        if (!active()) {
            return;
        }
        if (entity == game.world.house && !menu.contains(Entity.MANAGE)) {
            menu.add(Entity.MANAGE);
        } else if (entity == state(session.player).tower && !menu.contains(Entity.INFO)) {
            menu.add(Entity.INFO);
        }
    }

    @Override
    public boolean command(Session session, Entity entity, int action) {
        if (!active()) {
            return false;
        }
        if (entity == game.world.house && action == Entity.MANAGE) {
            sendShop(session);
            return true;
        }
        if (action == Entity.INFO && entity == state(session.player).tower) {
            sendBuildingInfo(session);
            return true;
        }
        return false;
    }

    // ---- rankings ----

    /** Every player this server has seen, best first: by level and xp, or by the skills' levels and xp (work). */
    private void sendRanking(Session session, boolean work) {
        List<Player> players = new ArrayList<>(game.players.values());
        HashMap<Player, long[]> scores = new HashMap<>();
        for (Player player : players) {
            long[] score = {player.level, player.xp};
            if (work) {
                score = new long[2];
                for (SkillLevel skill : player.skills.values()) {
                    score[0] += skill.getLevel();
                    score[1] += skill.getXp();
                }
            }
            scores.put(player, score);
        }
        players.sort((a, b) -> scores.get(a)[0] != scores.get(b)[0] ? Long.compare(scores.get(b)[0], scores.get(a)[0])
                : Long.compare(scores.get(b)[1], scores.get(a)[1]));
        MMONetwork.PacketPlayersList list = new MMONetwork.PacketPlayersList(new ArrayList<>());
        for (Player player : players) {
            list.players.add(player.login);
            list.status.add(String.valueOf(scores.get(player)[0]));
            list.skins.add(player.definitionId);
        }
        list.ourStats = "#" + (players.indexOf(session.player) + 1);
        session.sendTCP(list);
    }

    // ---- spells ----

    private void castSpell(Session session, int spellId) {
        State state = state(session.player);
        if (spellId != FIREBALL || state.mana < FIREBALL_MANA) {
            session.sendTCP(new MMONetwork.PacketNotification("not_enough_mana"));
            return;
        }
        state.mana -= FIREBALL_MANA;
        session.sendTCP(new MMONetwork.PacketChangedMana(state.mana));
        game.sendToMap(session.player.map, null, new MMONetwork.PacketAttackEntityV2(session.player.uniqueId, session.player.facing));
        part(PanelJobs.class).addXp(session, FIREBALL_XP);
    }

    // ---- one's own shop ----

    private static boolean isShopAction(MMONetwork.PacketItemAction action) {
        return action.actionId == ItemAction.ADD_SELL.ordinal() || action.actionId == ItemAction.ADD_BUY.ordinal();
    }

    private void sendShop(Session session) {
        Player player = session.player;
        State state = state(player);
        int offered = 0;
        for (ItemPriceCount offer : state.sell) {
            offered += offer.count;
        }
        session.sendTCP(new MMONetwork.PacketManageShop(new ArrayList<>(game.items.keySet()), new ArrayList<>(player.backpack),
                state.shopGold, SHOP_SPACE - offered, copy(state.sell), copy(state.buy)));
    }

    private static ArrayList<ItemPriceCount> copy(ArrayList<ItemPriceCount> offers) {
        ArrayList<ItemPriceCount> copy = new ArrayList<>();
        for (ItemPriceCount offer : offers) {
            ItemPriceCount c = new ItemPriceCount();
            c.itemId = offer.itemId;
            c.price = offer.price;
            c.count = offer.count;
            copy.add(c);
        }
        return copy;
    }

    /**
     * A positive count puts up an offer (itemIdx is its price); a negative one withdraws that many
     * from the offer at index itemIdx. Sold items come from the backpack and go back there.
     */
    private void shopAction(Session session, MMONetwork.PacketItemAction action) {
        Player player = session.player;
        State state = state(player);
        boolean sell = action.actionId == ItemAction.ADD_SELL.ordinal();
        ArrayList<ItemPriceCount> offers = sell ? state.sell : state.buy;
        if (action.count > 0 && action.itemIdx > 0 && game.items.containsKey(action.itemId)) {
            int count = sell ? Math.min(action.count, Collections.frequency(player.backpack, action.itemId)) : action.count;
            if (count > 0) {
                for (int i = 0; sell && i < count; i++) {
                    player.backpack.remove((Integer) action.itemId);
                }
                ItemPriceCount offer = new ItemPriceCount();
                offer.itemId = action.itemId;
                offer.price = action.itemIdx;
                offer.count = count;
                offers.add(offer);
            }
        } else if (action.count < 0 && action.itemIdx >= 0 && action.itemIdx < offers.size()
                && offers.get(action.itemIdx).itemId == action.itemId) {
            ItemPriceCount offer = offers.get(action.itemIdx);
            int count = Math.min(-action.count, offer.count);
            offer.count -= count;
            if (offer.count == 0) {
                offers.remove(action.itemIdx);
            }
            for (int i = 0; sell && i < count; i++) {
                player.backpack.add(action.itemId);
            }
        }
        sendShop(session);
    }

    // ---- the tower ----

    /** Takes the sticks a build or an upgrade costs from the backpack, or tells the player they are missing. */
    private boolean takeSticks(Session session) {
        Player player = session.player;
        if (Collections.frequency(player.backpack, PanelJobs.STICK) < TOWER_STICKS) {
            session.sendTCP(new MMONetwork.PacketNotification("You need " + TOWER_STICKS + " %ITEM_" + PanelJobs.STICK));
            return false;
        }
        for (int i = 0; i < TOWER_STICKS; i++) {
            player.backpack.remove((Integer) PanelJobs.STICK);
        }
        PanelJobs.sendBackpack(session);
        return true;
    }

    /**
     * params: definition id, unique id, life, max life, level, -, upgrade (0 or 1 shows the button);
     * life 0 means not built yet, and the button then starts the placement. The materials are
     * those of the next build or upgrade.
     */
    private void sendBuildingInfo(Session session) {
        State state = state(session.player);
        int level = state.towerLevel;
        ArrayList<Integer> params = state.tower == null ? new ArrayList<>(Arrays.asList(TOWER, 0, 0, 0, 0, 0, 0))
                : new ArrayList<>(Arrays.asList(TOWER, state.tower.uniqueId, TOWER_LIFE * level, TOWER_LIFE * level, level, 0, 1));
        HashMap<Integer, Integer> materials = new HashMap<>();
        materials.put(PanelJobs.STICK, TOWER_STICKS);
        session.sendTCP(new MMONetwork.PacketBuildingInfoV5("Tower", state.tower == null ? "A tower for the clan." : "Level " + level,
                params, materials));
    }
}
