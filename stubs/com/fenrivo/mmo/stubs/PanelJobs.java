/*
 * Part of the stand-in game server (see StandInGame): the answers behind the OMEGA back GUI's tabs
 * (backpack, character, perks and skills, crafting, friends, quest log, information), from the
 * player's own state. The clan tab is ClanJobs. Items 200..249 are defined here.
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.CraftedItem;
import com.fenrivo.mmo.common.SkillLevel;
import com.fenrivo.mmo.common.WorkType;
import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

class PanelJobs implements Jobs {
    static final int KNIFE = 200, CAP = 201, AXE = 202, APPLE = 203, STICK = 204, STONE = 205, CLOTH = 206, SPEAR = 207,
            BANDAGE = 208, HAMMER = 209;
    static final int CAPACITY = 40;
    /** Skills shown on the perks tab's "other" page: the WorkType ids from MINING on. */
    static final List<WorkType> SKILLS = Arrays.asList(WorkType.MINING, WorkType.FELLING, WorkType.FISHING,
            WorkType.BUILDING, WorkType.CRAFTING, WorkType.SIEGE);
    /** Perks of assets/skills.list: id -> {category index, level, parent or -1, 1 if it may show in the toolbox}. */
    static final HashMap<Integer, int[]> PERKS = new HashMap<>();
    /** An item id of the client's entity range: the wolf's definition id in the first six digits. */
    static final int WOLF_ITEM = (100000 + World.WOLF) * 10000;

    static {
        PERKS.put(1, new int[]{0, 1, -1, 0});
        PERKS.put(2, new int[]{0, 11, 1, 1});
        PERKS.put(3, new int[]{0, 13, -1, 0});
        PERKS.put(11, new int[]{1, 1, -1, 0});
        PERKS.put(12, new int[]{1, 11, 11, 1});
        PERKS.put(21, new int[]{2, 1, -1, 0});
        PERKS.put(22, new int[]{2, 11, 21, 1});
    }

    private final StandInGame game;
    private final Random random = new Random();
    /** Per item: equipment slot (-1 none), least level, what it restores when used, what scavenging gives. */
    private final HashMap<Integer, Integer> slots = new HashMap<>();
    private final HashMap<Integer, Integer> levels = new HashMap<>();
    private final HashMap<Integer, Integer> heals = new HashMap<>();
    private final HashMap<Integer, List<Integer>> parts = new HashMap<>();
    /** Recipes per crafting category (settings.json CRAFTING_CATEGORIES). */
    private final ArrayList<ArrayList<CraftedItem>> recipes = new ArrayList<>();
    /** login -> the crafting category last opened. */
    private final HashMap<String, Integer> craftCategory = new HashMap<>();
    /** Logins already given their first kit. */
    private final HashSet<String> equippedOnce = new HashSet<>();

    PanelJobs(StandInGame game) {
        this.game = game;
        item(KNIFE, "Knife", "PLAYER_SLOT:0 SUBTYPE:knife LEVEL:1", "A short knife", 0, 1, 0, STICK, STONE);
        item(CAP, "Leather cap", "PLAYER_SLOT:1 LEVEL:5", "Armor +2", 1, 5, 0, CLOTH, CLOTH);
        item(AXE, "Great axe", "PLAYER_SLOT:0 SUBTYPE:axe LEVEL:20", "Too heavy below level 20", 0, 20, 0, STICK, STONE, STONE);
        item(APPLE, "Apple", "CAN_USE:1", "Restores 20 life", -1, 0, 20);
        item(STICK, "Stick", null, "A dry stick", -1, 0, 0);
        item(STONE, "Stone", null, "A sharp stone, also a tool", -1, 0, 0);
        item(CLOTH, "Cloth", null, "A piece of cloth", -1, 0, 0);
        item(SPEAR, "Spear", "PLAYER_SLOT:0 SUBTYPE:spear LEVEL:8", "A long spear", 0, 8, 0, STICK, STICK, KNIFE);
        item(BANDAGE, "Bandage", "CAN_USE:1", "Restores 40 life", -1, 0, 40, CLOTH);
        item(HAMMER, "Hammer", null, "A tool for building", -1, 0, 0, STICK, STONE);
        recipes.add(new ArrayList<>(Arrays.asList(recipe(KNIFE, 1000, STICK, 2, STONE, -1), recipe(SPEAR, 600, STICK, 3, KNIFE, 1))));
        recipes.add(new ArrayList<>(Collections.singletonList(recipe(BANDAGE, 1000, CLOTH, 2))));
        recipes.add(new ArrayList<>(Collections.singletonList(recipe(HAMMER, 700, STICK, 1, STONE, 2))));
        recipes.add(new ArrayList<>());
    }

    private void item(int id, String name, String params, String description, int slot, int level, int heal, Integer... scavenged) {
        game.defineItem(id + "\t" + (id - 200) + "\t0\t" + name + (params != null ? "\t" + params : "") + "\t" + description);
        slots.put(id, slot);
        levels.put(id, level);
        heals.put(id, heal);
        parts.put(id, Arrays.asList(scavenged));
    }

    /** A recipe from pairs of ingredient id and count; a negative count is a tool, not consumed. */
    private static CraftedItem recipe(int id, int chance, int... ingredients) {
        HashMap<Integer, Integer> elements = new HashMap<>();
        for (int i = 0; i < ingredients.length; i += 2) {
            elements.put(ingredients[i], ingredients[i + 1]);
        }
        return new CraftedItem(id, chance, elements);
    }

    @Override
    public void loggedIn(Session session) {
        Player player = session.player;
        if (equippedOnce.add(player.login)) {
            Collections.addAll(player.backpack, KNIFE, CAP, AXE, APPLE, APPLE, BANDAGE, CLOTH, CLOTH, CLOTH,
                    STONE, STONE, STONE, STONE, SPEAR);
            for (int i = 0; i < 8; i++) {
                player.backpack.add(STICK);
            }
            for (WorkType skill : SKILLS) {
                player.skills.put(skill.getId(), new SkillLevel(0, 0));
            }
        }
        sendCapacity(session);
        session.sendTCP(new MMONetwork.PacketPlayerItems(new ArrayList<>(player.equipped)));
        session.sendTCP(new MMONetwork.PacketAvailableSkills(availableSkills(player)));
        for (Player other : game.players.values()) {
            if (other.friends.contains(player.login) && other.online()) {
                sendFriends(other.session);
            }
        }
    }

    @Override
    public boolean received(Session session, Object packet) {
        Player player = session.player;
        if (packet instanceof MMONetwork.PacketRequestInfo) {
            return requested(session, ((MMONetwork.PacketRequestInfo) packet).requestType);
        } else if (packet instanceof MMONetwork.PacketItemAction) {
            return itemAction(session, (MMONetwork.PacketItemAction) packet);
        } else if (packet instanceof MMONetwork.PacketScavengeItem) {
            int itemId = ((MMONetwork.PacketScavengeItem) packet).itemId;
            List<Integer> gives = parts.getOrDefault(itemId, Collections.emptyList());
            if (!player.backpack.contains(itemId) || gives.isEmpty()) {
                session.sendTCP(new MMONetwork.PacketNotification("Nothing comes of scavenging %ITEM_" + itemId));
                return true;
            }
            player.backpack.remove((Integer) itemId);
            player.backpack.addAll(gives);
            sendBackpack(session);
            StringBuilder text = new StringBuilder("Scavenged %ITEM_" + itemId + " into");
            for (int part : gives) {
                text.append(" %ITEM_").append(part);
            }
            session.sendTCP(new MMONetwork.PacketNotification(text.toString()));
        } else if (packet instanceof MMONetwork.PacketAddLevelPoints) {
            MMONetwork.PacketAddLevelPoints add = (MMONetwork.PacketAddLevelPoints) packet;
            if (add.points > 0 && add.points <= player.levelPoints && add.type >= 0 && add.type < player.attributes.size()) {
                player.attributes.set(add.type, player.attributes.get(add.type) + add.points);
                player.levelPoints -= add.points;
            }
            session.sendTCP(new MMONetwork.PacketPlayerAttributes(new ArrayList<>(player.attributes)));
            session.sendTCP(new MMONetwork.PacketPlayerParameters(parameters(player)));
            session.sendTCP(stats(player));
        } else if (packet instanceof MMONetwork.PacketPerks) {
            session.sendTCP(new MMONetwork.PacketPlayerAttributes(new ArrayList<>(player.attributes)));
            sendPerks(session);
        } else if (packet instanceof MMONetwork.PacketLearnPerk) {
            int id = ((MMONetwork.PacketLearnPerk) packet).perkId;
            int[] perk = PERKS.get(id);
            if (perk != null && !player.perks.contains(id) && player.perkPoints > 0
                    && (perk[2] == -1 || player.perks.contains(perk[2])) && perk[1] <= player.attributes.get(perk[0])) {
                player.perks.add(id);
                player.perkPoints--;
            }
            sendPerks(session);
        } else if (packet instanceof MMONetwork.PacketEnablePerk) {
            Integer id = ((MMONetwork.PacketEnablePerk) packet).perkId;
            if (!player.enabledPerks.remove(id) && player.perks.contains(id)) {
                player.enabledPerks.add(id);
            }
            session.sendTCP(new MMONetwork.PacketAvailableSkills(availableSkills(player)));
        } else if (packet instanceof MMONetwork.PacketGetSkills) {
            sendSkills(session);
        } else if (packet instanceof MMONetwork.PacketOpenCraftV2) {
            int category = -((MMONetwork.PacketOpenCraftV2) packet).uniqueId;
            if (category < 0 || category >= recipes.size()) {
                return true;
            }
            craftCategory.put(player.login, category);
            sendCraftList(session);
        } else if (packet instanceof MMONetwork.PacketCraftItemV2) {
            craft(session, (MMONetwork.PacketCraftItemV2) packet);
        } else if (packet instanceof MMONetwork.PacketChatMsg && ((MMONetwork.PacketChatMsg) packet).msg.startsWith("/delfriend ")) {
            player.friends.remove(((MMONetwork.PacketChatMsg) packet).msg.substring("/delfriend ".length()).trim().replace('+', ' '));
            sendFriends(session);
        } else {
            return false;
        }
        return true;
    }

    private boolean requested(Session session, int type) {
        Player player = session.player;
        if (type == RequestType.GET_BACKPACK_AND_CHARACTER.ordinal()) {
            // The FT and MMORTS backpack tab shows both.
            requested(session, RequestType.GET_BACKPACK.ordinal());
            requested(session, RequestType.GET_CHARACTER.ordinal());
        } else if (type == RequestType.GET_BACKPACK.ordinal()) {
            sendBackpack(session);
        } else if (type == RequestType.GET_CHARACTER.ordinal()) {
            session.sendTCP(new MMONetwork.PacketPlayerItems(new ArrayList<>(player.equipped)));
            session.sendTCP(new MMONetwork.PacketPlayerAttributes(new ArrayList<>(player.attributes)));
            session.sendTCP(new MMONetwork.PacketPlayerParameters(parameters(player)));
            session.sendTCP(stats(player));
        } else if (type == RequestType.GET_FRIENDS.ordinal()) {
            sendFriends(session);
        } else if (type == RequestType.GET_QUEST_LOG.ordinal()) {
            for (int quest : player.quests) {
                session.sendTCP(new MMONetwork.PacketQuestLog(questLog(player, quest)));
            }
        } else if (type == RequestType.GET_INFORMATION.ordinal()) {
            int online = game.sessions().size();
            int friendsOnline = 0;
            for (String friend : player.friends) {
                friendsOnline += game.session(friend) != null ? 1 : 0;
            }
            session.sendTCP(new MMONetwork.PacketInformations("Name: " + player.login + "\nLevel: " + player.level
                    + " (xp " + player.xp + " / " + xpLevel(player) + ")\nGold: " + player.gold + "\nQuests: " + player.quests.size()
                    + "\nPlayers online: " + online + "\nFriends online: " + friendsOnline + " of " + player.friends.size()));
        } else {
            return false;
        }
        return true;
    }

    /** The quest's page, as the talk that gave it asks; the wolf's item opens its description (DealingJobs answers). */
    private static String questLog(Player player, int quest) {
        if (quest != DealingJobs.HERB_QUEST) {
            return "Quest " + quest;
        }
        int herbs = Math.min(1, Collections.frequency(player.backpack, DealingJobs.HERB));
        return "The keeper's pets: the trader asks you to take the healing herb to the keeper of the pet stable. "
                + "Beware of the wolf on the way.\nHealing herb in your backpack: " + herbs + " / 1"
                + (herbs == 0 ? " - get another from the trader." : "") + "\nimg:item_" + DealingJobs.HERB + " img:item_" + WOLF_ITEM + " ";
    }

    private boolean itemAction(Session session, MMONetwork.PacketItemAction action) {
        Player player = session.player;
        ArrayList<Integer> backpack = player.backpack;
        boolean inBackpack = action.itemIdx >= 0 && action.itemIdx < backpack.size() && backpack.get(action.itemIdx) == action.itemId;
        if (action.actionId == ItemAction.WEAR.ordinal() || action.actionId == ItemAction.WEAR2.ordinal()) {
            Integer slot = slots.get(action.itemId);
            if (slot == null || slot < 0) {
                return false;
            }
            if (action.actionId == ItemAction.WEAR2.ordinal()) {
                slot = 4;
            }
            boolean weapon = slot == 0 || slot == 4;
            if (action.itemIdx == -1) {
                // Taking off.
                if (player.equipped.get(slot) != action.itemId || backpack.size() >= CAPACITY) {
                    return true;
                }
                player.equipped.set(slot, -1);
                backpack.add(action.itemId);
            } else {
                if (!inBackpack || levels.get(action.itemId) > player.level) {
                    return true;
                }
                backpack.remove(action.itemIdx);
                int old = player.equipped.set(slot, action.itemId);
                if (old != -1) {
                    backpack.add(old);
                }
            }
            sendBackpack(session);
            session.sendTCP(new MMONetwork.PacketPlayerItems(new ArrayList<>(player.equipped)));
            if (weapon) {
                int weaponId = player.equipped.get(slot);
                session.sendTCP(slot == 4 ? new MMONetwork.PacketSecondWeapon(weaponId) : new MMONetwork.PacketCurrentWeapon(weaponId));
            }
            session.sendTCP(new MMONetwork.PacketPlayerParameters(parameters(player)));
        } else if (action.actionId == ItemAction.USE.ordinal() && inBackpack && heals.getOrDefault(action.itemId, 0) > 0) {
            backpack.remove(action.itemIdx);
            player.life = Math.min(100, player.life + heals.get(action.itemId));
            session.sendTCP(new MMONetwork.PacketUpdatePlayerLife(player.life));
            session.sendTCP(new MMONetwork.PacketNotification("Used %ITEM_" + action.itemId + " life " + player.life + "%"));
            sendBackpack(session);
        } else if (action.actionId == ItemAction.TAKE.ordinal() && action.count == -1 && inBackpack) {
            backpack.remove(action.itemIdx);
            player.ground.add(action.itemId);
            sendBackpack(session);
        } else if (action.actionId == ItemAction.TAKE.ordinal() && action.count == 1 && player.ground.contains(action.itemId)
                && slots.containsKey(action.itemId)) {
            if (backpack.size() < CAPACITY) {
                player.ground.remove((Integer) action.itemId);
                backpack.add(action.itemId);
            }
            sendBackpack(session);
        } else {
            return false;
        }
        return true;
    }

    private void craft(Session session, MMONetwork.PacketCraftItemV2 packet) {
        Player player = session.player;
        ArrayList<CraftedItem> list = recipes.get(craftCategory.getOrDefault(player.login, 0));
        if (packet.variant < 0 || packet.variant >= list.size() || list.get(packet.variant).id != packet.itemId) {
            return;
        }
        CraftedItem recipe = list.get(packet.variant);
        if (!canCraft(player.backpack, recipe)) {
            session.sendTCP(new MMONetwork.PacketNotification("Missing ingredients for %ITEM_" + recipe.id));
            return;
        }
        for (int id : recipe.elements.keySet()) {
            // A tool's count is negative: it stays.
            for (int i = 0; i < recipe.elements.get(id); i++) {
                player.backpack.remove((Integer) id);
            }
        }
        boolean made = random.nextInt(1000) < recipe.chance;
        if (made) {
            player.backpack.add(recipe.id);
            addXp(session, 20);
            player.skills.get(WorkType.CRAFTING.getId()).addXpPoints(500, WorkType.CRAFTING);
        }
        sendCraftList(session);
        sendBackpack(session);
        session.sendTCP(new MMONetwork.PacketNotification((made ? "Crafted " : "The ingredients are spent but no ") + "%ITEM_" + recipe.id
                + (made ? "" : " came of them")));
    }

    /** Whether the backpack holds every ingredient of the recipe; a tool (negative count) is needed once. */
    static boolean canCraft(List<Integer> backpack, CraftedItem recipe) {
        return has(backpack, recipe.elements);
    }

    /** Whether the backpack holds the counts of each item (a negative count as its size). */
    static boolean has(List<Integer> backpack, Map<Integer, Integer> counts) {
        for (int id : counts.keySet()) {
            if (Collections.frequency(backpack, id) < Math.abs(counts.get(id))) {
                return false;
            }
        }
        return true;
    }

    /** Character xp; each level gives a level point and a perk point, and the client learns the new level. */
    void addXp(Session session, int xp) {
        Player player = session.player;
        player.xp += xp;
        while (player.xp >= xpLevel(player)) {
            player.xp -= xpLevel(player);
            player.level++;
            player.levelPoints++;
            player.perkPoints++;
            session.sendTCP(game.clientSettings(player));
        }
    }

    static int xpLevel(Player player) {
        return 10 * player.level;
    }

    static void sendBackpack(Session session) {
        session.sendTCP(new MMONetwork.PacketRefreshBackpackItemsV2(new ArrayList<>(session.player.backpack), session.player.gold));
        sendCapacity(session);
    }

    private static void sendCapacity(Session session) {
        session.sendTCP(new MMONetwork.PacketBackpackCapacity(CAPACITY, CAPACITY - session.player.backpack.size()));
    }

    private void sendCraftList(Session session) {
        ArrayList<CraftedItem> list = new ArrayList<>();
        for (CraftedItem recipe : recipes.get(craftCategory.getOrDefault(session.player.login, 0))) {
            list.add(new CraftedItem(recipe));
        }
        session.sendTCP(new MMONetwork.PacketCraftList(list, new ArrayList<>(session.player.backpack)));
    }

    private void sendPerks(Session session) {
        Player player = session.player;
        session.sendTCP(new MMONetwork.PacketPerks(new ArrayList<>(player.perks), player.perkPoints, new ArrayList<>(player.enabledPerks)));
    }

    private void sendSkills(Session session) {
        HashMap<Integer, SkillLevel> skills = new HashMap<>();
        HashMap<Integer, Integer> next = new HashMap<>();
        for (WorkType type : SKILLS) {
            SkillLevel skill = session.player.skills.get(type.getId());
            skills.put(type.getId(), new SkillLevel(skill.getLevel(), skill.getXp()));
            next.put(type.getId(), skill.getXpNextLevel(type));
        }
        session.sendTCP(new MMONetwork.PacketSkillsLevels(skills, next));
    }

    /** The toolbox's skills: the enabled perks that may show there. */
    /** Every hero's skills, then the enabled perks that are skills. */
    static ArrayList<Integer> availableSkills(Player player) {
        ArrayList<Integer> skills = new ArrayList<>(Arrays.asList(WorldJobs.GUARD, WorldJobs.REST));
        for (int id : player.enabledPerks) {
            if (PERKS.get(id)[3] == 1) {
                skills.add(id);
            }
        }
        return skills;
    }

    /** settings.json ATTRIBUTES_NAMES: max_hp, damage, armor, from the attributes and what is worn. */
    private ArrayList<Integer> parameters(Player player) {
        int damage = 2 * player.attributes.get(0) + (player.perks.contains(1) ? 2 : 0);
        for (int slot : new int[]{0, 4}) {
            int weapon = player.equipped.get(slot);
            damage += weapon == -1 ? 0 : 2 + levels.getOrDefault(weapon, 0) / 2;
        }
        int armor = player.attributes.get(2) + (player.equipped.get(1) == CAP ? 2 : 0);
        return new ArrayList<>(Arrays.asList(maxLife(player), damage, armor));
    }

    private static int maxLife(Player player) {
        return 50 + 5 * player.attributes.get(1) + (player.perks.contains(11) ? 10 : 0);
    }

    /** level, life, max life, xp, xp of the level (above 0), level points. */
    private static MMONetwork.PacketPlayerStats stats(Player player) {
        return new MMONetwork.PacketPlayerStats(new ArrayList<>(Arrays.asList(player.level, player.life * maxLife(player) / 100,
                maxLife(player), player.xp, xpLevel(player), player.levelPoints)));
    }

    void sendFriends(Session session) {
        Player player = session.player;
        MMONetwork.PacketPlayersList list = new MMONetwork.PacketPlayersList(new ArrayList<>(player.friends));
        for (String friend : player.friends) {
            list.status.add(game.session(friend) != null ? "1" : "0");
            // The client shows the online status (a yellow name) only beside the friend's hero.
            list.skins.add(game.players.get(friend).definitionId);
        }
        session.sendTCP(list);
    }

    @Override
    public void menu(Session session, Entity entity, ArrayList<Integer> menu) {
        if (entity.kind == Entity.Kind.PLAYER && entity.player != session.player && !session.player.friends.contains(entity.player.login)) {
            menu.add(Entity.ADD_FRIEND);
        }
    }

    @Override
    public boolean command(Session session, Entity entity, int action) {
        if (action != Entity.ADD_FRIEND || entity.kind != Entity.Kind.PLAYER || entity.player == session.player) {
            return false;
        }
        if (!session.player.friends.contains(entity.player.login)) {
            session.player.friends.add(entity.player.login);
        }
        session.sendTCP(new MMONetwork.PacketNotification(entity.player.login + " is now your friend"));
        sendFriends(session);
        return true;
    }
}
