/*
 * Part of the stand-in game server (see StandInGame): what the MMO (FT) and MMORTS client variants
 * ask beyond the OMEGA answers (GAME_TYPE MMO, RPG or MMORTS; for OMEGA this part stays silent):
 * the hero's look, its name, mana and spells, the backpack with the character, skills, rankings,
 * one's own shop in the world's house, the weapon swap, the clan's buildings and crafting.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.items.ItemPriceCount;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

class VariantJobs implements Jobs {
    /** Items: a spell, two weapons, wood and the plank crafted from it. */
    static final int FIREBALL = 300, SWORD = 301, BOW = 302, WOOD = 303, PLANK = 304;
    /** Entity definition of the clan building. */
    static final int TOWER = 300;
    static final int FIREBALL_MANA = 30, MAX_MANA = 100, SKILLS = 3, SHOP_SPACE = 10, TOWER_LIFE = 100;

    /** What this part keeps per login. */
    static class State {
        int mana = MAX_MANA;
        int xp;
        int work;
        int currentWeapon = SWORD;
        int secondWeapon = BOW;
        long shopGold;
        final ArrayList<ItemPriceCount> sell = new ArrayList<>();
        final ArrayList<ItemPriceCount> buy = new ArrayList<>();
        /** Building definition id -> the player's building of it. */
        final HashMap<Integer, Tower> towers = new HashMap<>();
    }

    static class Tower {
        final Entity entity;
        int level = 1;

        Tower(Entity entity) {
            this.entity = entity;
        }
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
        game.defineItem(SWORD + "\t2\t0\tSword\tPLAYER_SLOT:0 SUBTYPE:sword");
        game.defineItem(BOW + "\t3\t0\tBow\tPLAYER_SLOT:0 SUBTYPE:bow");
        game.defineItem(WOOD + "\t4\t0\tWood");
        game.defineItem(PLANK + "\t5\t0\tPlank");
        game.every(this::regenerate, 1000);
    }

    private boolean active() {
        return "MMO".equals(gameType) || "RPG".equals(gameType) || "MMORTS".equals(gameType);
    }

    private State state(Player player) {
        return states.computeIfAbsent(player.login, login -> {
            // A new player starts with wood to craft and sell.
            player.backpack.addAll(Arrays.asList(WOOD, WOOD, WOOD, WOOD));
            return new State();
        });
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
        int capacity = ft ? 20 : 30;
        session.sendTCP(new MMONetwork.PacketBackpackCapacity(capacity, capacity - player.backpack.size()));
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
            // max zoom out, not a moderator, level 1, -, -, soundtrack 0, the edit button
            session.sendTCP(new MMONetwork.PacketClientSettings(new ArrayList<>(Arrays.asList(1920, 0, 1, 0, 0, 0, 1))));
        } else {
            session.sendTCP(new MMONetwork.PacketCurrentWeapon(state.currentWeapon));
            session.sendTCP(new MMONetwork.PacketSecondWeapon(state.secondWeapon));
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
            if (type == RequestType.GET_BACKPACK_AND_CHARACTER.ordinal()) {
                sendBackpack(session);
            } else if (type == RequestType.GET_RANKING.ordinal() || type == RequestType.GET_WORK_RANKING.ordinal()) {
                sendRanking(session, type == RequestType.GET_WORK_RANKING.ordinal());
            } else if (type == RequestType.GET_CLAN_INFO.ordinal() && !ft) {
                session.sendTCP(new MMONetwork.PacketAvailableBuildings(new ArrayList<>(Collections.singletonList(TOWER))));
            } else {
                return false;
            }
        } else if (packet instanceof MMONetwork.PacketCheckItem) {
            int itemId = ((MMONetwork.PacketCheckItem) packet).itemId;
            session.sendTCP(new MMONetwork.PacketItemValid(itemId, new ArrayList<>(Arrays.asList(true, true, true))));
        } else if (packet instanceof MMONetwork.PacketGetSkills) {
            HashMap<Integer, SkillLevel> skills = new HashMap<>();
            HashMap<Integer, Integer> next = new HashMap<>();
            for (int i = 0; i < SKILLS; i++) {
                skills.put(i, new SkillLevel(1 + state.xp / 100, state.xp % 100));
                next.put(i, 100);
            }
            session.sendTCP(new MMONetwork.PacketSkillsLevels(skills, next));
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
        } else if (packet instanceof MMONetwork.PacketSwapWeapon && !ft) {
            int current = state.currentWeapon;
            state.currentWeapon = state.secondWeapon;
            state.secondWeapon = current;
            session.sendTCP(new MMONetwork.PacketCurrentWeapon(state.currentWeapon));
            session.sendTCP(new MMONetwork.PacketSecondWeapon(state.secondWeapon));
        } else if (packet instanceof MMONetwork.PacketNewClanBuildingInfo && !ft) {
            sendBuildingInfo(session, ((MMONetwork.PacketNewClanBuildingInfo) packet).id);
        } else if (packet instanceof MMONetwork.PacketCheckValidBuildPosition && !ft) {
            V2d position = ((MMONetwork.PacketCheckValidBuildPosition) packet).position;
            session.sendTCP(new MMONetwork.PacketValidBuildPositionV2(free(player.map, position), new V2d(position), new V2d(2, 2)));
        } else if (packet instanceof MMONetwork.PacketClanBuild && !ft) {
            MMONetwork.PacketClanBuild build = (MMONetwork.PacketClanBuild) packet;
            if (build.buildingId == TOWER && !state.towers.containsKey(TOWER) && free(player.map, build.position)) {
                Entity entity = game.addEntity(Entity.Kind.BUILDING, TOWER, player.map, new V2d(build.position), 7, 0, null, -1);
                state.towers.put(TOWER, new Tower(entity));
            }
        } else if (packet instanceof MMONetwork.PacketClanBuildingUpgradeV2 && !ft) {
            int uniqueId = ((MMONetwork.PacketClanBuildingUpgradeV2) packet).uniqueId;
            for (Tower tower : state.towers.values()) {
                if (tower.entity.uniqueId == uniqueId) {
                    tower.level++;
                    sendBuildingInfo(session, tower.entity.definitionId);
                }
            }
        } else if (packet instanceof MMONetwork.PacketOpenCraftV2 && ((MMONetwork.PacketOpenCraftV2) packet).uniqueId <= 0) {
            sendCraftList(session);
        } else if (packet instanceof MMONetwork.PacketCraftItemV2) {
            craft(session, ((MMONetwork.PacketCraftItemV2) packet).itemId);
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
        } else if (tower(session.player, entity) != null && !menu.contains(Entity.INFO)) {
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
        if (action == Entity.INFO && tower(session.player, entity) != null) {
            sendBuildingInfo(session, entity.definitionId);
            return true;
        }
        return false;
    }

    private Tower tower(Player player, Entity entity) {
        for (Tower tower : state(player).towers.values()) {
            if (tower.entity == entity) {
                return tower;
            }
        }
        return null;
    }

    // ---- backpack, character, rankings ----

    private void sendBackpack(Session session) {
        Player player = session.player;
        State state = state(player);
        session.sendTCP(new MMONetwork.PacketRefreshBackpackItemsV2(new ArrayList<>(player.backpack), player.gold));
        // FT has 9 equipment places, MMORTS 6.
        ArrayList<Integer> equipped = new ArrayList<>(player.equipped.subList(0, ft ? Player.EQUIPPED_SLOTS : 6));
        equipped.set(0, ft ? player.equipped.get(0) : state.currentWeapon);
        session.sendTCP(new MMONetwork.PacketPlayerItems(equipped));
        // -, life, max life, xp, xp of the next level, level points
        session.sendTCP(new MMONetwork.PacketPlayerStats(new ArrayList<>(Arrays.asList(0, player.life, 100, state.xp % 100, 100, 0))));
        // FT: armor, damage, dexterity, mana; MMORTS: one per perk category
        session.sendTCP(new MMONetwork.PacketPlayerAttributes(ft ? new ArrayList<>(Arrays.asList(1, 2, 1, state.mana))
                : new ArrayList<>(Arrays.asList(1, 1, 1))));
        if (!ft) {
            // one per ATTRIBUTES_NAMES: max_hp, damage, armor
            session.sendTCP(new MMONetwork.PacketPlayerParameters(new ArrayList<>(Arrays.asList(100, 2 + state.towers.size(), 1))));
        }
    }

    /** Every player this server has seen, best first: by xp, or by work (crafting and sales). */
    private void sendRanking(Session session, boolean work) {
        List<String> logins = new ArrayList<>(states.keySet());
        logins.sort((a, b) -> work ? states.get(b).work - states.get(a).work : states.get(b).xp - states.get(a).xp);
        MMONetwork.PacketPlayersList list = new MMONetwork.PacketPlayersList(new ArrayList<>(logins));
        for (String login : logins) {
            State state = states.get(login);
            list.status.add(String.valueOf(work ? state.work : 1 + state.xp / 100));
            list.skins.add(-1);
        }
        list.ourStats = "#" + (logins.indexOf(session.player.login) + 1);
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
        state.xp += 10;
        session.sendTCP(new MMONetwork.PacketChangedMana(state.mana));
        game.sendToMap(session.player.map, null, new MMONetwork.PacketAttackEntityV2(session.player.uniqueId, session.player.facing));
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
                state.work++;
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

    // ---- clan buildings ----

    /** The tiles of a 2x2 building at the position lie on the map and hold no world entity (heroes step aside). */
    private boolean free(String map, V2d position) {
        V2d tiles = game.mapTiles(map);
        if (position == null || position.getX() < 0 || position.getY() < 0
                || position.getX() + 2 > tiles.getX() || position.getY() + 2 > tiles.getY()) {
            return false;
        }
        for (Entity entity : game.entities.values()) {
            if (entity.player == null && entity.map.equals(map) && entity.position.getX() - position.getX() >= 0 && entity.position.getX() - position.getX() < 2
                    && entity.position.getY() - position.getY() >= 0 && entity.position.getY() - position.getY() < 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * params: definition id, unique id, life, max life, level, -, upgrade (0 or 1 shows the button);
     * life 0 means not built yet, and the button then starts the placement.
     */
    private void sendBuildingInfo(Session session, int definitionId) {
        if (definitionId != TOWER) {
            return;
        }
        Tower tower = state(session.player).towers.get(definitionId);
        ArrayList<Integer> params = tower == null ? new ArrayList<>(Arrays.asList(TOWER, 0, 0, 0, 0, 0, 0))
                : new ArrayList<>(Arrays.asList(TOWER, tower.entity.uniqueId, TOWER_LIFE * tower.level, TOWER_LIFE * tower.level, tower.level, 0, 1));
        HashMap<Integer, Integer> materials = new HashMap<>();
        materials.put(WOOD, tower == null ? 2 : 2 * tower.level);
        session.sendTCP(new MMONetwork.PacketBuildingInfoV5("Tower", tower == null ? "A tower for the clan." : "Level " + tower.level,
                params, materials));
    }

    // ---- crafting ----

    /** Recipes: a plank from two wood. */
    private static LinkedHashMap<Integer, CraftedItem> recipes() {
        LinkedHashMap<Integer, CraftedItem> recipes = new LinkedHashMap<>();
        CraftedItem plank = new CraftedItem();
        plank.id = PLANK;
        plank.chance = 100;
        plank.elements.put(WOOD, 2);
        recipes.put(PLANK, plank);
        return recipes;
    }

    private void sendCraftList(Session session) {
        session.sendTCP(new MMONetwork.PacketCraftList(new ArrayList<>(recipes().values()), new ArrayList<>(session.player.backpack)));
    }

    private void craft(Session session, int itemId) {
        Player player = session.player;
        CraftedItem recipe = recipes().get(itemId);
        if (recipe == null) {
            return;
        }
        for (Integer element : recipe.elements.keySet()) {
            if (Collections.frequency(player.backpack, element) < recipe.elements.get(element)) {
                session.sendTCP(new MMONetwork.PacketNotification("not_enough_materials"));
                return;
            }
        }
        for (Integer element : recipe.elements.keySet()) {
            for (int i = 0; i < recipe.elements.get(element); i++) {
                player.backpack.remove(element);
            }
        }
        player.backpack.add(itemId);
        state(player).work++;
        sendCraftList(session);
        session.sendTCP(new MMONetwork.PacketRefreshBackpackItemsV2(new ArrayList<>(player.backpack), player.gold));
    }
}
