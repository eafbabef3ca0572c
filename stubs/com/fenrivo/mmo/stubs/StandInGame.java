/*
 * Stand-in for the game server (endpoint B), an outside host that this project doesn't hold. It
 * keeps a plain state per login (Player) and per map (Entity), answers the client's packets from
 * it, and tells every client what the others do. The answers of each area live in a Jobs part.
 * Everything runs under this object's lock: KryoNet's thread and the timers both take it.
 */
package com.fenrivo.mmo.stubs;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.V2d;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class StandInGame {
    public static final int TILE_SIZE = 32;
    public static final int BIG_TILE_SIZE = 16;
    /** Milliseconds per one-tile step of the hero. */
    public static final int HERO_SPEED = 250;
    public static final int HERO_ENTITY_ID = 1;
    public static final String HERO_DEFINITION = HERO_ENTITY_ID + " Unit hero atlas:hero states:stop,walk,attack";

    private final StandInServers servers;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final HashMap<String, V2d> mapTiles = new HashMap<>();
    /** login -> state, kept after the player leaves. */
    final HashMap<String, Player> players = new HashMap<>();
    /** World entities and the heroes online, by unique id. */
    final LinkedHashMap<Integer, Entity> entities = new LinkedHashMap<>();
    /** Entity definitions by id, sent to each client after its login. */
    final LinkedHashMap<Integer, String> definitions = new LinkedHashMap<>();
    /** Item definition lines by item id, sent to each client after its login. */
    final LinkedHashMap<Integer, String> items = new LinkedHashMap<>();
    final List<Jobs> parts = new ArrayList<>();
    /** The world's own entities. */
    final World world;
    /** Milliseconds between AFK checks for the logins that follow; 0 checks nobody. */
    long afkPeriodMs;
    private Server server;
    private int nextUniqueId = 1000;

    StandInGame(StandInServers servers) {
        this.servers = servers;
        define(HERO_DEFINITION);
        world = new World(this);
        parts.add(world);
        parts.add(new VariantJobs(this, servers.gameType));
        parts.add(new WorldJobs(this));
        parts.add(new EditorJobs(this));
        parts.add(new DealingJobs(this));
        parts.add(new TradeJobs(this));
        PanelJobs panels = new PanelJobs(this);
        parts.add(panels);
        parts.add(new ClanJobs(this, panels));
    }

    void start() throws IOException {
        server = new Server(65536, 65536, ClientGS.getSerialization(MMONetwork.packetTypes)) {
            @Override
            protected Connection newConnection() {
                return new Session();
            }
        };
        server.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                synchronized (StandInGame.this) {
                    onPacket((Session) connection, object);
                }
            }

            @Override
            public void disconnected(Connection connection) {
                synchronized (StandInGame.this) {
                    leave((Session) connection);
                }
            }
        });
        server.start();
        // TCP only: a server bound to UDP as well drops clients that connect without it, and
        // settings.json has USE_UDP false.
        server.bind(new InetSocketAddress(StandInServers.HOST, StandInServers.GAME_PORT), null);
    }

    void stop() {
        server.stop();
        timer.shutdownNow();
    }

    // ---- helpers for the parts ----

    int newUniqueId() {
        return nextUniqueId++;
    }

    /** Keeps an entity definition line ("id Class spec params...") for every client. */
    void define(String definition) {
        definitions.put(Integer.parseInt(definition.substring(0, definition.indexOf(' '))), definition);
    }

    /** Keeps an item definition line ("id\ticon\t0\tname[\tparams]") for every client. */
    void defineItem(String definition) {
        items.put(Integer.parseInt(definition.substring(0, definition.indexOf('\t'))), definition);
    }

    /** Max zoom out in pixels, not a moderator, the player's level; for the FT GUI also -, -, soundtrack 0 and the edit button. */
    MMONetwork.PacketClientSettings clientSettings(Player player) {
        ArrayList<Integer> settings = new ArrayList<>(Arrays.asList(1920, 0, player.level));
        if ("MMO".equals(servers.gameType)) {
            settings.addAll(Arrays.asList(0, 0, 0, 1));
        }
        return new MMONetwork.PacketClientSettings(settings);
    }

    /** The map where the login plays, for the account server's answer. */
    synchronized String mapOf(String login) {
        Player player = players.get(login);
        return player != null ? player.map : StandInServers.MAP_NAME;
    }

    /** Map size in tiles, read from maps/<map>.tileset of the working folder. */
    synchronized V2d mapTiles(String map) {
        return mapTiles.computeIfAbsent(map, name -> {
            try (FileInputStream in = new FileInputStream("maps/" + name + ".tileset")) {
                return V2d.mul(TiledBackground.readTiledBackground(in, TILE_SIZE, BIG_TILE_SIZE).getMapTilesSize(), BIG_TILE_SIZE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Adds a world entity and shows it to the clients on its map. */
    Entity addEntity(Entity.Kind kind, int definitionId, String map, V2d position, int life, int speed, String label, int type) {
        Entity entity = new Entity(newUniqueId(), kind, definitionId, map, position, life, speed, label, type, null);
        entities.put(entity.uniqueId, entity);
        sendToMap(map, null, entity.create(null));
        return entity;
    }

    void removeEntity(Entity entity) {
        entities.remove(entity.uniqueId);
        sendToMap(entity.map, null, new MMONetwork.PacketRemoveEntityV2(entity.uniqueId));
    }

    /** Moves an entity and tells the clients on its map. */
    void moveEntity(Entity entity, V2d position) {
        entity.position.setXY(position);
        if (entity.player != null) {
            entity.player.position = new V2d(position);
        }
        sendToMap(entity.map, null, new MMONetwork.PacketMoveEntityV2(entity.uniqueId, new V2d(position)));
    }

    /** The hero of a player online, or null. */
    Entity hero(Player player) {
        Entity entity = entities.get(player.uniqueId);
        return entity != null && entity.player == player ? entity : null;
    }

    Session session(String login) {
        Player player = players.get(login);
        return player != null && player.online() ? player.session : null;
    }

    /** The sessions logged in now. */
    List<Session> sessions() {
        List<Session> sessions = new ArrayList<>();
        if (server == null) {
            return sessions;
        }
        for (Connection connection : server.getConnections()) {
            if (((Session) connection).player != null) {
                sessions.add((Session) connection);
            }
        }
        return sessions;
    }

    /** Sends to every session on the map except the one given (which may be null). */
    void sendToMap(String map, Session except, Object packet) {
        for (Session session : sessions()) {
            if (session != except && session.player.map.equals(map)) {
                session.sendTCP(packet);
            }
        }
    }

    /** Sends to every session whose view of the entity depends on the viewer (its own hero or not). */
    void sendToMap(String map, Function<Player, Object> packet) {
        for (Session session : sessions()) {
            if (session.player.map.equals(map)) {
                session.sendTCP(packet.apply(session.player));
            }
        }
    }

    /** Runs the task later under the lock. */
    ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return timer.schedule(() -> locked(task), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs the task now and then under the lock. */
    ScheduledFuture<?> every(Runnable task, long periodMs) {
        return timer.scheduleAtFixedRate(() -> locked(task), periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    private void locked(Runnable task) {
        synchronized (this) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- the session ----

    private void onPacket(Session session, Object object) {
        if (object instanceof MMONetwork.PacketLoginPacket) {
            login(session, (MMONetwork.PacketLoginPacket) object);
            return;
        }
        if (session.player == null) {
            return;
        }
        for (Jobs part : parts) {
            if (part.received(session, object)) {
                return;
            }
        }
        Player player = session.player;
        if (object instanceof MMONetwork.PacketMoveHero) {
            Direction direction = ((MMONetwork.PacketMoveHero) object).direction;
            if (direction == null || direction == Direction.O) {
                stopWalking(session, true);
            } else {
                session.target = null;
                session.moving = direction;
                startWalking(session);
            }
        } else if (object instanceof MMONetwork.PacketClickedMapPoint) {
            V2d point = ((MMONetwork.PacketClickedMapPoint) object).mapPoint;
            V2d tiles = mapTiles(player.map);
            session.moving = null;
            session.target = new V2d(Math.max(0, Math.min(tiles.getX() - 1, point.getX())),
                    Math.max(0, Math.min(tiles.getY() - 1, point.getY())));
            startWalking(session);
        } else if (object instanceof MMONetwork.PacketAttackHero) {
            sendToMap(player.map, null, new MMONetwork.PacketAttackEntityV2(player.uniqueId, player.facing));
        } else if (object instanceof MMONetwork.PacketGetContextMenu) {
            Entity entity = entities.get(((MMONetwork.PacketGetContextMenu) object).uniqueId);
            if (entity != null && entity.map.equals(player.map)) {
                ArrayList<Integer> menu = new ArrayList<>();
                for (Jobs part : parts) {
                    part.menu(session, entity, menu);
                }
                session.sendTCP(new MMONetwork.PacketContextMenu(entity.uniqueId, menu));
            }
        } else if (object instanceof MMONetwork.PacketFollowerCommandV2) {
            MMONetwork.PacketFollowerCommandV2 packet = (MMONetwork.PacketFollowerCommandV2) object;
            Entity entity = entities.get(packet.uniqueId);
            if (entity != null && entity.map.equals(player.map)) {
                for (Jobs part : parts) {
                    if (part.command(session, entity, packet.command)) {
                        break;
                    }
                }
            }
        } else if (object instanceof MMONetwork.PacketChatMsg) {
            for (Session other : sessions()) {
                if (!other.player.ignored.contains(player.login)) {
                    other.sendTCP(new MMONetwork.PacketChatMsg(player.login, ((MMONetwork.PacketChatMsg) object).msg));
                }
            }
        }
    }

    void sendToAll(Object packet) {
        for (Session session : sessions()) {
            session.sendTCP(packet);
        }
    }

    private void login(Session session, MMONetwork.PacketLoginPacket packet) {
        String expected = servers.password(packet.id);
        if (expected == null || !expected.equals(packet.pass) || session.player != null) {
            System.out.println("game login " + packet.id + ": refused");
            session.sendTCP(new MMONetwork.PacketAuthorizationFailed());
            return;
        }
        Player player = players.computeIfAbsent(packet.id, login -> {
            Player created = new Player(login, newUniqueId());
            // An account registered now is a new player at level 1, below the clan level; the
            // accounts the stand-in was given hold players who have played to level 10.
            created.level = servers.registeredNow(login) ? 1 : created.level;
            return created;
        });
        if (player.online()) {
            // The same login elsewhere: the older connection gives way.
            Session older = player.session;
            older.close();
            leave(older);
        }
        player.session = session;
        session.player = player;
        if (player.position == null) {
            V2d tiles = mapTiles(player.map);
            player.position = new V2d(tiles.getX() / 2, tiles.getY() / 2);
        }
        System.out.println("game login " + player.login + ": hero " + player.uniqueId + " on " + player.map + " at " + player.position);
        // The map first: loading it clears the entities made before.
        session.sendTCP(new MMONetwork.PacketLogged(player.map));
        for (String definition : items.values()) {
            session.sendTCP(new MMONetwork.PacketItemDefinition(definition));
        }
        for (String definition : definitions.values()) {
            session.sendTCP(new MMONetwork.PacketEntityDefinition(definition));
        }
        Entity hero = new Entity(player.uniqueId, Entity.Kind.PLAYER, player.definitionId, player.map, new V2d(player.position),
                7, HERO_SPEED, player.login, 1, player);
        entities.put(hero.uniqueId, hero);
        for (Entity entity : entities.values()) {
            if (entity.map.equals(player.map)) {
                session.sendTCP(entity.create(player));
            }
        }
        sendToMap(player.map, session, hero.create(null));
        session.sendTCP(clientSettings(player));
        for (Jobs part : parts) {
            part.loggedIn(session);
        }
    }

    private void leave(Session session) {
        stopWalking(session, false);
        Player player = session.player;
        if (player == null) {
            return;
        }
        for (Jobs part : parts) {
            part.disconnected(session);
        }
        session.player = null;
        if (player.session == session) {
            player.session = null;
        }
        Entity hero = entities.get(player.uniqueId);
        if (hero != null && hero.player == player && player.session == null) {
            removeEntity(hero);
        }
        System.out.println("game logout " + player.login);
    }

    // ---- walking ----

    /** The first step goes at once, then one step each HERO_SPEED ms. */
    void startWalking(Session session) {
        if (session.walk == null) {
            session.walk = timer.scheduleAtFixedRate(() -> locked(() -> step(session)), 0, HERO_SPEED, TimeUnit.MILLISECONDS);
        }
    }

    void stopWalking(Session session, boolean tell) {
        session.moving = null;
        session.target = null;
        if (session.walk != null) {
            session.walk.cancel(false);
            session.walk = null;
            if (tell && session.player != null) {
                sendToMap(session.player.map, null, new MMONetwork.PacketStopEntityV2(session.player.uniqueId));
            }
        }
    }

    private void step(Session session) {
        Player player = session.player;
        Entity hero = player == null ? null : hero(player);
        if (hero == null) {
            stopWalking(session, false);
            return;
        }
        int dx;
        int dy;
        if (session.moving != null) {
            dx = session.moving.getVector().getX();
            dy = session.moving.getVector().getY();
        } else if (session.target != null) {
            dx = Integer.signum(session.target.getX() - player.position.getX());
            dy = Integer.signum(session.target.getY() - player.position.getY());
        } else {
            return;
        }
        V2d next = V2d.add(player.position, dx, dy);
        V2d tiles = mapTiles(player.map);
        if ((dx == 0 && dy == 0) || next.getX() < 0 || next.getY() < 0 || next.getX() >= tiles.getX() || next.getY() >= tiles.getY()) {
            stopWalking(session, true);
            return;
        }
        for (Direction direction : Direction.values()) {
            if (direction.getVector().equals(new V2d(dx, dy))) {
                player.facing = direction;
            }
        }
        boolean arrived = next.equals(session.target);
        moveEntity(hero, next);
        if (arrived) {
            stopWalking(session, true);
        }
        for (Jobs part : parts) {
            part.moved(session);
        }
    }
}
