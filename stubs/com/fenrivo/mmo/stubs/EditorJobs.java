/*
 * Part of the stand-in game server (see StandInGame): the editors and the purchases list. The
 * pet-stable keeper offers the colour editors and this part applies what they send back (the hero's
 * colours, an item's colours, the coloured name); chat /e opens the built-in map editor, whose tile
 * and unit commands change this part's copy of each map and are shown to every client on it; the
 * purchase icon's `open purchases` is answered with what could be bought (nothing is paid here).
 */
package com.fenrivo.mmo.stubs;

import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

class EditorJobs implements Jobs {
    /** A plain cloak the keeper hands to a player who holds nothing to dye. */
    static final int CLOAK = 250;
    /** What the purchases window lists. */
    static final List<Integer> PURCHASABLES = Arrays.asList(251, 252, 253);
    /** Recoloured copies of items, one per player and item, take ids from FIRST_COPY to LAST_COPY. */
    static final int FIRST_COPY = 260, LAST_COPY = 299;
    /** The fills of settings.json EDITOR_FILL: name -> "terrain.subtype" of the tile scattered. */
    static final Map<String, String> FILLS = Map.of("grass", "2.0");
    static final int MAX_FILL = 200;

    final StandInGame game;
    /** Ground ids that have a `grounds/<n>` region in tiles_back; the client can draw no other. */
    final HashSet<Integer> grounds = new HashSet<>();
    /** This part's copy of each map, and the big tiles ("x.y") changed on it. */
    final HashMap<String, TiledBackground> maps = new HashMap<>();
    final HashMap<String, LinkedHashSet<V2d>> changed = new HashMap<>();
    /** Sessions that were sent PacketEditMode and have not closed the editor. */
    final HashSet<Session> editing = new HashSet<>();
    /** login -> the hero's colour matrix, and login -> the name with colour tags. */
    final HashMap<String, String> heroColors = new HashMap<>();
    final HashMap<String, String> nameColors = new HashMap<>();
    /** Recoloured copy id -> the login that owns it. */
    final HashMap<Integer, String> copies = new HashMap<>();
    final Random random = new Random();

    EditorJobs(StandInGame game) {
        this.game = game;
        game.defineItem(CLOAK + "\t10\t0\tPlain cloak\tThe pet-stable keeper dyes it in any colour.");
        game.defineItem("251\t11\t0\tGold pouch\t500 gold for the backpack.");
        game.defineItem("252\t12\t0\tPremium month\tA month of premium play.");
        game.defineItem("253\t13\t0\tFox\tA fox that follows the hero.");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream("atlases/tiles_back.bin")))) {
            // FastTextureAtlas .bin: per region its name, a frame count and 8 shorts per frame.
            while (in.available() > 0) {
                String name = in.readUTF();
                in.skipBytes(in.readShort() * 16);
                if (name.startsWith("grounds/")) {
                    grounds.add(Integer.parseInt(name.substring("grounds/".length())));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void loggedIn(Session session) {
        Player player = session.player;
        // The map as edited, then the colours of the heroes here and this hero's for the others.
        TiledBackground map = map(player.map);
        for (V2d position : changed.getOrDefault(player.map, new LinkedHashSet<>())) {
            BigTile bigTile = map.getBigTile(position.getX(), position.getY());
            session.sendTCP(new MMONetwork.PacketUpdateGround(new V2d(position), bigTile.getGroundType()));
            session.sendTCP(new MMONetwork.PacketUpdateTails(new V2d(position), new ArrayList<>(bigTile.getTiles())));
        }
        for (Session other : game.sessions()) {
            if (other.player.map.equals(player.map)) {
                for (Object packet : looks(other.player)) {
                    session.sendTCP(packet);
                }
            }
        }
        for (Object packet : looks(player)) {
            game.sendToMap(player.map, session, packet);
        }
    }

    @Override
    public void disconnected(Session session) {
        editing.remove(session);
    }

    @Override
    public void menu(Session session, Entity entity, ArrayList<Integer> menu) {
        if (entity == game.world.keeper) {
            menu.addAll(Arrays.asList(Entity.COLORS, Entity.RECOLOR_ITEM, Entity.RECOLOR_NAME));
        }
    }

    @Override
    public boolean command(Session session, Entity entity, int action) {
        if (entity != game.world.keeper) {
            return false;
        }
        Player player = session.player;
        if (action == Entity.COLORS) {
            session.sendTCP(new MMONetwork.PacketCommand("open colors"));
        } else if (action == Entity.RECOLOR_ITEM) {
            LinkedHashSet<Integer> ids = new LinkedHashSet<>();
            ArrayList<Integer> held = new ArrayList<>(player.backpack);
            held.addAll(player.equipped);
            for (int id : held) {
                // The editor draws gui `items` frame <icon>, so only items with a frame number.
                String definition = game.items.get(id);
                if (definition != null && definition.split("\t")[1].matches("\\d{1,3}") && Integer.parseInt(definition.split("\t")[1]) < 1024) {
                    ids.add(id);
                }
            }
            if (ids.isEmpty()) {
                player.backpack.add(CLOAK);
                ids.add(CLOAK);
            }
            StringBuilder cmd = new StringBuilder("open recolor_item");
            for (int id : ids) {
                cmd.append(' ').append(id);
            }
            session.sendTCP(new MMONetwork.PacketCommand(cmd.toString()));
        } else if (action == Entity.RECOLOR_NAME) {
            session.sendTCP(new MMONetwork.PacketCommand("open recolor_name " + player.login));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean received(Session session, Object packet) {
        if (packet instanceof MMONetwork.PacketEditMode) {
            // Sent without unit types when the player closes the editor.
            editing.remove(session);
            return true;
        }
        if (packet instanceof MMONetwork.PacketCommand && "open purchases".equals(((MMONetwork.PacketCommand) packet).cmd)) {
            StringBuilder cmd = new StringBuilder("open purchases");
            for (int id : PURCHASABLES) {
                cmd.append(' ').append(id);
            }
            session.sendTCP(new MMONetwork.PacketCommand(cmd.toString()));
            return true;
        }
        if (!(packet instanceof MMONetwork.PacketChatMsg) || ((MMONetwork.PacketChatMsg) packet).msg == null) {
            return false;
        }
        String msg = ((MMONetwork.PacketChatMsg) packet).msg;
        String[] words = msg.split(" ");
        try {
            switch (words[0]) {
                case "/e":
                    editing.add(session);
                    session.sendTCP(new MMONetwork.PacketEditMode(unitTypes()));
                    return true;
                case "/addt":
                case "/delt":
                case "/cleart":
                case "/rotatet":
                case "/fill":
                case "/create":
                case "/inspect":
                    if (editing.contains(session)) {
                        edit(session, words);
                    }
                    return true;
                case "/colormatrix":
                    colorHero(session.player, matrix(words[1]));
                    return true;
                case "/upgradeitem":
                    String[] parts = msg.split(" ", 4);
                    recolorItem(session.player, Integer.parseInt(parts[1]), matrix(parts[2]), parts.length > 3 ? parts[3].replace('\t', ' ') : null);
                    return true;
                case "/previewitem":
                    // Only the editor shows the preview; nothing changes until /upgradeitem.
                    return true;
                case "/colorname":
                    colorName(session.player, msg.substring("/colorname ".length()));
                    return true;
                default:
                    return false;
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // A malformed command changes nothing.
            return true;
        }
    }

    // ---- colours ----

    /** The colour packets of a player's hero, for the clients that see it. */
    private List<Object> looks(Player player) {
        List<Object> packets = new ArrayList<>();
        if (heroColors.containsKey(player.login)) {
            packets.add(new MMONetwork.PacketOutfit(player.uniqueId, ":" + heroColors.get(player.login)));
        }
        if (nameColors.containsKey(player.login)) {
            packets.add(new MMONetwork.PacketSpecialCharactersEntityV2(player.uniqueId, nameColors.get(player.login)));
        }
        return packets;
    }

    /** A colour matrix of 4x5 or 5x5 numbers, written back in the client's form. */
    private static String matrix(String text) {
        float[] values = TextUtil.parseMatrix(text);
        for (float value : values) {
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                throw new NumberFormatException(text);
            }
        }
        if (values.length != 20 && values.length != 25) {
            throw new NumberFormatException(text);
        }
        return TextUtil.joinFloat(values);
    }

    private void colorHero(Player player, String matrix) {
        heroColors.put(player.login, matrix);
        game.sendToMap(player.map, null, new MMONetwork.PacketOutfit(player.uniqueId, ":" + matrix));
    }

    private void colorName(Player player, String name) {
        // Colour tags only: the letters stay the login's.
        if (name.replaceAll("\\[#[0-9A-Fa-f]{6}]", "").equals(player.login)) {
            nameColors.put(player.login, name);
            game.sendToMap(player.map, null, new MMONetwork.PacketSpecialCharactersEntityV2(player.uniqueId, name));
        }
    }

    /**
     * Gives the player's item its colours: a copy of the item that belongs to this player (made on
     * the first recolour, with a new id) replaces it where the player holds it.
     */
    private void recolorItem(Player player, int id, String matrix, String name) {
        ArrayList<Integer> list = player.backpack.contains(id) ? player.backpack : player.equipped.contains(id) ? player.equipped : null;
        String definition = game.items.get(id);
        if (list == null || definition == null) {
            return;
        }
        int copy = id;
        if (!player.login.equals(copies.get(id))) {
            copy = FIRST_COPY;
            while (copy <= LAST_COPY && game.items.containsKey(copy)) {
                copy++;
            }
            if (copy > LAST_COPY) {
                return;
            }
            copies.put(copy, player.login);
        }
        String[] fields = definition.split("\t", -1);
        ArrayList<String> params = new ArrayList<>();
        String description = fields.length > 5 ? fields[5] : null;
        if (fields.length > 4) {
            // Field 4 holds params when it has a colon with no space beside it, as the client reads it.
            if (fields[4].contains(":") && !fields[4].contains(": ") && !fields[4].contains(" :")) {
                for (String param : fields[4].split(" ")) {
                    if (!param.startsWith("MATRIX:")) {
                        params.add(param);
                    }
                }
            } else if (description == null) {
                description = fields[4];
            }
        }
        params.add("MATRIX:" + matrix);
        String line = copy + "\t" + fields[1] + "\t" + fields[2] + "\t" + (name != null ? name : fields[3]) + "\t"
                + String.join(" ", params) + (description != null ? "\t" + description : "");
        game.defineItem(line);
        game.sendToAll(new MMONetwork.PacketItemDefinition(line));
        list.set(list.indexOf(id), copy);
        if (list == player.backpack) {
            PanelJobs.sendBackpack(player.session);
        } else {
            player.session.sendTCP(new MMONetwork.PacketPlayerItems(new ArrayList<>(player.equipped)));
        }
    }

    // ---- the map editor ----

    /** The units the editor can place, by group; all are drawn from the world atlas. */
    private static HashMap<String, ArrayList<Integer>> unitTypes() {
        HashMap<String, ArrayList<Integer>> types = new HashMap<>();
        types.put("monsters", new ArrayList<>(Arrays.asList(World.WOLF, World.CAT, World.FOX)));
        types.put("npcs", new ArrayList<>(Arrays.asList(World.TRADER, World.KEEPER)));
        return types;
    }

    private TiledBackground map(String name) {
        return maps.computeIfAbsent(name, key -> {
            try (FileInputStream in = new FileInputStream("maps/" + key + ".tileset")) {
                return TiledBackground.readTiledBackground(in, StandInGame.TILE_SIZE, StandInGame.BIG_TILE_SIZE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private void edit(Session session, String[] words) {
        String mapName = session.player.map;
        TiledBackground map = map(mapName);
        V2d tiles = game.mapTiles(mapName);
        V2d at = V2d.fromString(words[words[0].equals("/addt") || words[0].equals("/delt") ? 3 : words[0].equals("/inspect") || words[0].equals("/cleart") || words[0].equals("/rotatet") ? 1 : 2]);
        if (at.getX() < 0 || at.getY() < 0 || at.getX() >= tiles.getX() || at.getY() >= tiles.getY()) {
            return;
        }
        int size = StandInGame.BIG_TILE_SIZE;
        V2d big = new V2d(at.getX() / size, at.getY() / size);
        BigTile bigTile = map.getBigTile(big.getX(), big.getY());
        V2d inside = new V2d(at.getX() % size, at.getY() % size);
        ArrayList<Tile> here = new ArrayList<>();
        for (Tile tile : bigTile.getTiles()) {
            if (tile.getPosition().equals(inside)) {
                here.add(tile);
            }
        }
        switch (words[0]) {
            case "/addt":
                if (words[1].startsWith("grounds/")) {
                    int ground = Integer.parseInt(words[1].substring("grounds/".length()));
                    if (grounds.contains(ground)) {
                        bigTile.setGroundType((byte) ground);
                        changed.computeIfAbsent(mapName, key -> new LinkedHashSet<>()).add(big);
                        game.sendToMap(mapName, null, new MMONetwork.PacketUpdateGround(new V2d(big), (byte) ground));
                    }
                } else {
                    bigTile.getTiles().add(tile(inside, Byte.parseByte(words[1]), Integer.parseInt(words[2])));
                    tilesChanged(mapName, big, bigTile);
                }
                break;
            case "/delt":
                for (int i = here.size() - 1; i >= 0; i--) {
                    if (here.get(i).getTerrain() == Byte.parseByte(words[1]) && here.get(i).getSubtype() == Integer.parseInt(words[2])) {
                        bigTile.getTiles().remove(here.get(i));
                        tilesChanged(mapName, big, bigTile);
                        break;
                    }
                }
                break;
            case "/cleart":
                if (bigTile.getTiles().removeIf(here::contains)) {
                    tilesChanged(mapName, big, bigTile);
                }
                break;
            case "/rotatet":
                if (!here.isEmpty()) {
                    // 0 upright, then 1, 2, 3: a quarter turn each, as the client draws them.
                    Tile top = here.get(here.size() - 1);
                    top.setTransformation((byte) (top.getTransformation() >= 0 && top.getTransformation() < 3 ? top.getTransformation() + 1 : 0));
                    tilesChanged(mapName, big, bigTile);
                }
                break;
            case "/fill":
                fill(mapName, map, tiles, words[1], at, Math.min(MAX_FILL, Integer.parseInt(words[3])), Math.min(size, Integer.parseInt(words[4])));
                break;
            case "/create":
                create(mapName, Integer.parseInt(words[1]), at);
                break;
            case "/inspect":
                inspect(session, at);
                break;
            default:
                break;
        }
    }

    private static Tile tile(V2d inside, byte terrain, int subtype) {
        // The client draws subtypes 0..199 of a terrain.
        if (subtype < 0 || subtype >= 200) {
            throw new NumberFormatException("subtype " + subtype);
        }
        return new Tile(new V2d(inside), terrain, (byte) subtype);
    }

    private void tilesChanged(String mapName, V2d big, BigTile bigTile) {
        changed.computeIfAbsent(mapName, key -> new LinkedHashSet<>()).add(big);
        game.sendToMap(mapName, null, new MMONetwork.PacketUpdateTails(new V2d(big), new ArrayList<>(bigTile.getTiles())));
    }

    /** Scatters up to count tiles of the fill at random tiles within range of the centre. */
    private void fill(String mapName, TiledBackground map, V2d tiles, String name, V2d centre, int count, int range) {
        if (!FILLS.containsKey(name)) {
            return;
        }
        String[] fill = FILLS.get(name).split("\\.");
        int size = StandInGame.BIG_TILE_SIZE;
        LinkedHashSet<V2d> bigs = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            int x = Math.max(0, Math.min(tiles.getX() - 1, centre.getX() + random.nextInt(2 * range + 1) - range));
            int y = Math.max(0, Math.min(tiles.getY() - 1, centre.getY() + random.nextInt(2 * range + 1) - range));
            BigTile bigTile = map.getBigTile(x / size, y / size);
            Tile tile = tile(new V2d(x % size, y % size), Byte.parseByte(fill[0]), Integer.parseInt(fill[1]));
            if (!bigTile.getTiles().contains(tile)) {
                bigTile.getTiles().add(tile);
                bigs.add(new V2d(x / size, y / size));
            }
        }
        for (V2d big : bigs) {
            tilesChanged(mapName, big, map.getBigTile(big.getX(), big.getY()));
        }
    }

    private void create(String mapName, int id, V2d at) {
        for (Map.Entry<String, ArrayList<Integer>> group : unitTypes().entrySet()) {
            if (group.getValue().contains(id)) {
                boolean monster = group.getKey().equals("monsters");
                String name = null;
                for (String param : game.definitions.get(id).split(" ")) {
                    if (param.startsWith("name:")) {
                        name = param.substring("name:".length());
                    }
                }
                game.addEntity(monster ? Entity.Kind.MONSTER : Entity.Kind.NPC, id, mapName, new V2d(at), 7, 400, name, monster ? 2 : -1);
            }
        }
    }

    /** Answers what stands on the tile or next to it, nearest first. */
    private void inspect(Session session, V2d at) {
        Entity found = null;
        for (Entity entity : game.entities.values()) {
            int distance = Math.max(Math.abs(entity.position.getX() - at.getX()), Math.abs(entity.position.getY() - at.getY()));
            if (entity.map.equals(session.player.map) && distance <= 1 && (found == null
                    || distance < Math.max(Math.abs(found.position.getX() - at.getX()), Math.abs(found.position.getY() - at.getY())))) {
                found = entity;
            }
        }
        if (found != null) {
            String name = found.label != null ? found.label : found.kind.name().toLowerCase();
            session.sendTCP(new MMONetwork.PacketEntityInfoV2(found.uniqueId, name,
                    game.definitions.get(found.definitionId) + "\nat " + found.position, found.kind.name()));
        }
    }
}
