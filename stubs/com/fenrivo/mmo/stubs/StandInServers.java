/*
 * Stand-in for the game's outside hosts, which this project doesn't hold: the account server, the
 * game server (StandInGame and its parts), the purchase server and the remote-configuration web
 * server. It listens on 127.0.0.1 only and answers the client's packets as the client's code expects them, with the
 * client's own packet lists and serialization. Run it from the assets folder (it reads
 * maps/<map>.tileset and serves the files of config-files/):
 *   java -cp <classes and dependencies> com.fenrivo.mmo.stubs.StandInServers [accounts.properties [config folder [AFK seconds]]]
 * Without an accounts file, accounts live in memory only. Without AFK seconds (or with 0) nobody
 * gets AFK checks.
 */
package com.fenrivo.mmo.stubs;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.PurchaseNetwork;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class StandInServers {
    public static final String HOST = "127.0.0.1";
    public static final int ACCOUNT_PORT = 54555;
    public static final int PURCHASE_PORT = 54556;
    public static final int GAME_PORT = 54557;
    public static final int CONFIG_PORT = 54580;
    /** The map of a new player. */
    public static final String MAP_NAME = "1.1";

    /** login -> password; with a file these are kept as "login=password" lines. */
    private final Properties accounts = new Properties();
    private final File accountsFile;
    /** Logins registered while the stand-in runs: new players, who start at level 1. */
    private final java.util.HashSet<String> registered = new java.util.HashSet<>();
    private final File configFolder;
    /** GAME_TYPE of the client variant served: OMEGA, MMO, RPG or MMORTS. */
    final String gameType;
    private final StandInGame game;
    private Server accountServer;
    private Server purchaseServer;
    private HttpServer configServer;

    public StandInServers(File accountsFile, File configFolder) throws IOException {
        this(accountsFile, configFolder, readGameType());
    }

    /** Serves the given variant instead of the one in the working folder's settings.json. */
    public StandInServers(File accountsFile, File configFolder, String gameType) throws IOException {
        this.accountsFile = accountsFile;
        this.configFolder = configFolder;
        this.gameType = gameType;
        game = new StandInGame(this);
        if (accountsFile != null && accountsFile.exists()) {
            try (InputStream in = new FileInputStream(accountsFile)) {
                accounts.load(in);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File accountsFile = args.length > 0 ? new File(args[0]) : null;
        File configFolder = new File(args.length > 1 ? args[1] : "config-files");
        StandInServers servers = new StandInServers(accountsFile, configFolder);
        servers.setAfkPeriod(args.length > 2 ? Long.parseLong(args[2]) * 1000 : 0);
        servers.start();
        System.out.println("stand-in servers ready: account " + ACCOUNT_PORT + ", purchase " + PURCHASE_PORT
                + ", game " + GAME_PORT + ", configuration http://localhost:" + CONFIG_PORT + "/config/");
    }

    /** Milliseconds between AFK checks of the players who log in after this call; 0 (the default) for none. */
    public void setAfkPeriod(long ms) {
        synchronized (game) {
            game.afkPeriodMs = ms;
        }
    }

    public void start() throws IOException {
        startAccountServer();
        game.start();
        startPurchaseServer();
        startConfigServer();
    }

    public void stop() {
        accountServer.stop();
        game.stop();
        purchaseServer.stop();
        configServer.stop(0);
    }

    /** GAME_TYPE from settings.json of the working folder, as the client run from the same folder reads it. */
    private static String readGameType() throws IOException {
        try (InputStream in = new FileInputStream("settings.json")) {
            return new ObjectMapper().readTree(in).get("GAME_TYPE").asText();
        }
    }

    synchronized String password(String login) {
        return login == null ? null : accounts.getProperty(login);
    }

    private synchronized InitialNetwork.RegisterStatus register(String login, String pass) {
        if (accounts.containsKey(login)) {
            return InitialNetwork.RegisterStatus.ID_OCCUPIED;
        }
        accounts.setProperty(login, pass);
        saveAccounts();
        registered.add(login);
        return InitialNetwork.RegisterStatus.OK;
    }

    synchronized boolean registeredNow(String login) {
        return registered.contains(login);
    }

    private synchronized void saveAccounts() {
        if (accountsFile != null) {
            try (OutputStream out = new FileOutputStream(accountsFile)) {
                accounts.store(out, "stand-in accounts: login=password");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- account server (InitialNetwork) ----

    private void startAccountServer() throws IOException {
        accountServer = new Server(16384, 8192, ClientGS.getSerialization(InitialNetwork.packetTypes));
        accountServer.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                onAccountPacket(connection, object);
            }
        });
        accountServer.start();
        accountServer.bind(new InetSocketAddress(HOST, ACCOUNT_PORT), null);
    }

    private void onAccountPacket(Connection connection, Object object) {
        if (object instanceof InitialNetwork.PacketRegisterUserV2) {
            InitialNetwork.PacketRegisterUserV2 packet = (InitialNetwork.PacketRegisterUserV2) object;
            InitialNetwork.RegisterStatus status = register(packet.id, packet.pass);
            System.out.println("register " + packet.id + " type " + packet.characterType + ": " + status);
            connection.sendTCP(new InitialNetwork.PacketRegisterUserResponse(status));
        } else if (object instanceof InitialNetwork.PacketRegisterUserV3) {
            InitialNetwork.PacketRegisterUserV3 packet = (InitialNetwork.PacketRegisterUserV3) object;
            InitialNetwork.RegisterStatus status = register(packet.id, packet.pass);
            System.out.println("register " + packet.id + " race " + packet.race + ": " + status);
            connection.sendTCP(new InitialNetwork.PacketRegisterUserResponse(status));
        } else if (object instanceof InitialNetwork.PacketGetAvailableCharacters) {
            HashMap<String, ArrayList<String>> characters = new HashMap<>();
            characters.put("human", new ArrayList<>(Arrays.asList("units/hero/stop")));
            connection.sendTCP(new InitialNetwork.PacketListAvailableCharacters(characters, new ArrayList<>(characters.keySet())));
        } else if (object instanceof InitialNetwork.PacketDeleteUser) {
            InitialNetwork.PacketDeleteUser packet = (InitialNetwork.PacketDeleteUser) object;
            InitialNetwork.RegisterStatus status = InitialNetwork.RegisterStatus.ID_OCCUPIED;
            synchronized (this) {
                if (packet.pass != null && packet.pass.equals(password(packet.id))) {
                    accounts.remove(packet.id);
                    saveAccounts();
                    status = InitialNetwork.RegisterStatus.OK;
                }
            }
            System.out.println("delete " + packet.id + ": " + status);
            connection.sendTCP(new InitialNetwork.PacketRegisterUserResponse(status));
        } else if (object instanceof InitialNetwork.PacketChangePassword) {
            InitialNetwork.PacketChangePassword packet = (InitialNetwork.PacketChangePassword) object;
            InitialNetwork.RegisterStatus status = InitialNetwork.RegisterStatus.ID_OCCUPIED;
            synchronized (this) {
                if (packet.oldPassword != null && packet.oldPassword.equals(password(packet.userName)) && packet.newPassword != null) {
                    accounts.setProperty(packet.userName, packet.newPassword);
                    saveAccounts();
                    status = InitialNetwork.RegisterStatus.OK;
                }
            }
            System.out.println("change password " + packet.userName + ": " + status);
            connection.sendTCP(new InitialNetwork.PacketRegisterUserResponse(status));
        } else if (object instanceof InitialNetwork.PacketForgotPassword) {
            InitialNetwork.PacketForgotPassword packet = (InitialNetwork.PacketForgotPassword) object;
            // The real server sends a mail; the client reads no answer.
            System.out.println("forgot password " + packet.loginOrEmail + " (" + packet.lang + "): accepted");
        } else if (object instanceof InitialNetwork.PacketInitialLoginV4) {
            HashMap<String, String> params = ((InitialNetwork.PacketInitialLoginV4) object).params;
            String login = params.get("user");
            String expected = password(login);
            if (expected == null) {
                System.out.println("login " + login + ": no such user");
                connection.sendTCP(new InitialNetwork.PacketLoginError());
            } else if (!expected.equals(params.get("pass"))) {
                System.out.println("login " + login + ": bad password");
                connection.sendTCP(new InitialNetwork.PacketLoginErrorV2("bad_password"));
            } else {
                System.out.println("login " + login + ": ok, version " + params.get("version") + ", " + params.get("platform"));
                connection.sendTCP(new InitialNetwork.PacketInitialLogged(new ServerAddress("localhost", GAME_PORT), game.mapOf(login)));
            }
        }
    }

    // ---- purchase server (PurchaseNetwork) ----

    private void startPurchaseServer() throws IOException {
        purchaseServer = new Server(16384, 8192, ClientGS.getSerialization(PurchaseNetwork.packetTypes));
        purchaseServer.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof PurchaseNetwork.PacketPurchaseV2) {
                    PurchaseNetwork.PacketPurchaseV2 packet = (PurchaseNetwork.PacketPurchaseV2) object;
                    // No store can confirm a purchase here: it stays unpaid, which the client
                    // learns from a close without an answer.
                    System.out.println("purchase from " + packet.playerName + ": unpaid");
                    connection.close();
                }
            }
        });
        purchaseServer.start();
        purchaseServer.bind(new InetSocketAddress(HOST, PURCHASE_PORT), null);
    }

    // ---- remote-configuration web server ----

    private void startConfigServer() throws IOException {
        configServer = HttpServer.create(new InetSocketAddress(HOST, CONFIG_PORT), 0);
        configServer.createContext("/config/", this::sendConfiguration);
        configServer.createContext("/files/", this::sendFile);
        configServer.start();
    }

    private File[] configFiles() {
        File[] files = configFolder.listFiles(File::isFile);
        return files != null ? files : new File[0];
    }

    /** Lists the folder's files with their MD5, under a base url where they are served. */
    private void sendConfiguration(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
        xml.append(" <files url=\"http://").append(exchange.getRequestHeaders().getFirst("Host")).append("/files\">\n");
        for (File file : configFiles()) {
            xml.append("  <file name=\"").append(file.getName()).append("\" md5=\"").append(md5(file))
                    .append("\" size=\"").append(file.length()).append("\"/>\n");
        }
        xml.append(" </files>\n</config>\n");
        send(exchange, 200, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        for (File file : configFiles()) {
            if (file.getName().equals(name)) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
