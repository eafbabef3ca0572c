/*
 * Part of the stand-in game server (see StandInGame): clans as the OMEGA back GUI's clan tab uses
 * them (create, members and ranks, gold, announcement, clan chat, allies, member stats) and the clan
 * buildings on the map (placement, upgrade, storage), drawn from the blank `clan` atlas. A player
 * without a clan joins one with the chat line "/join <short name>".
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.network.ItemAction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.RequestType;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Keeps every clan in memory in a map keyed by short name, and every clan building in a second map
 * keyed by the entity's unique id, so received() can find a player's clan with clanOf (a linear
 * scan of all members) and a building from a packet's unique id. received() dispatches each packet
 * by type and returns false for any packet or request type it does not handle, leaving it to other
 * Jobs; chat lines go through chat(), which claims /join and, for clan members only, /anno, /cmsg
 * and /ally. Clan gold comes in through donations and goes out through build() and upgrades, and
 * each change is sent to the members who are online with sendToMembers. Opening a building's
 * storage through command() records it in openStorage, and store() moves no items until that has
 * happened. When the last member leaves, leave() removes the clan, drops it from other clans'
 * allies and removes its buildings from the game.
 */
class ClanJobs implements Jobs {
    static final int WORKSHOP = 60, STOREHOUSE = 61;
    /** settings.json CLAN_RANKS by index: leader, officer, member. */
    static final int LEADER = 0, OFFICER = 1, MEMBER = 2;
    static final V2d BUILDING_TILES = new V2d(2, 2);

    static class Clan {
        final String shortName;
        final String fullName;
        /** login -> rank index, in joining order. */
        final LinkedHashMap<String, Integer> members = new LinkedHashMap<>();
        /** login -> gold given, and the buildings built or upgraded. */
        final HashMap<String, Long> donated = new HashMap<>();
        final HashMap<String, Integer> workload = new HashMap<>();
        final HashMap<String, Long> joined = new HashMap<>();
        long gold;
        String announcement = "";
        final ArrayList<String> allies = new ArrayList<>();
        /** Entity definition id -> the building on the map. */
        final HashMap<Integer, Building> buildings = new HashMap<>();

        Clan(String shortName, String fullName) {
            this.shortName = shortName;
            this.fullName = fullName;
        }
    }

    static class Building {
        final Entity entity;
        final Clan clan;
        int level = 1;
        final ArrayList<Integer> storage = new ArrayList<>();

        Building(Entity entity, Clan clan) {
            this.entity = entity;
            this.clan = clan;
        }

        int maxStorage() {
            return 10 * level;
        }
    }

    private final StandInGame game;
    private final PanelJobs panels;
    /** Clans by short name. */
    private final LinkedHashMap<String, Clan> clans = new LinkedHashMap<>();
    /** Buildings by the entity's unique id. */
    private final HashMap<Integer, Building> buildings = new HashMap<>();
    /** login -> the building whose storage the player has open. */
    private final HashMap<String, Building> openStorage = new HashMap<>();

    ClanJobs(StandInGame game, PanelJobs panels) {
        this.game = game;
        this.panels = panels;
        game.define(WORKSHOP + " ClanBuilding workshop texture:workshop atlas:clan size:64.64 param:nolife");
        game.define(STOREHOUSE + " ClanBuilding storehouse texture:storehouse atlas:clan size:64.64 param:nolife");
    }

    /** Whether a member of the given rank may give the target member the new rank (-1: remove), as FriendMemberPopup allows. */
    static boolean mayChangeRank(int myRank, int targetRank, int newRank, boolean itIsMe) {
        if (newRank == -1) {
            return itIsMe || myRank < targetRank;
        }
        return !itIsMe && myRank < targetRank && myRank < newRank && newRank <= MEMBER;
    }

    Clan clanOf(String login) {
        for (Clan clan : clans.values()) {
            if (clan.members.containsKey(login)) {
                return clan;
            }
        }
        return null;
    }

    @Override
    public boolean received(Session session, Object packet) {
        Player player = session.player;
        Clan clan = clanOf(player.login);
        if (packet instanceof MMONetwork.PacketRequestInfo) {
            int type = ((MMONetwork.PacketRequestInfo) packet).requestType;
            if (type == RequestType.GET_CLAN_INFO.ordinal()) {
                if (clan != null) {
                    sendClan(session, clan);
                }
            } else if (type == RequestType.GET_CLAN_ANNOUNCEMENT.ordinal()) {
                session.sendTCP(new MMONetwork.PacketInformations(clan != null ? clan.announcement : ""));
            } else if (type == RequestType.GET_CLAN_ALLIES.ordinal()) {
                session.sendTCP(new MMONetwork.PacketClanAllies(clan != null ? new ArrayList<>(clan.allies) : new ArrayList<>()));
            } else {
                return false;
            }
        } else if (packet instanceof MMONetwork.PacketClanCreate) {
            MMONetwork.PacketClanCreate create = (MMONetwork.PacketClanCreate) packet;
            String shortName = create.shortName == null ? "" : create.shortName.trim();
            if (clan != null || shortName.isEmpty() || shortName.length() > 4 || clans.containsKey(shortName) || player.level < 10) {
                session.sendTCP(new MMONetwork.PacketNotification("The clan " + shortName + " cannot be founded"));
                return true;
            }
            clan = new Clan(shortName, create.fullName == null ? "" : create.fullName.trim());
            clans.put(shortName, clan);
            join(clan, player.login, LEADER);
            sendClan(session, clan);
        } else if (packet instanceof MMONetwork.PacketClanGoldAddV2) {
            long gold = ((MMONetwork.PacketClanGoldAddV2) packet).gold;
            if (clan == null || gold <= 0 || gold > player.gold) {
                session.sendTCP(new MMONetwork.PacketNotification("Not enough gold"));
                return true;
            }
            player.gold -= gold;
            clan.gold += gold;
            clan.donated.merge(player.login, gold, Long::sum);
            sendToMembers(clan, new MMONetwork.PacketClanGold(clan.shortName, clan.gold));
            panels.sendBackpack(session);
        } else if (packet instanceof MMONetwork.PacketClanMemberRankChange) {
            MMONetwork.PacketClanMemberRankChange change = (MMONetwork.PacketClanMemberRankChange) packet;
            Integer target = clan == null ? null : clan.members.get(change.member);
            if (target == null || !mayChangeRank(clan.members.get(player.login), target, change.rank, change.member.equals(player.login))) {
                return true;
            }
            if (change.rank == -1) {
                leave(clan, change.member);
            } else {
                clan.members.put(change.member, change.rank);
                sendToMembers(clan, members(clan));
            }
        } else if (packet instanceof MMONetwork.PacketGetPlayerStats) {
            String name = ((MMONetwork.PacketGetPlayerStats) packet).id;
            Player other = game.players.get(name);
            Clan theirs = clanOf(name);
            long days = theirs == null ? 0 : (System.currentTimeMillis() - theirs.joined.get(name)) / 86_400_000L;
            session.sendTCP(new MMONetwork.PacketPlayerStats(new ArrayList<>(Arrays.asList(other != null ? other.level : 0, 0, (int) days,
                    theirs == null ? 0 : (int) (theirs.donated.getOrDefault(name, 0L) / 1000),
                    theirs == null ? 0 : theirs.workload.getOrDefault(name, 0)))));
        } else if (packet instanceof MMONetwork.PacketChatMsg) {
            return chat(session, clan, ((MMONetwork.PacketChatMsg) packet).msg);
        } else if (packet instanceof MMONetwork.PacketNewClanBuildingInfo) {
            int id = ((MMONetwork.PacketNewClanBuildingInfo) packet).id;
            if (clan != null && (id == WORKSHOP || id == STOREHOUSE)) {
                Building building = clan.buildings.get(id);
                session.sendTCP(building != null ? info(building) : new MMONetwork.PacketBuildingInfoV5(name(id), description(id),
                        new ArrayList<>(Arrays.asList(id, 0, 0, 100, 0, price(id, 0), 0)), materials(id)));
            }
        } else if (packet instanceof MMONetwork.PacketCheckValidBuildPosition) {
            V2d position = ((MMONetwork.PacketCheckValidBuildPosition) packet).position;
            session.sendTCP(new MMONetwork.PacketValidBuildPositionV2(free(player.map, position), new V2d(position), new V2d(BUILDING_TILES)));
        } else if (packet instanceof MMONetwork.PacketClanBuild) {
            build(session, clan, (MMONetwork.PacketClanBuild) packet);
        } else if (packet instanceof MMONetwork.PacketClanBuildingUpgradeV2) {
            Building building = buildings.get(((MMONetwork.PacketClanBuildingUpgradeV2) packet).uniqueId);
            if (building == null || building.clan != clan) {
                return true;
            }
            int price = price(building.entity.definitionId, building.level);
            if (building.level >= 3 || clan.gold < price) {
                session.sendTCP(new MMONetwork.PacketNotification("The clan needs " + price + " gold for the upgrade"));
                return true;
            }
            clan.gold -= price;
            building.level++;
            clan.workload.merge(player.login, 1, Integer::sum);
            sendToMembers(clan, new MMONetwork.PacketClanGold(clan.shortName, clan.gold));
            session.sendTCP(info(building));
        } else if (packet instanceof MMONetwork.PacketItemAction && ((MMONetwork.PacketItemAction) packet).actionId == ItemAction.STORE.ordinal()) {
            store(session, (MMONetwork.PacketItemAction) packet);
        } else {
            return false;
        }
        return true;
    }

    private boolean chat(Session session, Clan clan, String line) {
        Player player = session.player;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        if (words[0].equals("/join")) {
            Clan wanted = clans.get(rest);
            if (clan == null && wanted != null) {
                join(wanted, player.login, MEMBER);
                sendClan(session, wanted);
                sendToMembers(wanted, members(wanted));
            } else {
                session.sendTCP(new MMONetwork.PacketNotification("You cannot join " + rest));
            }
            return true;
        }
        if (clan == null || !Arrays.asList("/anno", "/cmsg", "/ally").contains(words[0])) {
            return false;
        }
        int rank = clan.members.get(player.login);
        if (words[0].equals("/anno") && rank <= OFFICER) {
            clan.announcement = rest;
            session.sendTCP(new MMONetwork.PacketInformations(clan.announcement));
        } else if (words[0].equals("/cmsg")) {
            sendToMembers(clan, new MMONetwork.PacketChatMsg(player.login, "[" + clan.shortName + "] " + rest));
        } else if (words[0].equals("/ally") && rank == LEADER) {
            Clan other = clans.get(rest);
            if (other != null && other != clan) {
                // An alliance binds both clans; the same line ends it.
                if (!clan.allies.remove(other.shortName)) {
                    clan.allies.add(other.shortName);
                    other.allies.add(clan.shortName);
                } else {
                    other.allies.remove(clan.shortName);
                }
            }
            session.sendTCP(new MMONetwork.PacketClanAllies(new ArrayList<>(clan.allies)));
        }
        return true;
    }

    private void join(Clan clan, String login, int rank) {
        clan.members.put(login, rank);
        clan.joined.put(login, System.currentTimeMillis());
    }

    private void leave(Clan clan, String login) {
        clan.members.remove(login);
        Session gone = game.session(login);
        if (gone != null) {
            gone.sendTCP(new MMONetwork.PacketNotification("You left the clan " + clan.shortName));
        }
        if (clan.members.isEmpty()) {
            clans.remove(clan.shortName);
            for (Clan other : clans.values()) {
                other.allies.remove(clan.shortName);
            }
            for (Building building : clan.buildings.values()) {
                buildings.remove(building.entity.uniqueId);
                game.removeEntity(building.entity);
            }
        } else {
            sendToMembers(clan, members(clan));
        }
    }

    private void build(Session session, Clan clan, MMONetwork.PacketClanBuild packet) {
        Player player = session.player;
        int id = packet.buildingId;
        if (clan == null || (id != WORKSHOP && id != STOREHOUSE) || clan.buildings.containsKey(id) || !free(player.map, packet.position)) {
            return;
        }
        if (clan.gold < price(id, 0) || !PanelJobs.has(player.backpack, materials(id))) {
            session.sendTCP(new MMONetwork.PacketNotification("The clan needs " + price(id, 0) + " gold and you the materials"));
            return;
        }
        clan.gold -= price(id, 0);
        HashMap<Integer, Integer> materials = materials(id);
        for (int item : materials.keySet()) {
            for (int i = 0; i < materials.get(item); i++) {
                player.backpack.remove((Integer) item);
            }
        }
        Entity entity = game.addEntity(Entity.Kind.CLAN_BUILDING, id, player.map, new V2d(packet.position), 7, 0, null, 1);
        Building building = new Building(entity, clan);
        buildings.put(entity.uniqueId, building);
        clan.buildings.put(id, building);
        clan.workload.merge(player.login, 1, Integer::sum);
        panels.sendBackpack(session);
        sendToMembers(clan, new MMONetwork.PacketClanGold(clan.shortName, clan.gold));
        panels.addXp(session, 30);
    }

    private void store(Session session, MMONetwork.PacketItemAction action) {
        Player player = session.player;
        Building building = openStorage.get(player.login);
        if (building == null || !buildings.containsKey(building.entity.uniqueId)) {
            return;
        }
        ArrayList<Integer> from = action.count > 0 ? player.backpack : building.storage;
        ArrayList<Integer> to = action.count > 0 ? building.storage : player.backpack;
        int room = action.count > 0 ? building.maxStorage() : PanelJobs.CAPACITY;
        for (int i = 0; i < Math.abs(action.count) && to.size() < room; i++) {
            // The first one from the index the client names, the rest by id, as BuildingStorage moves them.
            if (i == 0 && action.itemIdx >= 0 && action.itemIdx < from.size() && from.get(action.itemIdx) == action.itemId) {
                from.remove(action.itemIdx);
            } else if (!from.remove((Integer) action.itemId)) {
                break;
            }
            to.add(action.itemId);
        }
        session.sendTCP(new MMONetwork.PacketClanBuildingItems(new ArrayList<>(building.storage), new ArrayList<>(player.backpack),
                building.maxStorage()));
    }

    @Override
    public void menu(Session session, Entity entity, ArrayList<Integer> menu) {
        Building building = buildings.get(entity.uniqueId);
        if (building != null && building.clan == clanOf(session.player.login)) {
            menu.add(Entity.INFO);
            menu.add(Entity.STORAGE);
        }
    }

    @Override
    public boolean command(Session session, Entity entity, int action) {
        Building building = buildings.get(entity.uniqueId);
        if (building == null || building.clan != clanOf(session.player.login)) {
            return false;
        }
        if (action == Entity.INFO) {
            session.sendTCP(info(building));
        } else if (action == Entity.STORAGE) {
            openStorage.put(session.player.login, building);
            session.sendTCP(new MMONetwork.PacketClanBuildingItems(new ArrayList<>(building.storage),
                    new ArrayList<>(session.player.backpack), building.maxStorage()));
        } else {
            return false;
        }
        return true;
    }

    /** Whether the building's tiles from the position lie on the map and hold no entity. */
    boolean free(String map, V2d position) {
        V2d tiles = game.mapTiles(map);
        if (position == null || position.getX() < 0 || position.getY() < 0 || position.getX() + BUILDING_TILES.getX() > tiles.getX()
                || position.getY() + BUILDING_TILES.getY() > tiles.getY()) {
            return false;
        }
        for (Entity entity : game.entities.values()) {
            if (entity.map.equals(map) && entity.position.getX() >= position.getX() && entity.position.getX() < position.getX() + BUILDING_TILES.getX()
                    && entity.position.getY() >= position.getY() && entity.position.getY() < position.getY() + BUILDING_TILES.getY()) {
                return false;
            }
        }
        return true;
    }

    private MMONetwork.PacketBuildingInfoV5 info(Building building) {
        int id = building.entity.definitionId;
        return new MMONetwork.PacketBuildingInfoV5(name(id), description(id) + " Storage: " + building.storage.size() + " / "
                + building.maxStorage() + ".", new ArrayList<>(Arrays.asList(id, building.entity.uniqueId, 100, 100, building.level,
                price(id, building.level), building.level < 3 ? 1 : 0)), new HashMap<>());
    }

    private static String name(int id) {
        return id == WORKSHOP ? "Workshop" : "Storehouse";
    }

    private static String description(int id) {
        return id == WORKSHOP ? "Where the clan's members work together." : "Keeps the clan's goods.";
    }

    /** Clan gold to build (level 0) or to upgrade from the level. */
    private static int price(int id, int level) {
        return (id == WORKSHOP ? 50 : 30) * (level + 1);
    }

    private static HashMap<Integer, Integer> materials(int id) {
        HashMap<Integer, Integer> materials = new HashMap<>();
        materials.put(PanelJobs.STICK, id == WORKSHOP ? 3 : 2);
        materials.put(PanelJobs.STONE, id == WORKSHOP ? 1 : 2);
        return materials;
    }

    private static MMONetwork.PacketClanMembers members(Clan clan) {
        return new MMONetwork.PacketClanMembers(clan.shortName, new ArrayList<>(clan.members.keySet()), new ArrayList<>(clan.members.values()));
    }

    private void sendClan(Session session, Clan clan) {
        session.sendTCP(new MMONetwork.PacketClanFullName(clan.shortName, clan.fullName));
        session.sendTCP(members(clan));
        session.sendTCP(new MMONetwork.PacketClanGold(clan.shortName, clan.gold));
        session.sendTCP(new MMONetwork.PacketAvailableBuildings(new ArrayList<>(Arrays.asList(WORKSHOP, STOREHOUSE))));
    }

    private void sendToMembers(Clan clan, Object packet) {
        for (String login : clan.members.keySet()) {
            Session session = game.session(login);
            if (session != null) {
                session.sendTCP(packet);
            }
        }
    }
}
