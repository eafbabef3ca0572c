/*
 * Runs one client game session: it logs in through an initial server, which replies with the
 * address of a map server, and then keeps a second connection to that map server whose packets
 * drive the map, windows, toolbox, chat, lights and edit-mode overlays. The network listener only
 * appends received objects to the shared packets vector. The packet event in onEvent drains that
 * vector through processPacket and reschedules itself every 60 ms, so packet handling runs from
 * the task executor and not on the network thread. Calls run in a fixed order: the start event
 * opens the login connection, a successful login queues the connect event, connectToServer sends
 * the login, PacketLogged loads the map, and PacketClientSettings marks the session as logged in.
 * The openedWindow field, the window and popup layers and the conversation field are kept in step
 * by closeForeground, onWindowClosed and isOpenedWindow. After release the layer manager is null
 * and onEvent ignores everything.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.event.GameEndEvent;
import com.fenrivo.mmo.client.event.GameEvent;
import com.fenrivo.mmo.client.event.JoystickEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.TextInputEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ft.FTGUI;
import com.fenrivo.mmo.client.mmorts.MMORTSGUI;
import com.fenrivo.mmo.client.omega.OmegaGUI;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.FPS;
import com.fenrivo.mmo.client.ui.Icon;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.client.windows.BuildingStorage;
import com.fenrivo.mmo.client.windows.ManageShopWindow;
import com.fenrivo.mmo.client.windows.MonsterDescription;
import com.fenrivo.mmo.client.windows.MultiTradeWindow;
import com.fenrivo.mmo.client.windows.PetSkinChooseWindow;
import com.fenrivo.mmo.client.windows.ShopView;
import com.fenrivo.mmo.client.windows.Window;
import com.fenrivo.mmo.client.windows.WorldMap;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.Sentence;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Acts as the callback target for conversations, windows, entity views and context menus, and is
 * registered in the constructor as the game context's EntityViewMaker. That registration is why
 * the active-elements packet can reach getTexture through ctx.
 */
public class Scenario extends Playable implements ConversationListener, UIWindowListener, EntityViewListener, ContextMenuListener, EntityViewMaker {
    /**
     * A Vector, so each add from the network listener and each remove(0) in the packet drain is
     * synchronized on its own; packets are processed in arrival order.
     */
    private final Vector<Object> packets = new Vector<>();
    /**
     * Maps one exact packet class to one listener; processPacket looks it up with
     * object.getClass(), so a subclass does not match its parent's listener.
     */
    private final HashMap<Class, PacketListener> packetListeners = new HashMap<>();
    /**
     * Filled by the context-point packet and tested first on every single click; both a click on
     * one of them and any other map click clear the list.
     */
    private final ArrayList<Button> contextButtons = new ArrayList<>();
    private final GUI gui;
    /**
     * Keyed by tile position as sent by the server; each GameLight itself is placed at that
     * position multiplied by TILE_SIZE.
     */
    private final HashMap<V2d, GameLight> lights = new HashMap<>();
    private LayerManager layerManager;
    private TiledBackground tiledBackground;
    /**
     * Stays ConstantV2d.V0 until the first resize event; several branches check for V0 so they
     * skip layout before the screen size is known.
     */
    private V2d screenSize = ConstantV2d.V0;
    private final MiniMap miniMap;
    private FPS fps;
    /**
     * Set once by showEndGame; it stops a later disconnect from drawing the disconnected overlay
     * over the defeat screen.
     */
    private boolean finished;
    private Button endGameButton;
    private Icon shadow;
    /**
     * Connection to the map server; it is null until connectToServer runs, and sendPacket drops
     * packets while it is null.
     */
    private Client client;
    /**
     * Connection used only for the login handshake with the initial server; the listener closes it
     * as soon as any of its four answer types arrives.
     */
    private Client clientInitial;
    private final Icon upButton;
    private final Icon downButton;
    private final Icon rightButton;
    private final Icon leftButton;
    private final Button fireButton;
    private final ClientItemManager itemManager;
    private final Gravepack gravepack;
    /**
     * Null until setHero receives a unit, and reset to null whenever connectToServer starts a new
     * map connection.
     */
    private EntityView hero;
    /**
     * Taken from PacketInitialLogged at login and from PacketChangeMap on each map change;
     * connectToServer reads it.
     */
    private ServerAddress serverAddress;
    private final ServerAddress serverInitialAddress;
    /**
     * Becomes true only when PacketClientSettings arrives and false again on a map change; it
     * gates movement and attacks and decides whether a dropped connection shows the disconnected
     * overlay.
     */
    private boolean logged;
    private final String userLogin;
    /**
     * Sent to both servers and written to the stored settings after a successful initial login.
     */
    private String userPass;
    private final ChatManager chatManager;
    private final EffectsManager effectsManager;

    private Conversation conversation;
    /**
     * Window opened by a packet handler or showWorldMap; onWindowClosed and closeForeground set it
     * back to null.
     */
    private Window openedWindow;
    /**
     * Tile position of the pending building; it is set by onChooseBuildingPosition, by the
     * server's adjusted answer and by map taps while the build field is shown.
     */
    private V2d buildPos;
    /**
     * While non-null, the build field is on the foreground layer, repeated validity answers are
     * ignored, and map taps move the placement instead of the hero.
     */
    private Icon buildField;
    /**
     * Entity id chosen for building; it is sent with every validity check and with the final build
     * packet.
     */
    private int buildEntityId;
    private Button okButton;
    private Button cancelButton;
    private final Toolbox toolbox;
    /**
     * Default limit until the server sends its own value as element 0 of the client settings.
     */
    private int maxZoomOut = 1920;
    private boolean showFps;
    /**
     * Entity whose player view was requested through execute; the items-and-info packet consumes
     * it once and clears it.
     */
    private EntityView currentEntity;
    private boolean tapToMove;
    private boolean autoTranslations;
    /**
     * Edit-mode marker over the last clicked tile; each click replaces it so only one is shown.
     */
    private Icon tileField;
    /**
     * Pixel size of the edit-mode marker; it starts at V64 and setEditMode switches it to V32 for
     * unit editing.
     */
    private V2d editModeSize = ConstantV2d.V64;
    /**
     * Grid icons added by showGrid; setEditMode removes exactly these from the foreground layer.
     */
    private final ArrayList<Icon> grids = new ArrayList<>();
    /**
     * Backpack capacity from the server; the building storage window subtracts used slots from it.
     */
    private int capacity;
    private final WorldMap worldMap;
    private EntitiesPacketsListener entitiesPacketsListener;
    /**
     * Set from element 1 of the client settings; it selects the unlimited text input type for
     * chat.
     */
    private boolean moderator;
    /**
     * Quest icons keyed by position, so a new icon at the same position replaces the old one; they
     * are put back on the foreground layer after edit mode clears it.
     */
    private final HashMap<V2d, Icon> questPoints = new HashMap<>();
    /**
     * Accessibility value captured when logging in; the minute tick compares it with the current
     * value.
     */
    private String accessibility;

    /**
     * Builds the whole UI before any connection exists; the network work starts later from the
     * queued start event.
     */
    public Scenario(final GameContext gameContext, String login, String password, ServerAddress serverInitialAddress) {
        super(gameContext);
        // Registers this object so entity textures requested through the context come from
        // getTexture here.
        gameContext.setEntityViewMaker(this);
        System.gc();
        // Resets a shared static flag so a context menu left from an earlier session does not
        // count as shown.
        EntityView.contextMenuShown = false;
        userLogin = login;
        userPass = password;
        this.serverInitialAddress = serverInitialAddress;
        layerManager = new LayerManager(ctx);
        String lang = ctx.getFilesManager().readSetting("language", "");
        // Boolean.parseBoolean gives false for anything but "true" in any letter case, so a
        // missing or damaged setting behaves like the default false.
        lowFPSWarningDisplayed = Boolean.parseBoolean(ctx.getFilesManager().readSetting("low_fps_warning_displayed", "false"));
        boolean zoomButtonsVisible = Boolean.parseBoolean(ctx.getFilesManager().readSetting("zoom_buttons", "true"));
        zoomTipDisplayed = Boolean.parseBoolean(ctx.getFilesManager().readSetting("ZOOM_TIP_DISPLAYED", "false"));
        playables.add(layerManager);
        // The effects level is stored as text; the default "1.0" is also the only level at which
        // preUpdate watches for low FPS.
        effectsLevel = Float.parseFloat(ctx.getFilesManager().readSetting("effects", "1.0"));
        effectsManager = new EffectsManager(ctx, effectsLevel);
        itemManager = new ClientItemManager();
        // Static field, so every Conversation shares this session's item manager.
        Conversation.itemManager = itemManager;
        // Picks one of three GUI variants from the GS flags; only the Omega variant also receives
        // the language setting.
        if (GS.isOmega()) {
            gui = new OmegaGUI(ctx, layerManager, this, login, lang);
        } else if (GS.isFT()) {
            gui = new FTGUI(ctx, layerManager, this, login);
        } else {
            gui = new MMORTSGUI(ctx, layerManager, this, login);
        }
        worldMap = new WorldMap(ctx, this, this);
        // The mini map, toolbox, gravepack, chat manager and fire button are owned by the chosen
        // GUI; this class keeps references to them.
        miniMap = gui.getMiniMap();
        toolbox = gui.getToolbox();
        gravepack = gui.getGravepack();
        chatManager = gui.getChatManager();
        // Frames 0 to 3 of the joystick texture are used as right, left, down and up;
        // updateJoystick later places them at entries 3, 4, 2 and 1 of the GUI's joystick
        // parameters.
        rightButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, 0));
        leftButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, 1));
        downButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, 2));
        upButton = new Icon(ctx, new TextureInfo(CommonPack.JOYSTICK, 3));
        fireButton = gui.getFireButton();
        // A null click sound keeps the fire button silent, because it is also clicked from the
        // keyboard in keyTyped.
        fireButton.setClickSound(null);
        // The arrows are added here already, so the contains check in updateSettings finds them
        // and does not add them a second time.
        if (ctx.getGameListener().isJoystickEnabled()) {
            layerManager.getHudLayer().addPlayable(upButton);
            layerManager.getHudLayer().addPlayable(downButton);
            layerManager.getHudLayer().addPlayable(rightButton);
            layerManager.getHudLayer().addPlayable(leftButton);
        }
        // Runs while client is still null, so the sendClientSettings call inside it sends nothing;
        // the server gets the settings again after PacketClientSettings.
        updateSettings();

        if (gui.getZoomIn() != null) {
            // A negative zoom step zooms in, matching the '+' key in keyTyped.
            gui.getZoomIn().setOnClickListener(() -> {
                ctx.getGameListener().zoom(-50);
                zoomTip();
                return true;
            });
        }
        if (gui.getZoomOut() != null) {
            // Zooming out waits until a map has been loaded into tiledBackground; zooming in has
            // no such check.
            gui.getZoomOut().setOnClickListener(() -> {
                if (tiledBackground != null) {
                    zoomTip();
                    ctx.getGameListener().zoom(50);
                }
                return true;
            });
        }

        fireButton.setOnClickListener(() -> {
            attack();
            return true;
        });
        entitiesPacketsListener = new EntitiesPacketsListener(gameContext, this, gui, effectsManager, this);
        // Queues the first tasks: the start event with no delay, the first packet drain after 80
        // ms, and a tick after 60000 ms (one minute).
        ctx.getTaskExecutor().addTask(this, GameEvent.startEvent, 0);

        ctx.getTaskExecutor().addTask(this, GameEvent.packetEvent, 80);
        ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 60000L);

        // The zoom buttons stay hidden only when the user turned them off and has already seen the
        // zoom tip.
        if (!zoomButtonsVisible && zoomTipDisplayed) {
            gui.showZoomButtons(false);
        }
    }

    /**
     * Re-reads the stored settings and applies them to the FPS counter, the on-screen arrows, the
     * zoom buttons, effects, tap-to-move and translations, then reports the result to the server.
     */
    public void updateSettings() {
        // Unlike the other flags this uses an exact equals, so only lower-case "true" turns the
        // FPS counter on.
        showFps = ctx.getFilesManager().readSetting("show_fps", "false").equals("true");
        // Adds the counter only when it is wanted and missing, and removes it only when it exists
        // and is unwanted, so repeated calls change nothing.
        if (fps == null && showFps) {
            fps = new FPS(ctx, new V2d());
            layerManager.getHudLayer().addPlayable(fps);
        } else if (fps != null && !showFps) {
            layerManager.getHudLayer().remove(fps);
            fps = null;
        }
        if (ctx.getGameListener().isJoystickEnabled()) {
            // The up arrow stands in for all four arrows, since they are always added and removed
            // together.
            if (!layerManager.getHudLayer().getContainedPlayables().contains(upButton)) {
                layerManager.getHudLayer().addPlayable(upButton);
                layerManager.getHudLayer().addPlayable(downButton);
                layerManager.getHudLayer().addPlayable(rightButton);
                layerManager.getHudLayer().addPlayable(leftButton);
            }
        } else {
            if (layerManager.getHudLayer().getContainedPlayables().contains(upButton)) {
                layerManager.getHudLayer().remove(upButton);
                layerManager.getHudLayer().remove(downButton);
                layerManager.getHudLayer().remove(rightButton);
                layerManager.getHudLayer().remove(leftButton);
            }
        }
        boolean zoomButtonsVisible = Boolean.parseBoolean(ctx.getFilesManager().readSetting("zoom_buttons", "true"));
        // Three cases: stored false with the tip already seen hides the buttons, stored true shows
        // them, and stored false before the tip was seen leaves them as they are.
        if (!zoomButtonsVisible && zoomTipDisplayed) {
            gui.showZoomButtons(false);
        } else if (zoomButtonsVisible) {
            gui.showZoomButtons(true);
        }
        effectsLevel = Float.parseFloat(ctx.getFilesManager().readSetting("effects", "1.0"));
        effectsManager.load(effectsLevel);
        tapToMove = Boolean.parseBoolean(ctx.getFilesManager().readSetting("tap_to_move", "true"));
        autoTranslations = Boolean.parseBoolean(ctx.getFilesManager().readSetting("auto_translations", "true"));
        // At the first call hero is still null, so the GUI gets null until a unit is set.
        gui.updateSettings(hero);
        updateJoystick();

        sendClientSettings();
    }

    private boolean zoomTipDisplayed;
    private boolean firstTimeZoom;

    /**
     * Runs on the first press of a zoom button: it stores that the tip was shown, shows the tip
     * notification and arms firstTimeZoom. With firstTimeZoom armed, the next gesture zoom turns
     * the zoom buttons off for good. Once zoomTipDisplayed is true, whether set here or read from
     * settings, it does nothing.
     */
    public void zoomTip() {
        FilesManager fm = ctx.getFilesManager();
        if (fm != null && !zoomTipDisplayed) {
            zoomTipDisplayed = true;
            firstTimeZoom = true;
            fm.saveSetting("ZOOM_TIP_DISPLAYED", "true");
            ctx.getNotificationsManager().showNotification("ZOOM_TIP_TEXT", 1);
        }
    }


    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public int getMaxZoomOut() {
        return maxZoomOut;
    }

    /**
     * Opens the login connection, sends the protocol version and then one map of login parameters.
     * The answer arrives on the listener and either queues the connect event or ends the game with
     * a message key.
     */
    private void connectToInitialServer() {
        L.d("connectToInitialServer");
        // The kryonet client gets a 32768-byte write buffer, an 8192-byte object buffer and a
        // serializer built only from the initial-network packet types.
        clientInitial = new Client(32768, 8192, ClientGS.getSerialization(InitialNetwork.packetTypes));
        clientInitial.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                // A successful login stores the map server address before queuing the connect
                // event, because connectToServer reads serverAddress.
                if (object instanceof InitialNetwork.PacketInitialLogged) {
                    L.d("InitialNetwork.InitialPacketLogged");
                    InitialNetwork.PacketInitialLogged packet = (InitialNetwork.PacketInitialLogged) object;
                    serverAddress = packet.serverAddress;
                    worldMap.setMapName(packet.mapName);
                    clientInitial.close();
                    TaskExecutor taskExecutor = ctx.getTaskExecutor();
                    if (taskExecutor != null) {
                        taskExecutor.addTask(Scenario.this, GameEvent.connectEvent, 0);
                    }
                    // The login and password are saved only after the server accepted them, so
                    // failed attempts are not stored.
                    FilesManager fm = ctx.getFilesManager();
                    if (fm != null) {
                        fm.saveSetting("login", userLogin);
                        fm.saveSetting("password", userPass);
                    }
                } else if (object instanceof InitialNetwork.PacketLoginError) {
                    // All three failure answers close the login connection and end the game
                    // through a queued GameEndEvent; the newer error form carries its own message
                    // text.
                    L.d("LOGIN ERROR!");
                    clientInitial.close();
                    ctx.getTaskExecutor().addTask(Scenario.this, new GameEndEvent("no_such_user"), 0);
                } else if (object instanceof InitialNetwork.PacketClientTooOld) {
                    clientInitial.close();
                    ctx.getTaskExecutor().addTask(Scenario.this, new GameEndEvent("update_required"), 0);
                } else if (object instanceof InitialNetwork.PacketLoginErrorV2) {
                    InitialNetwork.PacketLoginErrorV2 packet = (InitialNetwork.PacketLoginErrorV2) object;
                    clientInitial.close();
                    ctx.getTaskExecutor().addTask(Scenario.this, new GameEndEvent(packet.message), 0);
                }
            }

            @Override
            public void disconnected(Connection connection) {
                L.d("initial disconnected");
            }

            @Override
            public void connected(Connection connection) {
                L.d("initial connected");
            }
        });
        // The client's update thread is started before connect, which waits up to 4500 ms for the
        // TCP connection.
        clientInitial.start();
        try {
            // Stored in the field so that the minute tick can disconnect if this value changes
            // later in the session.
            accessibility = String.valueOf(ctx.getGameListener().getAccessibilityPrograms());
            this.clientInitial.connect(4500, this.serverInitialAddress.address, this.serverInitialAddress.port);
            // The protocol version goes out before the login packet on the same TCP connection, so
            // the server sees it first.
            this.clientInitial.sendTCP(new MMONetwork.PacketProtocolVersion(ClientGS.PROTOCOL_VERSION));

            HashMap<String, String> params = new HashMap<>();
            params.put("user", userLogin);
            params.put("lang", ctx.getFilesManager().readSetting("language", ""));
            params.put("uid", ctx.getGameListener().getUniqueId());
            params.put("platform", ctx.getGameListener().getPlatform());
            params.put("pass", userPass);
            params.put("vpn", String.valueOf(ctx.getGameListener().getVPNStatus()));
            params.put("accessibility", accessibility);
            params.put("emulator", Boolean.toString(ctx.getGameListener().isEmulator()));
            params.put("version", ClientGS.VERSION);
            String playerRecommendation = ctx.getFilesManager().readSetting("player_recommendation", "");
            // The recommendation key is sent only when a non-empty value is stored, and the
            // messaging token only when one is stored at all.
            if (!playerRecommendation.equals("")) {
                params.put("recommendation", playerRecommendation);
            }
            String token = ctx.getFilesManager().readSetting("messaging_token", null);
            if (token != null) {
                params.put("token", token);
            }
            this.clientInitial.sendTCP(new InitialNetwork.PacketInitialLoginV4(params));
        } catch (IOException e) {
            e.printStackTrace();
            ctx.getTaskExecutor().addTask(this, new GameEndEvent("server_connection_problem"), 0);
        }
    }

    /**
     * Opens the map server connection for the address chosen at login or by a map change, and
     * sends the login. Nothing happens if the context has no layer manager, task executor or game
     * listener yet.
     */
    private void connectToServer() {
        L.d("connectToServer");
        LayerManager layerManager = ctx.getLayerManager();
        TaskExecutor taskExecutor = ctx.getTaskExecutor();
        GameListener gameListener = ctx.getGameListener();
        if (layerManager == null || taskExecutor == null || gameListener == null) {
            return;
        }
        // Units and foreground objects from the previous map are cleared before connecting, and
        // the hero is dropped until the server sends a new one.
        layerManager.getUnitsLayer().clear();
        layerManager.getForegroundLayer().clear();
        hero = null;

        // The map connection uses 65536-byte write and object buffers and the full MMONetwork
        // packet types.
        this.client = new Client(65536, 65536, ClientGS.getSerialization(MMONetwork.packetTypes));
        this.client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                // Runs on the network thread; it only queues the object, and onEvent processes it
                // later.
                packets.add(object);
            }

            @Override
            public void disconnected(Connection connection) {
                // A connection lost before PacketClientSettings, or during a map change where
                // logged was set to false first, does not show the disconnected overlay.
                if (logged) {
                    TaskExecutor taskExecutor = ctx.getTaskExecutor();
                    if (taskExecutor != null) {
                        taskExecutor.addTask(Scenario.this, GameEvent.disconnectedEvent, 0);
                    }
                }
            }

            @Override
            public void connected(Connection connection) {
                // Asks kryonet to measure the round trip as soon as the connection is up.
                Scenario.this.client.updateReturnTripTime();
            }
        });
        this.client.start();
        Thread updateThread = this.client.getUpdateThread();
        // Uncaught exceptions on kryonet's update thread are sent to analytics as a warning with
        // the full stack trace.
        updateThread.setUncaughtExceptionHandler((t, throwable) -> {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            gameListener.getAnalytics().trackError("warning", exceptionAsString);
        });
        try {
            L.d("connecting to port:" + this.serverAddress.port);
            // With USE_UDP the UDP port is the same as the TCP port; -1 tells kryonet to make no
            // UDP connection.
            this.client.connect(4500, this.serverAddress.address, this.serverAddress.port, ClientGS.settings.USE_UDP ? this.serverAddress.port : -1);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed connect ends the game directly through the game listener, not through a
            // queued event.
            ctx.getGameListener().onEndGame("server_connection_problem");
            return;
        }
        // The protocol version and then the login; the server answers with PacketLogged or
        // PacketAuthorizationFailed, which processPacket handles.
        sendPacket(new MMONetwork.PacketProtocolVersion(ClientGS.PROTOCOL_VERSION));
        sendPacket(new MMONetwork.PacketLoginPacket(userLogin, userPass));
        L.d("LOGIN!!!");
    }


    /**
     * Only one listener per packet class; registering again for the same class replaces the
     * earlier listener.
     */
    public void registerPacketListener(Class packetClass, PacketListener listener) {
        packetListeners.put(packetClass, listener);
    }

    /**
     * Collection.remove drops one matching entry per call, so the loop repeats until every class
     * mapped to this listener is gone.
     */
    public void unregisterPacketListener(PacketListener listener) {
        while (packetListeners.values().remove(listener)) {
        }
    }

    /**
     * Handles one server packet on the event path: the first matching instanceof branch does the
     * built-in work. Afterwards any listener registered for the exact class also gets the packet;
     * only the entity-info branch can return before that.
     */
    private void processPacket(Object object) {

        if (object instanceof MMONetwork.PacketDropItems) {
            MMONetwork.PacketDropItems packet = (MMONetwork.PacketDropItems) object;
            // Each dropped item is added to the gravepack one at a time, in packet order.
            for (int i = 0; i < packet.items.size(); ++i) {
                gravepack.addItem(packet.items.get(i));
            }
        } else if (object instanceof MMONetwork.PacketEnterShopV3) {
            MMONetwork.PacketEnterShopV3 packet = (MMONetwork.PacketEnterShopV3) object;
            // The shop always replaces whatever window or popup is open.
            if (isOpenedWindow()) {
                closeForeground();
            }
            openedWindow = new ShopView(ctx, this, this, itemManager, packet.gold, packet.backpackItems, packet.shopItems, packet.backpackPrices, packet.shopPrices, packet.backpackSpace);
        } else if (object instanceof MMONetwork.PacketConversation) {
            // The foreground is closed first, but showConversation still refuses if an earlier
            // conversation is open and not yet closed.
            closeForeground();
            MMONetwork.PacketConversation packet = (MMONetwork.PacketConversation) object;
            showConversation(ctx, packet.sentences, this);
        } else if (object instanceof MMONetwork.PacketLogged) {
            L.d("PacketLogged");
            MMONetwork.PacketLogged packet = (MMONetwork.PacketLogged) object;
            // Logged in on the map server; logged stays false until the client settings packet
            // arrives.
            loadMap(packet.mapName);
        } else if (object instanceof MMONetwork.PacketChangeMap) {
            // Order matters here: the new address and map name are stored and logged is set to
            // false before the old connection is stopped, so its disconnect shows no overlay.
            EntityView.contextMenuShown = false;
            MMONetwork.PacketChangeMap packet = (MMONetwork.PacketChangeMap) object;
            serverAddress = packet.serverAddress;
            worldMap.setMapName(packet.mapName);
            L.d("PacketChangeMap " + packet.mapName);
            logged = false;
            toolbox.clear();
            gravepack.clear();
            closeForeground();
            // Quest icons are removed from the layer and forgotten, because they belong to the old
            // map.
            for (Icon questIcon : questPoints.values()) {
                ctx.getLayerManager().getForegroundLayer().remove(questIcon);
            }
            questPoints.clear();
            // Stopping the old client runs on its own thread, so this drain does not wait for it;
            // that thread then queues the connect event for the new server.
            Thread thread = new Thread(() -> {
                if (client != null) {
                    client.stop();
                }
                ctx.getTaskExecutor().addTask(this, GameEvent.connectEvent, 0);
            });
            thread.start();
        } else if (object instanceof MMONetwork.PacketChatMsg) {
            MMONetwork.PacketChatMsg packet = (MMONetwork.PacketChatMsg) object;
            chatManager.addMessage(packet.id, packet.msg, -1);
        } else if (object instanceof MMONetwork.PacketChatMsgColored) {
            MMONetwork.PacketChatMsgColored packet = (MMONetwork.PacketChatMsgColored) object;
            chatManager.addMessage(packet.id, packet.msg, packet.color);
        } else if (object instanceof MMONetwork.PacketNotification) {
            MMONetwork.PacketNotification packet = (MMONetwork.PacketNotification) object;
            String notification = packet.notification;
            // Words starting with %ITEM_ are replaced by item names; for example "got %ITEM_12
            // now" asks the item manager for item 12. A word such as "%ITEM_12," with trailing
            // punctuation makes Integer.parseInt throw NumberFormatException.
            if (packet.notification.contains("%ITEM_")) {
                String[] parts = packet.notification.split(" ");
                for (int i = 0; i < parts.length; ++i) {
                    if (parts[i].startsWith("%ITEM_")) {
                        int itemId = Integer.parseInt(parts[i].replaceFirst("%ITEM_", ""));
                        String itemName = itemManager.createItemById(itemId).getName();
                        parts[i] = itemName;
                    }
                }
                notification = TextUtil.joinString(parts);
            }
            ctx.getNotificationsManager().showNotification(notification, 1);
        } else if (object instanceof MMONetwork.PacketAddToolboxItem) {
            MMONetwork.PacketAddToolboxItem packet = (MMONetwork.PacketAddToolboxItem) object;
            toolbox.addItem(packet.itemId);
        } else if (object instanceof MMONetwork.PacketRemoveToolboxItem) {
            MMONetwork.PacketRemoveToolboxItem packet = (MMONetwork.PacketRemoveToolboxItem) object;
            toolbox.removeItem(packet.itemId);
        } else if (object instanceof MMONetwork.PacketAuthorizationFailed) {
            L.d("PacketAuthorizationFailed");
            ctx.getGameListener().onEndGame("bad_password");
        } else if (object instanceof MMONetwork.PacketPlayerItemsAndInfo) {
            // Opens the player view only when no window is open and the requested entity is a
            // Unit; clearing currentEntity means a later copy of this packet opens nothing.
            if (!isOpenedWindow() && (currentEntity != null && currentEntity instanceof Unit)) {
                MMONetwork.PacketPlayerItemsAndInfo packet = (MMONetwork.PacketPlayerItemsAndInfo) object;
                gui.openPlayerView(currentEntity, packet.items, packet.info);
                currentEntity = null;
            }
        } else if (object instanceof MMONetwork.PacketAvailableSkills) {
            MMONetwork.PacketAvailableSkills packet = (MMONetwork.PacketAvailableSkills) object;
            toolbox.updateSkills(packet.availableSkills);
        } else if (object instanceof MMONetwork.PacketSkillsReady) {
            toolbox.setSkillsReady();
        } else if (object instanceof MMONetwork.PacketUseSkill) {
            MMONetwork.PacketUseSkill packet = (MMONetwork.PacketUseSkill) object;
            toolbox.setUseSkill(packet.skillId);
        } else if (object instanceof MMONetwork.PacketPerkCooldown) {
            MMONetwork.PacketPerkCooldown packet = (MMONetwork.PacketPerkCooldown) object;
            toolbox.setCooldownSkill(packet.perkId, packet.time);
        } else if (object instanceof MMONetwork.PacketClanBuildingItems) {
            MMONetwork.PacketClanBuildingItems packet = (MMONetwork.PacketClanBuildingItems) object;
            // Only used while no window is open; free space is capacity minus the backpack items
            // that are not entities. For example, capacity 20 with 5 items, 2 of them entities,
            // gives 17.
            if (!isOpenedWindow()) {
                int backpackFreeSpace = getCapacity();
                for (int itemId : packet.backpackItems) {
                    if (!itemManager.createItemById(itemId).isEntity()) {
                        --backpackFreeSpace;
                    }
                }
                openedWindow = new BuildingStorage(ctx, itemManager, this, this, packet.items, packet.backpackItems, packet.buildingMaxStorage, backpackFreeSpace);
            }
        } else if (object instanceof MMONetwork.PacketValidBuildPositionV2) {
            // While a build field is shown, further validity answers are ignored; taps on the map
            // remove it first and then ask again.
            if (buildField == null) {
                MMONetwork.PacketValidBuildPositionV2 packet = (MMONetwork.PacketValidBuildPositionV2) object;
                boolean valid = packet.valid;
                buildPos = packet.adjustedPos;
                // Size and position arrive in tiles and are converted to pixels, with the position
                // moved by half the size to the sprite centre. With a tile size of 32, position
                // (3,4) and size (2,2) give a 64x64 field centred at (128,160).
                V2d spriteSize = V2d.mul(packet.size, ClientGS.settings.TILE_SIZE);
                V2d pos = V2d.mul(buildPos, ClientGS.settings.TILE_SIZE);
                pos.add(V2d.div(spriteSize, 2));
                buildField = new Icon(ctx, new TextureInfo(CommonPack.BUILD_FIELD, valid ? 0 : 1), pos, spriteSize);
                // The OK button appears only for a valid position, 32 pixels to the left; cancel
                // then sits 32 to the right, or on the centre when the position is invalid.
                if (valid) {
                    okButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 0), V2d.add(pos, new V2d(-32, 0)));
                    ctx.getLayerManager().getForegroundLayer().addPlayable(okButton);
                    okButton.setOnClickListener(() -> {
                        removeFieldUI();
                        // The build packet uses buildPos as it is at click time, which is the
                        // position the server last adjusted.
                        sendPacket(new MMONetwork.PacketClanBuild(buildEntityId, buildPos));
                        return true;
                    });
                }
                cancelButton = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 1), V2d.add(pos, valid ? new V2d(32, 0) : ConstantV2d.V0));
                ctx.getLayerManager().getForegroundLayer().addPlayable(cancelButton);
                cancelButton.setOnClickListener(() -> {
                    removeFieldUI();
                    return true;
                });
                ctx.getLayerManager().getForegroundLayer().addPlayable(buildField);
            }
        } else if (object instanceof MMONetwork.PacketCurrentWeapon) {
            MMONetwork.PacketCurrentWeapon packet = (MMONetwork.PacketCurrentWeapon) object;
            onChangeWeapon(packet.weaponId, 0);
        } else if (object instanceof MMONetwork.PacketSecondWeapon) {
            MMONetwork.PacketSecondWeapon packet = (MMONetwork.PacketSecondWeapon) object;
            onChangeWeapon(packet.weaponId, 1);
        } else if (object instanceof MMONetwork.PacketAvailableSkins) {
            MMONetwork.PacketAvailableSkins packet = (MMONetwork.PacketAvailableSkins) object;
            closeForeground();
            openedWindow = new PetSkinChooseWindow(ctx, this, packet.skinIds, this);
            // The window is laid out now only if a screen size is already known; otherwise the
            // first resize refreshes it.
            if (!screenSize.equals(ConstantV2d.V0)) {
                openedWindow.refresh();
            }
        } else if (object instanceof MMONetwork.PacketBackpackCapacity) {
            MMONetwork.PacketBackpackCapacity packet = (MMONetwork.PacketBackpackCapacity) object;
            setCapacity(packet.capacity);
            L.d("capacity=" + packet.capacity);
        } else if (object instanceof MMONetwork.PacketMessageNotification) {
            MMONetwork.PacketMessageNotification packet = (MMONetwork.PacketMessageNotification) object;
            // Passes whether a window or popup is open along with the unread count.
            gui.updateMessagesCount(packet.count, isOpenedWindow());
        } else if (object instanceof MMONetwork.PacketUpdateGround) {
            MMONetwork.PacketUpdateGround packet = (MMONetwork.PacketUpdateGround) object;
            // Ground and tile updates assume a map has already been loaded into tiledBackground.
            tiledBackground.updateBigTile(packet.bigTilePosition, packet.ground);

        } else if (object instanceof MMONetwork.PacketUpdateTails) {
            MMONetwork.PacketUpdateTails packet = (MMONetwork.PacketUpdateTails) object;
            tiledBackground.updateBigTile(packet.bigTilePosition, packet.tiles);
        } else if (object instanceof MMONetwork.PacketUpdateBigTiles) {
            L.d("PacketUpdateBigTails");
            MMONetwork.PacketUpdateBigTiles packet = (MMONetwork.PacketUpdateBigTiles) object;
            for (BigTile bigTile : packet.bigTiles) {
                // Each big tile in the batch updates both its tiles and its ground type at the
                // same position.
                tiledBackground.updateBigTile(bigTile.getPosition(), bigTile.getTiles());
                tiledBackground.updateBigTile(bigTile.getPosition(), bigTile.getGroundType());
            }
        } else if (object instanceof MMONetwork.PacketCurrentAmmo) {
            MMONetwork.PacketCurrentAmmo packet = (MMONetwork.PacketCurrentAmmo) object;
            gui.setAmmoCount(packet.count);
        } else if (object instanceof MMONetwork.PacketPlaySoundFile) {
            MMONetwork.PacketPlaySoundFile packet = (MMONetwork.PacketPlaySoundFile) object;
            ctx.getEffectsManager().playSound(packet.soundName);
        } else if (object instanceof MMONetwork.PacketContexPoint) {
            MMONetwork.PacketContexPoint packet = (MMONetwork.PacketContexPoint) object;
            // Earlier context buttons are dropped before new ones are built from the menu list.
            clearContextButtons();
            ArrayList<Integer> menu = packet.menu;
            V2d visibleMapSize = ctx.getGameListener().getVisibleGameWorld();
            V2d iconSize = new V2d(UIHelper.calculateIconSize(visibleMapSize));
            // Button spacing comes from the icon width: a 64-pixel icon gives (int)(64 /
            // 1.0666666) = 60.
            int spacing = (int) (((double) iconSize.getX()) / 1.0666666);
            int row = 0;
            int col = -1;
            // One action sits at the point itself; two sit at half the spacing left and right, one
            // spacing away in y; three or more fill rows of three at columns -1, 0 and 1. With
            // spacing 60 and five actions the offsets are (-60,0), (0,0), (60,0), (-60,60) and
            // (0,60).
            for (int i = 0; i < menu.size(); ++i) {
                V2d pos = new V2d(0, spacing * row);
                if (menu.size() > 1) {
                    if (menu.size() == 2) {
                        pos = new V2d((i == 0 ? -spacing : spacing) / 2, spacing);
                    } else {
                        pos = new V2d(spacing * col, spacing * row);
                        if (++col == 2) {
                            col = -1;
                            ++row;
                        }
                    }
                }
                final int actionId = menu.get(i);
                // Offsets are added to the packet position after it is converted to sprite-model
                // coordinates.
                V2d buttonPos = SpriteModel.toSpriteModelPosition(packet.position);
                buttonPos = V2d.add(buttonPos, pos);
                Button actionButton = new Button(ctx, new TextureInfo(CommonPack.CONTEXT_BUTTONS, actionId), buttonPos);
                actionButton.setSize(iconSize);
                contextButtons.add(actionButton);
                // A click runs the command for the map position with no entity and then clears all
                // context buttons.
                actionButton.setOnClickListener(() -> {
                    executeContextMenuCommand(null, actionId, packet.position);
                    clearContextButtons();
                    return true;
                });
            }
        } else if (object instanceof MMONetwork.PacketEditEntity) {
            MMONetwork.PacketEditEntity packet = (MMONetwork.PacketEditEntity) object;
            ctx.getGameListener().editParameter(packet.uniqueId, packet.size, packet.param);
        } else if (object instanceof MMONetwork.PacketEntityInfoV2) {
            MMONetwork.PacketEntityInfoV2 packet = (MMONetwork.PacketEntityInfoV2) object;
            // If the game listener shows the entity itself, the method returns here, and no
            // registered packet listener sees this packet.
            if (ctx.getGameListener().showEntity(packet.id, packet.name, packet.description)) {
                return;
            }
            EntityView entityView = getEntity(packet.id);
            // Only Unit entities get a description window; a fresh instance is created from the
            // stored entity so its texture packs can be loaded for the stop state.
            if (entityView instanceof Unit) {
                Unit unit = (Unit) entityView.create();
                unit.init(effectsManager);
                TextureInfo textureInfo = unit.getTextureInfo(UnitStateDefinitions.STOP);
                for (Pack pack : textureInfo.getPacks()) {
                    ctx.getGameListener().loadEntityPack(unit, pack);
                }
                Icon icon = new Icon(ctx, textureInfo);
                MonsterDescription monsterDescription = new MonsterDescription(ctx, icon, packet.name, packet.description, packet.category);
                // While the skin chooser is open, the description gets a button that sends a
                // "/morph" chat command with the entity id and closes both windows.
                if (openedWindow instanceof PetSkinChooseWindow) {
                    Button button = new Button(ctx, GS.isOmega() ? new TextureInfo(CommonPack.UI_CONTROLLS) : new TextureInfo(CommonPack.ACTION_BUTTONS, 4));
                    monsterDescription.addButton(button);
                    button.setOnClickListener(() -> {
                        sendPacket(new MMONetwork.PacketChatMsg("/morph " + packet.id));
                        monsterDescription.close();
                        openedWindow.close();
                        return true;
                    });
                }
            }
        } else if (object instanceof MMONetwork.PacketClientSettings) {
            MMONetwork.PacketClientSettings packet = (MMONetwork.PacketClientSettings) object;
            setClientSettings(packet.settings);
            // This is the point at which the login counts as complete; moves, attacks and the
            // disconnect overlay depend on it.
            logged = true;
        } else if (object instanceof MMONetwork.PacketMultiTrade) {
            MMONetwork.PacketMultiTrade packet = (MMONetwork.PacketMultiTrade) object;
            // A different window is closed without stopping after the popup layer; an open trade
            // window is kept, and this branch builds a new one only when no window remains.
            if (isOpenedWindow() && !(openedWindow instanceof MultiTradeWindow)) {
                closeForeground(false);
            }
            if (openedWindow == null) {
                openedWindow = new MultiTradeWindow(ctx, packet.player, client, itemManager, packet.playerItems, packet.playerGold, packet.ourItems, packet.ourGold, packet.backpackItems, packet.backpackGold, this, this);
            }
        } else if (object instanceof MMONetwork.PacketAFKCheck) {
            // The seed is echoed back at once, and again in PacketAFKAnswer only if the player
            // accepts. If a window is open or a conversation is already running, nothing is sent.
            final int afkChecking = ((MMONetwork.PacketAFKCheck) object).seed;
            ArrayList<Sentence> sentences = new ArrayList<>();
            sentences.add(new Sentence(false, ctx.getNotificationsManager().getString("afk_check")));
            if (!isOpenedWindow() && showConversation(ctx, sentences, accepted -> {
                if (accepted) {
                    sendPacket(new MMONetwork.PacketAFKAnswer(afkChecking));
                }
            })) {
                // Places the accept button at a random position in the conversation.
                conversation.setRandomButtonPosition();
                sendPacket(new MMONetwork.PacketAFKCheck(afkChecking));
            }
        } else if (object instanceof MMONetwork.PacketOpenTextInput) {
            MMONetwork.PacketOpenTextInput packet = (MMONetwork.PacketOpenTextInput) object;
            openMessageInput(packet.initialText);
        } else if (object instanceof MMONetwork.PacketPointLight) {
            MMONetwork.PacketPointLight packet = (MMONetwork.PacketPointLight) object;
            L.d("PacketPointLight");
            // Three cases: a colour replaces the light at that tile; no colour with distance
            // Float.MAX_VALUE removes every light, as loadMap does; no colour otherwise removes
            // the one light at that tile.
            if (packet.color != null) {
                GameLight light = lights.get(packet.position);
                if (light != null) {
                    ctx.getGameListener().removeLight(light);
                }
                V2d pos = V2d.mul(packet.position, ClientGS.settings.TILE_SIZE);
                light = new GameLight(new V2f(pos.getX(), pos.getY()), packet.distance, packet.color);
                lights.put(packet.position, light);
                ctx.getGameListener().addLight(light);
            } else if (packet.distance == Float.MAX_VALUE) {
                ctx.getGameListener().removeLight(null);
                lights.clear();
            } else {
                GameLight light = lights.remove(packet.position);
                if (light != null) {
                    ctx.getGameListener().removeLight(light);
                }
            }
        } else if (object instanceof MMONetwork.PacketEditMode) {
            MMONetwork.PacketEditMode packet = (MMONetwork.PacketEditMode) object;
            ctx.getGameListener().openEditMode(packet.unitTypes);
        } else if (object instanceof MMONetwork.PacketActiveElements) {
            // Clearing the foreground removes every foreground object before the grid and markers
            // are drawn again.
            ctx.getLayerManager().getForegroundLayer().clear();
            grids.clear();
            showGrid();
            MMONetwork.PacketActiveElements packet = (MMONetwork.PacketActiveElements) object;
            ArrayList<String> activeElements = packet.activeElements;
            ArrayList<String> spawns = packet.spawns;
            // Each element is "name/position/size" in tiles; entries with fewer than three parts
            // are skipped, and the marker texture name is "mark_" plus the lower-cased name.
            for (String element : activeElements) {
                String[] el = element.split("/");
                if (el.length >= 3) {
                    String name = el[0];
                    V2d pos = V2d.fromString(el[1]);
                    V2d size = V2d.fromString(el[2]);
                    pos.mul(ClientGS.settings.TILE_SIZE);
                    size.mul(ClientGS.settings.TILE_SIZE);
                    pos.add(V2d.div(size, 2));
                    Icon activeElement = new Icon(ctx, new TextureInfo(TexturePack.getTexture("mark_" + name.toLowerCase(Locale.ENGLISH))), pos, size);
                    ctx.getLayerManager().getForegroundLayer().addPlayable(activeElement);
                }
            }
            // Each spawn is "entityId/position"; it is drawn at the tile position in pixels offset
            // by half a big tile, over a build-field frame. It is skipped when getTexture returns
            // null.
            for (String element : spawns) {
                String[] el = element.split("/");
                if (el.length >= 2) {
                    int id = Integer.parseInt(el[0]);
                    V2d pos = V2d.fromString(el[1]);
                    pos.mul(ClientGS.settings.TILE_SIZE);
                    pos.add(ClientGS.settings.BIG_TILE_SIZE / 2 * ClientGS.settings.TILE_SIZE);
                    TextureInfo textureInfo = ctx.getEntityViewMaker().getTexture(id);
                    if (textureInfo != null) {
                        Icon npcIcon = new Icon(ctx, textureInfo, pos);
                        ctx.getLayerManager().getForegroundLayer().addPlayable(new Icon(ctx, new TextureInfo(CommonPack.BUILD_FIELD, 4), pos));
                        ctx.getLayerManager().getForegroundLayer().addPlayable(npcIcon);
                    }
                }
            }
        } else if (object instanceof MMONetwork.PacketCommand) {
            MMONetwork.PacketCommand packet = (MMONetwork.PacketCommand) object;
            // The command is split on spaces and its first word selects the action; a first word
            // other than open, link or translate does nothing.
            String[] cmd = packet.cmd.split(" ");
            if (cmd.length > 0) {
                switch (cmd[0]) {
                    case "open":
                        switch (cmd[1]) {
                            case "colors": {
                                closeForeground();
                                ctx.getGameListener().editColorMatrix();
                                break;
                            }
                            // recolor_item and purchases read every word after the second as an
                            // item id; a word that is not a number throws NumberFormatException.
                            case "recolor_item": {
                                ArrayList<Integer> items = new ArrayList<>();
                                for (int i = 2; i < cmd.length; ++i) {
                                    items.add(Integer.parseInt(cmd[i]));
                                }
                                closeForeground();
                                ctx.getGameListener().editItemColors(items);
                                break;
                            }
                            case "recolor_name": {
                                closeForeground();
                                // Takes everything after the prefix from the raw command, so a
                                // name with spaces stays whole.
                                String name = packet.cmd.replace("open recolor_name ", "");
                                ctx.getGameListener().editNameColors(name);
                                break;
                            }
                            case "rate":
                                ctx.getGameListener().askForReview();
                                break;
                            case "purchases":
                                ArrayList<Integer> items = new ArrayList<>();
                                for (int i = 2; i < cmd.length; ++i) {
                                    items.add(Integer.parseInt(cmd[i]));
                                }
                                ctx.getGameListener().openPurchaseWindow(items);
                                break;
                            // Any other name is passed to the GUI as a window name, but only when
                            // no window or popup is open.
                            default:
                                if (!isOpenedWindow()) {
                                    closeForeground();
                                    gui.openWindow(cmd[1]);
                                }
                                break;
                        }
                        break;
                    case "link":
                        ctx.getGameListener().openLink(cmd[1]);
                        break;
                    case "translate":
                        switch (cmd[1]) {
                            case "item":
                                int itemId = Integer.parseInt(cmd[2]);
                                Item item = itemManager.createItemById(itemId);
                                String desc = item.hasParam(CommonItemParam.DESCRIPTION) ? item.getParamValue(CommonItemParam.DESCRIPTION).getText() : "";
                                ctx.getGameListener().translateItem(0, itemId, item.getName(), desc);
                                break;
                            case "entity":
                                int entityId = Integer.parseInt(cmd[2]);
                                // In entity names and descriptions '+' stands for a space; the
                                // description is optional and is null when the fifth word is
                                // missing.
                                ctx.getGameListener().translateItem(1, entityId, cmd[3].replaceAll("\\+", " "), cmd.length > 4 ? cmd[4].replaceAll("\\+", " ") : null);
                                break;
                        }
                        break;
                }
            }
        } else if (object instanceof MMONetwork.PacketQuestPoint) {
            MMONetwork.PacketQuestPoint packet = (MMONetwork.PacketQuestPoint) object;
            // A negative icon removes the quest point at that position; otherwise any icon already
            // there is replaced by the new one.
            if (packet.icon < 0) {
                Icon questIcon = questPoints.remove(packet.position);
                ctx.getLayerManager().getForegroundLayer().remove(questIcon);
            } else {
                if (questPoints.containsKey(packet.position)) {
                    Icon questIcon = questPoints.remove(packet.position);
                    ctx.getLayerManager().getForegroundLayer().remove(questIcon);
                }
                Icon questIcon = new Icon(ctx, new TextureInfo(CommonPack.QUEST_ICONS, packet.icon), packet.position);
                questPoints.put(packet.position, questIcon);
                ctx.getLayerManager().getForegroundLayer().addPlayable(questIcon);
            }
        } else if (object instanceof MMONetwork.PacketBuildingInfoV5) {
            MMONetwork.PacketBuildingInfoV5 packet = (MMONetwork.PacketBuildingInfoV5) object;
            // A building with exactly one parameter skips the info view and goes straight to
            // placement with that entity id.
            if (packet.params.size() == 1) {
                onChooseBuildingPosition(packet.params.get(0));
            } else {
                gui.openBuildingView(packet.name, packet.description, packet.params, packet.materials);
            }
        } else if (object instanceof MMONetwork.PacketManageShop) {
            MMONetwork.PacketManageShop packet = (MMONetwork.PacketManageShop) object;
            // Like the trade window, any open window is closed without stopping after the popup
            // layer before the shop manager opens.
            if (isOpenedWindow()) {
                closeForeground(false);
            }
            openedWindow = new ManageShopWindow(ctx, this, this, itemManager, packet.availableItems, packet.storageItems, packet.freeSpace, packet.gold, packet.sellItems, packet.buyItems);
        } else if (object instanceof MMONetwork.PacketItemDefinition) {
            MMONetwork.PacketItemDefinition packet = (MMONetwork.PacketItemDefinition) object;
            // Registers the definition with the item manager, which later builds items through
            // createItemById.
            itemManager.addItem(packet.definition);
            L.d("item def=" + packet.definition);
        } else if (object instanceof MMONetwork.PacketShadows) {
            MMONetwork.PacketShadows packet = (MMONetwork.PacketShadows) object;
            ctx.getGameListener().showShadows(packet.enable);
        }
        // Runs after the built-in handling, so a registered listener sees the packet even when a
        // branch above already used it.
        if (packetListeners.containsKey(object.getClass())) {
            packetListeners.get(object.getClass()).onReceivePacket(object);
        }
    }

    private void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Reads the settings list by position: 0 is the zoom-out limit, 1 is the moderator flag (1
     * means true), 2 is the player level, 5 is a soundtrack index and 6 is the edit-button flag (1
     * means shown). Entries 5 and 6 are used only when the list is long enough, and entries 3 and
     * 4 are not read.
     */
    private void setClientSettings(ArrayList<Integer> settings) {
        maxZoomOut = settings.get(0);
        moderator = settings.get(1) == 1;
        // A zero zoom step is applied right after the zoom-out limit changes.
        ctx.getGameListener().zoom(0);
        playerLevel = settings.get(2);
        if (settings.size() > 5) {
            int soundtrackIdx = settings.get(5);
            ArrayList<String> soundtrack = ClientGS.settings.SOUNDTRACKS.get(soundtrackIdx);
            if (soundtrack != null) {
                L.d("player soundtrack idx " + soundtrackIdx + " tracks=" + soundtrack);
                // The tracks are shuffled before playback, so the play order differs each time.
                Collections.shuffle(soundtrack);
                ctx.getEffectsManager().playMusic(soundtrack);
            }
        }
        gui.showEditButton(settings.size() > 6 && settings.get(6) == 1);
        sendClientSettings();
    }

    /**
     * Builds the settings string "effects:<level>", then appends ";tap_to_move" and
     * ";auto_translations" for the flags that are on. With effects 0.5 and only tap-to-move on,
     * the string is "effects:0.5;tap_to_move".
     */
    private void sendClientSettings() {
        String settingsStr = "effects:" + effectsLevel;
        if (tapToMove) {
            settingsStr += ";tap_to_move";
        }
        if (autoTranslations) {
            settingsStr += ";auto_translations";
        }
        sendPacket(new MMONetwork.PacketServerSettings(settingsStr));
    }

    /**
     * Slot 0 is the current weapon and slot 1 the second weapon; weapon id -1 empties the slot.
     * Only slot 0 changes the hero's attack sound, taken from the item's SOUND parameter and
     * cleared when the item has none.
     */
    public void onChangeWeapon(int weaponId, int pos) {
        if (weaponId != -1) {
            Item item = itemManager.createItemById(weaponId);
            gui.onChangeWeapon(item, pos);
            if (pos == 0 && hero != null) {
                if (item.hasParam(CommonItemParam.SOUND)) {
                    hero.setCurrentAttackSound(item.getParamValue(CommonItemParam.SOUND).getText());
                } else {
                    hero.setCurrentAttackSound(null);
                }
            }
        } else {
            gui.onChangeWeapon(null, pos);
            if (pos == 0 && hero != null) {
                hero.setCurrentAttackSound(null);
            }
        }
        // The hero's unit state is refreshed for either slot, once the hero exists.
        if (hero != null) {
            hero.refreshUnitState();
        }
    }

    /**
     * Takes the build field and both buttons off the foreground layer. Clearing buildField lets
     * the next validity answer draw a new field.
     */
    private void removeFieldUI() {
        ctx.getLayerManager().getForegroundLayer().remove(buildField);
        ctx.getLayerManager().getForegroundLayer().remove(okButton);
        ctx.getLayerManager().getForegroundLayer().remove(cancelButton);
        buildField = null;
        okButton = null;
    }

    /**
     * The map string is split on dots; its first two parts are the map name and also the map's x
     * and y position. The mini map is shown only for x below 100. With five or more parts, parts 3
     * and 4 give the width and height of a new empty background, and part 5 equal to "no_mini_map"
     * hides the mini map; otherwise the background is read from a map asset. For example
     * "3.7.a.10.12" gives map "3.7", size 10x12, and part 2 is not used.
     */
    private void loadMap(String mapParamsStr) {
        System.gc();
        toolbox.close();
        String[] mapParams = mapParamsStr.split("\\.");
        String mapName = mapParams[0] + "." + mapParams[1];
        ctx.getAnalytics().setScreenName(mapName);
        String[] l = mapName.split("\\.");
        V2d pos = new V2d(Integer.parseInt(l[0]), Integer.parseInt(l[1]));
        boolean showMap = pos.getX() < 100;
        if (mapParams.length >= 5) {
            int width = Integer.parseInt(mapParams[3]);
            int height = Integer.parseInt(mapParams[4]);
            tiledBackground = new TiledBackground(new V2d(width, height), ClientGS.settings.TILE_SIZE, ClientGS.settings.BIG_TILE_SIZE);
            if (mapParams.length >= 6 && mapParams[5].equals("no_mini_map")) {
                showMap = false;
            }
            L.d("create map=" + mapName + " size=" + width + "." + height);
        } else {
            try {
                tiledBackground = readTiledBackgroundLevel(mapName);
                L.d("load map=" + mapName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ctx.getGameListener().registerTiledBackground(tiledBackground);

        // The mini map size is the map tile size times the big-tile pixel size divided by
        // TILE_SIZE; for example 10 with 256-pixel big tiles and a 32-pixel tile gives 80.
        int mapWidth = tiledBackground.getMapTilesSize().getX() * tiledBackground.getBigTilePixelsSize() / ClientGS.settings.TILE_SIZE;
        int mapHeight = tiledBackground.getMapTilesSize().getY() * tiledBackground.getBigTilePixelsSize() / ClientGS.settings.TILE_SIZE;
        miniMap.init(new V2d(mapWidth, mapHeight), mapName, showMap, gui.getMiniMapBorder());
        if (!screenSize.equals(ConstantV2d.V0)) {
            miniMap.update();
        }
        // Entities and lights from the previous map are dropped once the new background is
        // registered.
        entitiesPacketsListener.clearEntities();
        ctx.getGameListener().removeLight(null);
        lights.clear();
    }

    /**
     * Main event dispatcher: it returns true when the event was consumed, and most unhandled
     * events go on to the layer manager. After release it swallows every event.
     */
    public boolean onEvent(Event event) {
        if (layerManager == null) {
            return true;
        }
        // Drains every queued packet in order, then queues the next drain 60 ms later; this keeps
        // packet handling running for the whole session.
        if (event.getEventType() == GameEvent.PACKET_RECEIVED) {
            while (!packets.isEmpty()) {
                processPacket(packets.remove(0));
            }
            ctx.getTaskExecutor().addTask(this, GameEvent.packetEvent, 60);
            return true;
        } else if (event.getEventType() == Event.SCREEN_RESIZED) {
            onScreenResize((ScreenResizeEvent) event);
            return true;
        } else if (event.getEventType() == Event.KEY_BACK) {
            // Back closes the topmost foreground first; only when nothing was open does it close
            // the connection and leave the game.
            if (!closeForeground()) {
                if (client != null) {
                    L.d("key back, close");
                    client.close();
                }
                ctx.getGameListener().onEndGame(null);
            }
            return true;
        } else if (event.getEventType() == Event.JOYSTICK_MOVE) {
            // Before login the move event is not consumed here and goes on to the layer manager.
            if (logged) {
                Direction direction = ((JoystickEvent) event).getDirection();
                sendPacket(new MMONetwork.PacketMoveHero(direction));
                return true;
            }
        } else if (event.getEventType() == Event.JOYSTICK_FIRE) {
            // A joystick fire event removes the four on-screen arrows and then attacks if logged
            // in.
            if (ctx.getGameListener().isJoystickEnabled()) {
                layerManager.getHudLayer().remove(upButton);
                layerManager.getHudLayer().remove(downButton);
                layerManager.getHudLayer().remove(rightButton);
                layerManager.getHudLayer().remove(leftButton);
            }
            if (logged) {
                attack();
            }
            return true;
        } else if (event.getEventType() == Event.TEXT_INPUT) {
            TextInputEvent textInputEvent = (TextInputEvent) event;
            String input = textInputEvent.getText();
            ctx.getGameListener().hideTextInput();
            if (layerManager != null) {
                // Empty input is dropped; the GUI's text input is hidden either way.
                if (input.length() > 0) {
                    textInputEvent.getListener().onTextEntered(input);
                }
                gui.hideTextInput();
            }
            return true;
        } else if (event.getEventType() == GameEvent.END_GAME) {
            // Ends the game with the event's message, then still passes the event to the layer
            // manager.
            GameEndEvent endEvent = (GameEndEvent) event;
            ctx.getGameListener().onEndGame(endEvent.getMessage());
        } else if (event.getEventType() == Event.START) {
            connectToInitialServer();
            return true;
        } else if (event.getEventType() == GameEvent.CONNECT_EVENT) {
            connectToServer();
            return true;
        } else if (event.getEventType() == GameEvent.DISCONNECTED_EVENT) {
            // Unless the defeat screen is shown, this covers the screen with a shade 4 pixels
            // larger than the screen and a disconnected icon; clicking the icon leaves the game.
            if (!finished) {
                V2d center = V2d.div(screenSize, 2);
                shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
                Button disconnectedIcon = new Button(ctx, new TextureInfo(CommonPack.DISCONNECTED), center);
                disconnectedIcon.getSpriteModel().setRequestedSize(UIHelper.getScaledIconSize(2));
                ctx.getLayerManager().getPopupLayer().addPlayable(shadow);
                ctx.getLayerManager().getPopupLayer().addPlayable(disconnectedIcon);
                disconnectedIcon.setOnClickListener(() -> {
                    ctx.getGameListener().onEndGame(null);
                    return true;
                });
            }
        } else if (event.getEventType() == 4) {
            UIEvent uiEvent = (UIEvent) event;
            if (openedWindow != null) {
                openedWindow.fling(uiEvent.getPosition(), uiEvent.getShiftedPosition());
            } else {
                gui.fling(uiEvent.getPosition(), uiEvent.getShiftedPosition());
            }
        } else if (event.getEventType() == Event.SINGLE_CLICK) {

            // Context buttons get the first chance at a click, tested at the shifted map position;
            // a hit clears them all.
            for (int i = 0; i < getContextButtons().size(); ++i) {
                Button b = getContextButtons().get(i);
                UIEvent uiEvent = (UIEvent) event;
                uiEvent.setShift(true);
                if (b.onEvent(event)) {
                    clearContextButtons();
                    return true;
                }
            }
            // In tile or unit editing the click is turned into a tile position and a marker is
            // drawn over it; unit editing also asks the server to inspect that tile. For example,
            // with 32-pixel tiles a click at (96,64) becomes tile (3,2) and, with a 64-pixel
            // marker, a marker centred at (128,96).
            if (ctx.getGameListener().getEditMode().equals(EditMode.Tiles) || ctx.getGameListener().getEditMode().equals(EditMode.Units)) {
                clearContextButtons();
                V2d tilePos = ((UIEvent) event).getShiftedPosition();
                tilePos.div(ClientGS.settings.TILE_SIZE);
                V2d inspectPos = new V2d(tilePos);
                tilePos.mul(ClientGS.settings.TILE_SIZE);
                tilePos.add(V2d.div(editModeSize, 2));
                if (tileField != null) {
                    ctx.getLayerManager().getForegroundLayer().remove(tileField);
                }
                tileField = new Icon(ctx, new TextureInfo(CommonPack.BUILD_FIELD), tilePos, editModeSize);
                ctx.getLayerManager().getForegroundLayer().addPlayable(tileField);
                if (ctx.getGameListener().getEditMode().equals(EditMode.Units)) {
                    sendPacket(new MMONetwork.PacketChatMsg("/inspect " + inspectPos));
                }
                return true;
            } else {
                // The map only gets the click when no layer used it and no popup or window is
                // visible.
                if (!layerManager.onEvent(event) && !layerManager.getPopupLayer().isVisible() && !layerManager.getWindowLayer().isVisible()) {
                    clearContextButtons();
                    if (buildField != null) {
                        // OK and cancel stand on the map, so they are hit at the map position, as
                        // the units are.
                        if ((okButton != null && okButton.onEvent(event)) || cancelButton.onEvent(event)) {
                            return true;
                        }
                        removeFieldUI();
                        // With a build field shown, a tap elsewhere moves the placement to the
                        // tapped tile and asks the server to check it again.
                        buildPos = ((UIEvent) event).getShiftedPosition();
                        buildPos.div(ClientGS.settings.TILE_SIZE);
                        sendPacket(new MMONetwork.PacketCheckValidBuildPosition(buildEntityId, buildPos));
                        return true;
                    }
                    if (tapToMove) {
                        V2d pos = ((UIEvent) event).getNotShiftedPosition();
                        // Taps in the bottom strip of the GUI margin height are ignored, measured
                        // in unshifted screen coordinates.
                        if (pos.getY() < screenSize.getY() - gui.getMargin()) {
                            if (!GS.isOmega() && ctx.getGameListener().isJoystickEnabled()) {
                                ArrayList<V2d> joyParam = gui.getJoystickParameters();
                                // Entry 0 of the joystick parameters serves as the area size, and
                                // entries 1 and 3 are the up and right arrow positions used in
                                // updateJoystick. The side of the screen the right arrow is on
                                // decides which way the x test points.
                                if (joyParam != null) {
                                    // taps inside the on-screen joystick area do not move the hero
                                    if ((joyParam.get(3).getX() > screenSize.getX() / 2 ? (pos.getX() > joyParam.get(3).getX() - joyParam.get(0).getX()) : (pos.getX() < joyParam.get(3).getX() + joyParam.get(0).getX())) && pos.getY() < joyParam.get(1).getY() + joyParam.get(0).getY()) {
                                        return true;
                                    }
                                }
                            }
                            V2d position = ((UIEvent) event).getShiftedPosition();
                            // The hero move target is sent in tile coordinates.
                            position.div(ClientGS.settings.TILE_SIZE);
                            if (client != null) {
                                sendPacket(new MMONetwork.PacketClickedMapPoint(position));
                            }
                        }
                    }
                }
                return true;
            }
        } else if (event.getEventType() == Event.TICK) {
            // Once a minute the accessibility value is compared with the one sent at login; if it
            // changed, the connection is closed, and the tick is queued again either way.
            if (!TextUtil.equals(accessibility, String.valueOf(ctx.getGameListener().getAccessibilityPrograms()))) {
                disconnect();
            }
            ctx.getTaskExecutor().addTask(this, GameEvent.TickEvent, 60000L);
        }
        return layerManager.onEvent(event);
    }

    public void setEditModeSize(V2d size) {
        editModeSize = size;
        L.d("set edit mode size=" + size.toString());
    }

    /**
     * Removes the current grid, then sets up the new mode. Leaving editing clears the foreground,
     * restores the fire button and toolbox, tells the server with an empty PacketEditMode and puts
     * back the quest icons the clear removed. Tile editing hides the fire button and toolbox and
     * draws the grid; unit editing uses a 32-pixel marker.
     */
    public void setEditMode(EditMode editMode) {
        for (Icon grid : grids) {
            ctx.getLayerManager().getForegroundLayer().remove(grid);
        }
        grids.clear();
        L.d("set edit mode=" + editMode.toString());
        if (editMode.equals(EditMode.None)) {
            if (tileField != null) {
                ctx.getLayerManager().getForegroundLayer().remove(tileField);
            }
            ctx.getLayerManager().getForegroundLayer().clear();
            layerManager.getHudLayer().addPlayable(fireButton);
            toolbox.setVisible(true);
            sendPacket(new MMONetwork.PacketEditMode());
            for (Icon questIcon : questPoints.values()) {
                ctx.getLayerManager().getForegroundLayer().addPlayable(questIcon);
            }
        } else if (editMode.equals(EditMode.Tiles)) {
            layerManager.getHudLayer().remove(fireButton);
            toolbox.close();
            showGrid();
            toolbox.setVisible(false);
        } else if (editMode.equals(EditMode.Units)) {
            setEditModeSize(ConstantV2d.V32);
            showGrid();
            toolbox.setVisible(false);
        }
    }

    /**
     * Draws one grid frame per big tile across the map's pixel size, each sized to one big tile;
     * for example a 1024-pixel-wide map with 256-pixel big tiles gets columns at x = 0, 256, 512
     * and 768.
     */
    private void showGrid() {
        V2d size = new V2d(tiledBackground.getBigTilePixelsSize());
        for (int x = 0; x < tiledBackground.getMapPixelSize().getX(); x += tiledBackground.getBigTilePixelsSize()) {
            for (int y = 0; y < tiledBackground.getMapPixelSize().getY(); y += tiledBackground.getBigTilePixelsSize()) {
                // Each frame is centred by adding half a big tile, in pixels, to the tile's
                // corner.
                Icon gridIcon = new Icon(ctx, new TextureInfo(CommonPack.BUILD_FIELD, 2), new V2d(x + ClientGS.settings.BIG_TILE_SIZE / 2 * ClientGS.settings.TILE_SIZE, y + ClientGS.settings.BIG_TILE_SIZE / 2 * ClientGS.settings.TILE_SIZE));
                gridIcon.getSpriteModel().setRequestedSize(size);
                grids.add(gridIcon);
                ctx.getLayerManager().getForegroundLayer().addPlayable(gridIcon);
            }
        }
    }


    /**
     * Lays everything out again for a new screen size. The popup layer is emptied, open windows
     * and conversations are refreshed, and the FPS counter is rebuilt at its new place. The arrows
     * are resized to the icon size, the defeat screen is recentred and the mini map is updated
     * once a map exists.
     */
    private void onScreenResize(ScreenResizeEvent event) {
        L.d("screen resize " + event.getSize());
        screenSize = event.getSize();
        ctx.getLayerManager().setScreenSize(screenSize);
        ctx.getLayerManager().getPopupLayer().clear();
        if (openedWindow != null) {
            openedWindow.refresh();
        }
        if (conversation != null) {
            conversation.screenResized(screenSize);
        }
        // The counter is replaced rather than moved; its position is 0.1 and 0.4 of the icon
        // width.
        if (showFps) {
            if (fps != null) {
                layerManager.getHudLayer().remove(fps);
            }
            fps = new FPS(ctx, new V2d());
            layerManager.getHudLayer().addPlayable(fps);
            fps.getSpriteModel().setPosition(new V2d(UIHelper.getIconSize().getX() * 0.1, UIHelper.getIconSize().getX() * 0.4));
        }

        V2d iconSize = UIHelper.getIconSize();
        rightButton.getSpriteModel().setRequestedSize(iconSize);
        leftButton.getSpriteModel().setRequestedSize(iconSize);
        downButton.getSpriteModel().setRequestedSize(iconSize);
        upButton.getSpriteModel().setRequestedSize(iconSize);

        gui.resize(screenSize);
        chatManager.setScreenSize(screenSize);
        gravepack.setScreenSize(screenSize);

        // Only the defeat screen sets endGameButton, so only it is recentred here.
        if (shadow != null && endGameButton != null) {
            V2d center = V2d.div(screenSize, 2);
            shadow.setPosition(center);
            endGameButton.setPosition(center);
            shadow.getSpriteModel().setRequestedSize(V2d.add(screenSize, 4));
        }
        updateJoystick();
        toolbox.show();
        if (miniMap != null && tiledBackground != null) {
            miniMap.update();
        }
    }

    /**
     * Entries 1 to 4 are the up, down, right and left arrow positions; an empty list leaves the
     * arrows where they are and does not update the input parameters.
     */
    private void updateJoystick() {
        ArrayList<V2d> joystickParameters = gui.getJoystickParameters();
        if (!joystickParameters.isEmpty()) {
            upButton.setPosition(joystickParameters.get(1));
            downButton.setPosition(joystickParameters.get(2));
            rightButton.setPosition(joystickParameters.get(3));
            leftButton.setPosition(joystickParameters.get(4));
            ctx.getGameListener().setUserInputParameters(joystickParameters);
        }
    }

    /**
     * Attacks are sent only after login.
     */
    private void attack() {
        if (logged) {
            sendPacket(new MMONetwork.PacketAttackHero());
        }
    }

    /**
     * Stops both clients on a separate thread, so this method returns without waiting for them.
     * Setting layerManager to null makes onEvent ignore all later events.
     */
    public void release() {
        L.d("scenario release");
        Thread stopThread = new Thread(() -> {
            if (client != null) {
                client.stop();
            }
            if (clientInitial != null) {
                clientInitial.stop();
            }
        });
        stopThread.start();
        layerManager.release();
        layerManager = null;
        entitiesPacketsListener.release();
        entitiesPacketsListener = null;
        packetListeners.clear();
    }

    /**
     * Shows the defeat screen once: a screen-sized shade and a defeat button four scaled icons
     * large, whose click leaves the game.
     */
    private void showEndGame() {
        if (!finished) {
            toolbox.close();
            finished = true;
            V2d center = V2d.div(screenSize, 2);
            shadow = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), center, V2d.add(screenSize, 4));
            endGameButton = new Button(ctx, new TextureInfo(CommonPack.DEFEATED), center);
            endGameButton.setSize(UIHelper.getScaledIconSize(4));
            endGameButton.setOnClickListener(() -> {
                ctx.getGameListener().onEndGame(null);
                return true;
            });
            layerManager.getPopupLayer().addPlayable(shadow);
            layerManager.getPopupLayer().addPlayable(endGameButton);
        }
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * Reads "maps/<name>.tileset" from the assets and closes the stream after reading.
     */
    private TiledBackground readTiledBackgroundLevel(String levelName) throws IOException {
        InputStream is = ctx.getFilesManager().openAssetsInputStream("maps/" + levelName + ".tileset");
        TiledBackground tiledBackground = TiledBackground.readTiledBackground(is, ClientGS.settings.TILE_SIZE, ClientGS.settings.BIG_TILE_SIZE);
        IOUtil.closeQuietly(is);
        return tiledBackground;
    }


    /**
     * Tells the server whether the player accepted or cancelled the conversation.
     */
    public void onConversationEnd(boolean accepted) {
        if (accepted) {
            sendPacket(new MMONetwork.PacketConversationFinished());
        } else {
            sendPacket(new MMONetwork.PacketConversationCancelled());
        }
    }

    private boolean lowFPSWarningDisplayed;
    private float effectsLevel;
    private int lowFPSCounter;

    /**
     * Counts calls made while FPS is below 25, and only at effects level 1; the warning shows on
     * the 120th such call and is stored so it never shows again. Faster frames do not reset the
     * counter. The local fps inside the block hides the field, so the later null check is on the
     * FPS widget.
     */
    public void preUpdate() {
        if (!lowFPSWarningDisplayed && effectsLevel == 1) {
            int fps = ctx.getGameListener().getFPS();
            if (fps < 25) {
                if (++lowFPSCounter == 120) {
                    ctx.getNotificationsManager().showNotification("low_fps", 1);
                    ctx.getFilesManager().saveSetting("low_fps_warning_displayed", "true");
                    lowFPSWarningDisplayed = true;
                }
            }
        }
        if (fps != null) {
            fps.countFPS();
        }
    }

    /**
     * Gives the game listener the joystick input area back, which onWindowOpened had set to null,
     * and refreshes the hero state.
     */
    public void onWindowClosed() {
        L.d("onWindowClosed");
        ctx.getGameListener().setUserInputParameters(gui.getJoystickParameters());
        openedWindow = null;
        gui.onWindowClosed();
        if (hero != null) {
            hero.refreshUnitState();
        }
    }

    /**
     * Null input parameters turn off joystick input while a window is open.
     */
    public void onWindowOpened() {
        ctx.getGameListener().setUserInputParameters(null);
        gui.onWindowOpened();
    }

    /**
     * Checks the window and popup layers, not openedWindow, so a GUI window opened without setting
     * the field still counts.
     */
    private boolean isOpenedWindow() {
        return ctx.getLayerManager().getWindowLayer().getContainedPlayables().size() > 0 || ctx.getLayerManager().getPopupLayer().getContainedPlayables().size() > 0;
    }

    public boolean closeForeground() {
        return closeForeground(true);
    }

    /**
     * Closes at most one level: popup, then GUI window, then openedWindow, and returns true if
     * something closed. With first false, clearing the popup does not stop the search, so a popup
     * and the next level can both close in one call.
     */
    private boolean closeForeground(boolean first) {
        if (!ctx.getLayerManager().getPopupLayer().getContainedPlayables().isEmpty()) {
            ctx.getLayerManager().getPopupLayer().clear();
            onWindowClosed();
            conversation = null;
            if (first) {
                return true;
            }
        }
        if (gui.close()) {
            return true;
        }
        if (openedWindow != null) {
            openedWindow.close();
            openedWindow = null;
            return true;
        }
        return false;
    }

    /**
     * Starts placement at the hero: offset plus center works out to the hero's sprite position.
     * For example a hero at (500,300) on an 800x600 screen gives (100,0) + (400,300) = (500,300).
     * That position is converted to map coordinates and sent for a validity check, so hero must
     * already be set.
     */
    public void onChooseBuildingPosition(int entityId) {
        closeForeground();
        buildEntityId = entityId;
        V2d center = V2d.div(screenSize, 2);
        float x = hero.getSpriteModel().getPosition().getX() - (screenSize.getX() / 2f);
        float y = hero.getSpriteModel().getPosition().getY() - (screenSize.getY() / 2f);
        V2d offset = new V2d(x, y);
        V2d mapCenter = V2d.add(offset, center);
        buildPos = SpriteModel.fromSpriteModelPosition(mapCenter);
        sendPacket(new MMONetwork.PacketCheckValidBuildPosition(buildEntityId, buildPos));
    }

    public boolean isNearHero(V2d position) {
        if (hero != null) {
            // "Near" means a distance below 20 in the units returned by hero.getPosition; without
            // a hero the answer is false.
            return Calculator.calcDistance(hero.getPosition(), position) < 20;
        }
        return false;
    }


    private boolean isTalking() {
        return conversation != null && !conversation.isClosed();
    }

    /**
     * Returns false and shows nothing while another conversation is open; callers such as the AFK
     * check use the result to decide whether to send their packet.
     */
    public boolean showConversation(GameContext ctx, ArrayList<Sentence> sentences, ConversationListener conversationListener) {
        if (isTalking()) {
            return false;
        }
        conversation = new Conversation(ctx, sentences, conversationListener);
        conversation.setEntityViewListener(this);
        return true;
    }

    public V2d getMapPixelSize() {
        return tiledBackground.getMapPixelSize();
    }

    /**
     * Uses TCP only; before connectToServer, and so during the constructor's settings push,
     * packets are dropped.
     */
    public void sendPacket(Object packet) {
        if (client != null) {
            client.sendTCP(packet);
        }
    }

    /**
     * Opens chat input with an optional prefilled text. A few slash commands are handled on the
     * client: /disconnect closes the connection, /gc runs garbage collection and /ss toggles
     * screenshot mode. /ms, accepted only for one fixed login, also toggles map screenshots and
     * raises the zoom-out limit to 20000. Anything else goes to the server as chat. Empty text and
     * a missing client do nothing.
     */
    public void openMessageInput(String initialText) {
        ctx.getGameListener().showTextInput(moderator ? TextInputType.UNLIMITED_TEXT : TextInputType.TEXT, text -> {
            gui.hideTextInput();
            if (client != null && text.length() > 0) {
                if (text.startsWith("/disconnect")) {
                    client.close();
                } else if (text.startsWith("/gc")) {
                    System.gc();
                } else if (text.startsWith("/ss")) {
                    gui.showEditButton(ClientGS.SCREENSHOTS);
                    ClientGS.SCREENSHOTS = !ClientGS.SCREENSHOTS;
                    gui.getChatManager().clear();
                } else if (text.startsWith("/ms") && userLogin.equals("example_admin")) {
                    gui.showEditButton(ClientGS.SCREENSHOTS);
                    ClientGS.SCREENSHOTS = !ClientGS.SCREENSHOTS;
                    ClientGS.MAP_SCREENSHOT = !ClientGS.MAP_SCREENSHOT;
                    gui.getChatManager().clear();
                    maxZoomOut = 20000;
                } else {
                    sendPacket(new MMONetwork.PacketChatMsg(text));
                }
            }
        }, "", initialText != null ? initialText : "");
    }

    private int playerLevel;

    @Override
    public int getLevel() {
        return playerLevel;
    }

    public Unit getHero() {
        return (Unit) hero;
    }

    /**
     * A null unit means the hero is gone: the client is stopped on a separate thread and the
     * defeat screen is shown.
     */
    public void setHero(Unit unit) {
        if (unit != null) {
            hero = unit;
            hero.hideLabel(true);
            gui.setHero(hero);
        } else {
            Thread stopThread = new Thread(() -> {
                if (client != null) {
                    client.stop();
                }
            });
            stopThread.start();
            showEndGame();
        }
    }

    public void openMessageNotification() {
        sendPacket(new MMONetwork.PacketMessageNotification());
    }

    public ClientItemManager getItemManager() {
        return itemManager;
    }

    /**
     * Entities are looked up in the entities listener's map by server id; the result is null for
     * unknown ids.
     */
    public EntityView getEntity(int entityId) {
        return entitiesPacketsListener.getEntityById(entityId);
    }

    public int getMargin() {
        return gui.getMargin();
    }

    public void setCurrentEntity(EntityView entityView) {
        currentEntity = entityView;
    }

    private void clearContextButtons() {
        contextButtons.clear();
    }

    public ArrayList<Button> getContextButtons() {
        return contextButtons;
    }

    public void getContextMenu(EntityView entityView) {
        sendPacket(new MMONetwork.PacketGetContextMenu(entityView.getUniqueId()));
    }

    /**
     * Remembers the entity so a player-info answer can open its view, then runs the action against
     * it.
     */
    public void execute(EntityView entityView, int actionId) {
        setCurrentEntity(entityView);
        executeContextMenuCommand(entityView, actionId, null);
    }

    /**
     * Looks the action up in the context-menu command table. "ask" confirms before sending the
     * follower command, through a conversation normally or a dialog in edit mode. "chat" opens
     * text input with translated initial text and label, with %PLAYER replaced by the entity's uid
     * with spaces as '+'. Actions with no table entry are sent to the server at once, using the
     * entity's unique id or, with no entity, the map position. Other first words do nothing.
     */
    private void executeContextMenuCommand(EntityView entityView, int actionId, V2d position) {
        ArrayList<String> cmd = ClientGS.settings.CONTEXT_MENU_COMMANDS.get(actionId);
        if (cmd != null) {
            switch (cmd.get(0)) {
                case "ask":
                    ArrayList<Sentence> sentences = new ArrayList<>();
                    String text = ctx.getNotificationsManager().getString(cmd.get(1));
                    sentences.add(new Sentence(false, text));
                    ConversationListener listener = accepted -> {
                        if (accepted) {
                            if (entityView != null) {
                                sendPacket(new MMONetwork.PacketFollowerCommandV2(entityView.getUniqueId(), actionId));
                            } else {
                                sendPacket(new MMONetwork.PacketFollowerCommand(position, actionId));
                            }
                        }
                    };
                    if (ctx.getGameListener().getEditMode() == EditMode.None) {
                        showConversation(ctx, sentences, listener);
                    } else {
                        ctx.getGameListener().confirmDialog(text, listener);
                    }
                    break;
                case "chat":
                    String initialText = cmd.size() > 1 ? ctx.getNotificationsManager().getString(cmd.get(1)) : "";
                    String label = cmd.size() > 2 ? ctx.getNotificationsManager().getString(cmd.get(2)) : "";
                    if (entityView != null) {
                        String player = entityView.getUId().replaceAll(" ", "+");
                        initialText = initialText.replace("%PLAYER", player);
                    }
                    ctx.getGameListener().showTextInput(moderator ? TextInputType.UNLIMITED_TEXT : TextInputType.TEXT, chatText -> {
                        sendPacket(new MMONetwork.PacketChatMsg(chatText));
                    }, label, initialText);
                    break;
            }
        } else {
            if (entityView != null) {
                sendPacket(new MMONetwork.PacketFollowerCommandV2(entityView.getUniqueId(), actionId));
            } else {
                sendPacket(new MMONetwork.PacketFollowerCommand(position, actionId));
            }
        }
    }

    /**
     * Builds a throwaway instance of the entity to get its stop-state texture and loads its packs.
     * The first '&'-separated animation is added as an extra pack, or used alone when the entity
     * has no texture. An unknown id is reported to analytics with the current stack trace, and
     * null is returned.
     */
    public TextureInfo getTexture(int entityId) {
        EntityView skeletonEntity = getEntity(entityId);
        if (skeletonEntity != null) {
            EntityView entity = skeletonEntity.create();
            entity.init(effectsManager);
            TextureInfo textureInfo = entity.getTextureInfo(UnitStateDefinitions.STOP);
            if (textureInfo != null) {
                for (Pack pack : textureInfo.getPacks()) {
                    ctx.getGameListener().loadEntityPack(entity, pack);
                }
                String animation = entity.getAnimation();
                if (animation != null) {
                    String[] animations = animation.split("&");
                    if (animations.length > 0) {
                        Icon animationPlayable = effectsManager.createAnimation(animations[0], null);
                        if (animationPlayable != null) {
                            textureInfo.getPacks().add(animationPlayable.getSpriteModel().getTextureInfo().getPack());
                            ctx.getGameListener().loadEntityPack(null, animationPlayable.getSpriteModel().getTextureInfo().getPack());
                        }
                    }
                }
            } else {
                String animation = entity.getAnimation();
                if (animation != null) {
                    String[] animations = animation.split("&");
                    if (animations.length > 0) {
                        Icon animationPlayable = effectsManager.createAnimation(animations[0], null);
                        if (animationPlayable != null) {
                            textureInfo = animationPlayable.getSpriteModel().getTextureInfo();
                            ctx.getGameListener().loadEntityPack(null, textureInfo.getPack());
                        }
                    }
                }
            }
            return textureInfo;
        } else {
            L.d("no texture for " + entityId);
            String info = "no texture for " + entityId + "\n";
            for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
                info += ste.toString() + "\n";
            }
            ctx.getGameListener().getAnalytics().trackError("warning", info);
        }
        return null;
    }

    /**
     * Closing the connection triggers the listener's disconnected callback, which shows the
     * overlay if logged in.
     */
    public void disconnect() {
        L.d("force disconnect");
        if (client != null) {
            client.close();
        }
    }

    /**
     * The world map is kept as openedWindow, so back and closeForeground close it like any other
     * window.
     */
    public void showWorldMap() {
        openedWindow = worldMap;
        worldMap.showWorldMap();
    }

    /**
     * Pinch zoom with no window open zooms the map; the first gesture after the zoom tip turns the
     * zoom buttons off and stores that. With a window open, the horizontal amount becomes a fling
     * instead: 0.5 gives a fling vector of (50,0) at the gesture position.
     */
    public void gestureZoom(float amountX, float ignore, int posX, int posY) {
        if (!isOpenedWindow()) {
            ctx.getGameListener().zoom(amountX);
            if (firstTimeZoom) {
                firstTimeZoom = false;
                FilesManager fm = ctx.getFilesManager();
                if (fm != null) {
                    fm.saveSetting("zoom_buttons", "false");
                    gui.showZoomButtons(false);
                }
            }
        } else {
            if (openedWindow != null) {
                openedWindow.fling(new V2d(amountX * 100, 0), new V2d(posX, posY));
            } else {
                gui.fling(new V2d(amountX * 100, 0), new V2d(posX, posY));
            }
        }
    }

    public EffectsManager getEffectsManager() {
        return effectsManager;
    }

    /**
     * Keyboard shortcuts: f or space fire, + and - zoom by 50, m and i toggle the world map and
     * inventory, and 1 to 6 pick toolbox slots. w, a, s and d move the active widget by one unit
     * and log its position and size.
     */
    public void keyTyped(char character) {
        switch (character) {
            case 'f':
            case ' ':
                fireButton.click();
                break;
            case '=':
            case '+':
                ctx.getGameListener().zoom(-50);
                break;
            case '_':
            case '-':
                ctx.getGameListener().zoom(50);
                break;
            case 'm':
                if (!isOpenedWindow()) {
                    showWorldMap();
                } else {
                    closeForeground();
                }
                break;
            case 'i':
                if (!isOpenedWindow()) {
                    gui.openWindow("inventory");
                } else {
                    closeForeground();
                }
                break;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
                // Digits map to zero-based slots: '3' - '1' gives slot 2.
                gui.getToolbox().activate(character - '1');
                break;
            case 'w':
            case 'a':
            case 's':
            case 'd':
                if (ctx.getActiveWidget() != null) {
                    V2d vec;
                    if (character == 'w') {
                        vec = new V2d(0, 1);
                    } else if (character == 's') {
                        vec = new V2d(0, -1);
                    } else if (character == 'a') {
                        vec = new V2d(-1, 0);
                    } else {
                        vec = new V2d(1, 0);
                    }
                    SpriteModel spriteModel = ctx.getActiveWidget().getSpriteModel();
                    spriteModel.getPosition().add(vec);
                    L.d("pos=" + spriteModel.getPosition() + " size=" + spriteModel.getRequestedSize());
                    TextInfo textInfo = spriteModel.getTextInfo();
                    // After moving a widget its text's private data is set to null.
                    if (textInfo != null) {
                        spriteModel.getTextInfo().setPrivateData(null);
                    }
                }
                break;
        }
    }
}
