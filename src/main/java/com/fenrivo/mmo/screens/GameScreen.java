/*
 * Runs the in-game libGDX screen. show() loads the tile, object and HUD atlases, the fonts and a
 * colour-matrix shader, builds the HUD and world cameras, and routes touch, gesture and key input
 * into a TaskExecutor that feeds the Scenario. Each render() first drains that queue and updates
 * sprite positions. It then draws the cached tile layers, entities, particle effects, lights,
 * context buttons and a HUD that is re-rendered into a frame buffer at most every 300 ms. The
 * Scenario calls back through GameListener for lights, effects, text input, editors and dialogs.
 * Atlas regions and font caches are resolved lazily into each Pack's or TextInfo's private data
 * and released in hide().
 */
package com.fenrivo.mmo.screens;

import box2dLight.Light;
import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.pay.ItemAlreadyOwnedException;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.Logger;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import net.iharder.Base64;
import com.fenrivo.mmo.GameEffect;
import com.fenrivo.mmo.GameParticleEffect;
import com.fenrivo.mmo.GdxEffectsManager;
import com.fenrivo.mmo.GdxTextsManager;
import com.fenrivo.mmo.GdxWindow;
import com.fenrivo.mmo.MyGestureDetector;
import com.fenrivo.mmo.client.Analytics;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientItemManager;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.ConversationListener;
import com.fenrivo.mmo.client.EditMode;
import com.fenrivo.mmo.client.EntityView;
import com.fenrivo.mmo.client.EntityViewListener;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.GameLight;
import com.fenrivo.mmo.client.GameListener;
import com.fenrivo.mmo.client.Scenario;
import com.fenrivo.mmo.client.TextInputListener;
import com.fenrivo.mmo.client.TextInputType;
import com.fenrivo.mmo.client.TexturePack;
import com.fenrivo.mmo.client.UIHelper;
import com.fenrivo.mmo.client.UIWindowListener;
import com.fenrivo.mmo.client.effects.EffectsManager;
import com.fenrivo.mmo.client.effects.NotificationsManager;
import com.fenrivo.mmo.client.entities.Unit;
import com.fenrivo.mmo.client.event.JoystickEvent;
import com.fenrivo.mmo.client.event.ScreenResizeEvent;
import com.fenrivo.mmo.client.event.TextInputEvent;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.omega.OmegaPack;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.windows.ItemDescription;
import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.network.GameColor;
import com.fenrivo.mmo.common.network.InitialNetwork;
import com.fenrivo.mmo.common.network.PurchaseNetwork;
import com.fenrivo.mmo.common.network.ServerAddress;
import com.fenrivo.mmo.common.task.TaskExecutor;
import com.fenrivo.mmo.common.tiles.BigTile;
import com.fenrivo.mmo.common.tiles.Tile;
import com.fenrivo.mmo.common.tiles.TiledBackground;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;
import com.fenrivo.mmo.rtl.RtlController;
import com.fenrivo.mmo.rtl.RtlFreeTypeFontGenerator;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import de.calronex.gdxgameanalytics.GameAnalytics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One object serves as the screen, the input processor, the game listener and the analytics sink:
 * getAnalytics() returns this, and the InputMultiplexer built in show() passes keys and raw
 * touches here after the stage has had them. The batches, cameras, atlases and mapEditor stay null
 * until show() runs, and hide() disposes them again, so the render and input paths rely on show()
 * having been called.
 */
class GameScreen extends CustomSizeScreen implements GameListener, InputProcessor, Analytics {
    /**
     * A store receipt that waits until the purchase server acknowledges it. The list of these is
     * written with libGDX Json into the "orders" setting. When a reply arrives,
     * sendPurchaseToServer finds the entry by comparing both fields.
     */
    static class PurchaseData {
        public String signedData;
        public String signature;

        /**
         * No-argument constructor, so the Json reader can instantiate entries when the saved
         * "orders" list is read back in the GameScreen constructor.
         */
        public PurchaseData() {
        }

        public PurchaseData(String signedData, String signature) {
            this.signedData = signedData;
            this.signature = signature;
        }
    }

    /**
     * Integer camera centre, refreshed at the start of each frame. Together with cameraSize it
     * forms the rectangle used to cull entities, effects and foreground playables.
     */
    private final V2f cameraPosition = new V2f();
    /**
     * Viewport size times zoom, enlarged by 10% so that sprites straddling the edge are not
     * culled. For example, an 800x480 view at zoom 1 gives 880x528.
     */
    private final V2d cameraSize = new V2d();
    /**
     * Unit and special atlases loaded on demand by loadEntityPack or loadAllUnitsAtlases, keyed by
     * atlas name or by unit spec. hide() disposes every one of them.
     */
    private final HashMap<String, FastTextureAtlas> atlases = new HashMap<>();
    // tile tables are indexed by (terrainId + 128) * 200 + subtype
    private final FastTextureAtlas.FastAtlasRegion[] tilesForeTable = new FastTextureAtlas.FastAtlasRegion[51200];
    /**
     * Both tile tables follow the indexing noted above. Terrain ids -128..127 map to 256 blocks of
     * 200 subtypes, which gives 256*200 = 51200 slots. For example, terrain 5 subtype 3 sits at
     * 133*200+3 = 26603.
     */
    private final FastTextureAtlas.FastAtlasRegion[] tilesBackTable = new FastTextureAtlas.FastAtlasRegion[51200];
    /**
     * Ground images, indexed directly by the number after "grounds/" in the back atlases' region
     * names. createBackgroundCache looks them up by a big tile's ground type, and dragTile looks
     * them up by tileId when terrainId is -1.
     */
    private final FastTextureAtlas.FastAtlasRegion[] tilesGroundsTable = new FastTextureAtlas.FastAtlasRegion[100];
    /**
     * Generated fonts keyed by the id that getFont builds. Each distinct combination of file,
     * size, colour, border, spacing and shadow is therefore generated once and reused until
     * hide().
     */
    private final HashMap<String, BitmapFont> fonts = new HashMap<>();
    /**
     * Scratch colour, reused whenever an ARGB int is converted for text drawing or for the text
     * input bar.
     */
    private final Color color = new Color();
    /**
     * Camera centre at the last cache check. It starts at -1 and registerTiledBackground resets it
     * to -1, so the next frame always differs from it and runs mapRefresh.
     */
    private final V2f centralBigTilePos = new V2f(-1.0F);
    /**
     * Fonts for text that contains characters outside ALL_CHARACTERS. Each is built from that
     * text's own characters, so it cannot be shared through the fonts map. getFont keeps only the
     * newest of them and disposes older ones.
     */
    private final ArrayList<BitmapFont> exoticFonts = new ArrayList<>();
    /**
     * One FreeType generator per font file name. getFont adds the entries, show() reuses the
     * default bold one for labelFont, and hide() disposes all of them.
     */
    private final HashMap<String, FreeTypeFontGenerator> fontGenerators = new HashMap<>();
    /**
     * Scratch origin, reset to zero before each top-level HUD playable is drawn.
     */
    private final V2f pos = new V2f();
    /**
     * Point lights waiting to be rendered. render creates each light's box2dLight object the first
     * time it is drawn.
     */
    private final ArrayList<GameLight> lights = new ArrayList<>();
    private MMOGame game;
    private SpriteBatch hudBatch;
    private SpriteBatch batch;
    private GameContext ctx;
    private OrthographicCamera hudCam;
    private OrthographicCamera cam;
    private TaskExecutor taskExecutor;
    private Scenario scenario;
    private final FilesManager fileManager;
    private NotificationsManager notificationsManager;
    private TiledBackground tiledBackground;
    private final String login;
    private String password;
    private boolean sentInitialScreenSize;
    /**
     * Scratch result of the latest position computation in drawGamePlayable, drawEntity and
     * drawModel. Each call overwrites it and reads it only within that call.
     */
    private V2f position = new V2f();

    private int width;
    private int height;
    /**
     * Screen width stored by resize(). While it is still 0, before the first resize,
     * sendInitialScreenSize does nothing.
     */
    private float right;
    private BitmapFont fallbackFont;
    private BitmapFont labelFont;
    private FastTextureAtlas tilesForeAtlas;
    private ArrayList<FastTextureAtlas> tilesBackAtlases;
    private FastTextureAtlas hudAtlas;
    private FastTextureAtlas objectsAtlas;
    /**
     * Tile sprites for the foreground and background layers are compiled into these caches once
     * per visible tile range and then replayed every frame with one draw call. The ids stay -1
     * until the first cache is built.
     */
    private SpriteCache foregroundCache;
    private SpriteCache backgroundCache;
    private int backgroundCacheId = -1;
    private int foregroundCacheId = -1;
    /**
     * Column-major staging array for the 4x4 part of a pack's colour matrix, filled before it is
     * loaded into matrix for the shader.
     */
    private final float[] mm = new float[16];
    private final Matrix4 matrix = new Matrix4();
    /**
     * Time in ms of the last HUD render into fb. A value of -1 or 0 makes the next frame redraw,
     * because the 300 ms check passes at once.
     */
    private long lastHudDraw = -1;
    /**
     * Off-screen copy of the HUD layer. resize() recreates it at the new screen size.
     */
    private FrameBuffer fb;
    /**
     * World units spanned by the longer screen side. show() reads it from the "screen_size"
     * setting, and zoom() changes and saves it.
     */
    private int visibleWorldWidth;
    private final Color borderColor = new Color();
    private FastTextureAtlas.FastAtlasRegion inputTexture;
    private FastTextureAtlas.FastAtlasRegion inputClose;
    private boolean textInputVisible = false;
    private String inputText = "";
    private TextInputListener textInputListener;
    /**
     * Joystick layout from setUserInputParameters. Entry 0 is the size of every button, and
     * entries 1-4 (plus 5-8 when present) are the button positions read by notInJoystick and joy.
     */
    private List<V2d> joystickParameters;
    private ShaderProgram gameShader;
    private TextInputType textInputType;
    private String textInputLabel;
    /**
     * Big-tile range [start, end) covered by the current tile caches. mapRefresh stores it so that
     * the caches are rebuilt only when the range changes.
     */
    private int prevStartX;
    private int prevStartY;
    private int prevEndX;
    private int prevEndY;
    private int textInputHeight;
    private int textInputFontColor;
    private String textInputFont;
    /**
     * Error texts already reported, capped at 100 entries. trackError sends each distinct message
     * only once while it is still in this list.
     */
    private final ArrayList<String> lastErrors = new ArrayList<>();
    private String mapName = "";
    private boolean joystickEnabled;
    private TextureRegion markup;
    private RayHandler rayHandler;
    private BuiltInMapEditor mapEditor;
    private ChatWindow chatWindow;
    private final HashMap<String, ParticleEffectPool> effectsPool = new HashMap<>();
    private final Array<GameEffect> backgroundEffects = new Array<>();
    private final Array<GameEffect> foregroundEffects = new Array<>();
    /**
     * Guards pause() so it ends the game only once until resume(). The purchase flows set it
     * before opening the store, so the pause that the store causes does not return the player to
     * the login screen.
     */
    private boolean alreadyPaused;
    /**
     * Tile and entity being dragged in the map editor. They are drawn at their snapped position on
     * top of the map until dragTile or dragEntity receives (-1, -1).
     */
    private FastTextureAtlas.FastAtlasRegion currentTile;
    private EntityView currentEntity;
    int currentTileX, currentTileY;
    /**
     * Free camera centre used while an edit mode is active. When it is null, getCameraCenter
     * follows the hero.
     */
    private V2f pan;

    /**
     * The pointer that last hit a joystick button, or -1. While it is set, fling and zoom gestures
     * are ignored, and touchUp treats its release as a stop.
     */
    private int joystickPointer = -1;
    /**
     * Last touch-down screen position of pointers 0 and 1. touchUp reuses it because the release
     * event's own coordinates are not used.
     */
    private final V2d[] pointers = {new V2d(), new V2d()};
    private ArrayList<PurchaseData> purchases;
    /**
     * Countdown of screenshots to take. keyDown sets it to 2; the first frame is then saved
     * without the HUD and the next one with it.
     */
    private int screenshot;
    private boolean showShadows = true;
    private Dialog dialog;
    /**
     * Currently open editor window. The editor windows are only created while this is null, and
     * resize() clears the stage when it is set.
     */
    private GdxWindow window;
    /**
     * Set by resize() so that the next render resets the GL viewport to the new size exactly once.
     */
    private boolean resized = true;

    /**
     * Loads pending receipts from the "orders" setting and resends each one. A purchase that was
     * saved but not acknowledged before the app closed is therefore retried when the next game
     * screen is created. A null parse result is replaced by an empty list.
     */
    GameScreen(MMOGame game, String login, String password) {
        this.game = game;
        this.login = login;
        this.password = password;
        L.d("NEW GAME SCREEN");
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().setCrashData("user", login);
        }
        fileManager = game.getFileManager();
        Json gson = new Json();
        purchases = gson.fromJson(ArrayList.class, fileManager.readSetting("orders", ""));
        if (purchases == null) {
            purchases = new ArrayList<>();
        } else {
            for (PurchaseData purchase : purchases) {
                sendPurchaseToServer(purchase.signedData, purchase.signature);
            }
        }
    }

    @Override
    public void show() {
        // Pack region caches from a previous session point into atlases that have since been
        // disposed, so they are cleared before anything is drawn. The cache ids and the HUD timer
        // are reset for the same reason.
        clearPacks();
        alreadyPaused = false;
        backgroundCacheId = -1;
        foregroundCacheId = -1;
        lastHudDraw = -1;

        L.d(" state SHOW");

        // The vertex shader only passes data through. The fragment shader multiplies the tinted
        // texel by the colorMatrix uniform and adds colorOffset; applyShader fills both from a
        // pack's 20-value colour matrix.
        gameShader = new ShaderProgram(
                "attribute vec4 a_position;\n" +
                        "attribute vec4 a_color;\n" +
                        "attribute vec2 a_texCoord0;\n" +
                        "\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    v_color = a_color;\n" +
                        "    v_texCoords = a_texCoord0;\n" +
                        "    gl_Position = u_projTrans * a_position;\n" +
                        "}",
                "#ifdef GL_ES\n" +
                        "    precision mediump float;\n" +
                        "#endif\n" +
                        "\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "uniform sampler2D u_texture;\n" +
                        "uniform mat4 colorMatrix;\n" +
                        "uniform vec4 colorOffset;\n" +
                        "\n" +
                        "void main() {\n" +
                        "  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n" +
                        "  gl_FragColor = (colorMatrix * c) + colorOffset;\n" +
                        "}"
        );

        Gdx.input.setOnscreenKeyboardVisible(false);
        L.d("create");

        // Each cache holds up to 8191 sprites with indices enabled. The whole visible tile range
        // of one layer goes into a single cache.
        foregroundCache = new SpriteCache(8191, true);
        backgroundCache = new SpriteCache(8191, true);

        long time = Calendar.getInstance().getTimeInMillis();
        // The foreground tile atlas is not loaded in MMORTS mode. A null tilesForeAtlas later
        // skips building and drawing the foreground cache.
        if (!GS.isMMORTS()) {
            tilesForeAtlas = new FastTextureAtlas("atlases/tiles_fore.atlas", ClientGS.settings.ANTIALIASING);
        }

        tilesBackAtlases = new ArrayList<>();
        tilesBackAtlases.add(new FastTextureAtlas("atlases/tiles_back.atlas", ClientGS.settings.ANTIALIASING));
        // The extra background atlases tiles_back1..4 are added only when their .zktx texture file
        // exists, so missing numbers are skipped.
        for (int i = 1; i < 5; i++) {
            if (Gdx.files.internal("atlases/tiles_back" + i + ".zktx").exists()) {
                tilesBackAtlases.add(new FastTextureAtlas("atlases/tiles_back" + i + ".atlas", ClientGS.settings.ANTIALIASING));
            }
        }

        hudAtlas = game.getHudAtlas();
        objectsAtlas = new FastTextureAtlas("atlases/objects.atlas", ClientGS.settings.ANTIALIASING);
        L.d("loading atlases time=" + (Calendar.getInstance().getTimeInMillis() - time));
        inputTexture = hudAtlas.findRegion("textinput");
        // Frame 14 of the "ui_controlls" strip is used as the close icon drawn at the right of the
        // text input bar.
        inputClose = hudAtlas.findRegions("ui_controlls").get(14);
        // The editor grid marker is region "0" of the back atlases. If several back atlases
        // contain it, the last one in list order wins.
        for (FastTextureAtlas tilesBackAtlas : tilesBackAtlases) {
            Array<FastTextureAtlas.FastAtlasRegion> regions = tilesBackAtlas.findRegions("0");
            if (regions != null) {
                markup = regions.get(0);
            }
        }
        time = Calendar.getInstance().getTimeInMillis();

        int maxTileId = 0;
        if (tilesForeAtlas != null) {
            // Region names in the fore atlas are numeric terrain ids, and each frame index of a
            // region becomes a subtype slot. A name that is not a number makes Integer.parseInt
            // throw, which aborts show().
            for (String name : tilesForeAtlas.getRegions()) {
                Array<FastTextureAtlas.FastAtlasRegion> region = tilesForeAtlas.findRegions(name);
                int terrainId = Integer.parseInt(name);
                for (int i = 0; i < region.size; i++) {
                    tilesForeTable[(terrainId + 128) * 200 + i] = region.get(i);
                    if (i > maxTileId) {
                        maxTileId = i;
                    }
                }
            }
        }

        // Regions named "grounds/<n>" go to the ground table at index n, and only their first
        // frame is used. All other regions fill the back table the same way the foreground table
        // is filled.
        for (FastTextureAtlas tilesBackAtlas : tilesBackAtlases) {
            for (String name : tilesBackAtlas.getRegions()) {
                Array<FastTextureAtlas.FastAtlasRegion> region = tilesBackAtlas.findRegions(name);
                if (name.startsWith("grounds/")) {
                    int groundId = Integer.parseInt(name.replace("grounds/", ""));
                    tilesGroundsTable[groundId] = region.get(0);
                } else {
                    int terrainId = Integer.parseInt(name);
                    for (int i = 0; i < region.size; i++) {
                        tilesBackTable[(terrainId + 128) * 200 + i] = region.get(i);
                        if (i > maxTileId) {
                            maxTileId = i;
                        }
                    }
                }
            }
        }
        L.d("loading tiles=" + (Calendar.getInstance().getTimeInMillis() - time));
        joystickEnabled = Boolean.parseBoolean(fileManager.readSetting("joystick", "false"));
        // The saved zoom is restored here. Without a saved setting, the default viewport size is
        // used.
        visibleWorldWidth = Integer.parseInt(fileManager.readSetting("screen_size", String.valueOf(ClientGS.settings.DEFAULT_VIEWPORT_SIZE)));
        ServerAddress serverAddress = new ServerAddress(ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
        L.d("initial visibleWorldWidth=" + visibleWorldWidth);
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().setCrashData("server", ClientGS.SERVER_ADDRESS + ":" + ClientGS.SERVER_PORT);
        }
        hudBatch = new SpriteBatch();
        batch = new SpriteBatch();
        notificationsManager = game.getNotificationManager();
        ctx = new GameContext(this);

        float w = Gdx.graphics.getWidth();
        float h = Gdx.graphics.getHeight();
        // The HUD camera maps one unit to one pixel, with the origin at the bottom-left corner of
        // the screen.
        hudCam = new OrthographicCamera(w, h);
        hudCam.position.set(hudCam.viewportWidth / 2f, hudCam.viewportHeight / 2f, 0);
        hudCam.update();

        // At this point the world camera spans visibleWorldWidth horizontally. resize() later
        // assigns it to the longer screen side instead.
        cam = new OrthographicCamera(visibleWorldWidth, visibleWorldWidth * h / w);
        // fallbackFont is built first because getFont stores its generator in fontGenerators under
        // the default bold font's name, and the labelFont setup below looks that name up.
        // fallbackFont is also what getFont returns when font generation fails.
        fallbackFont = getFont(ClientGS.settings.DEFAULT_BOLD_FONT, !GS.isMMORTS() ? 12 : 15, Color.WHITE, Color.CLEAR, 0, ClientGS.settings.LABEL_CHARACTERS, null);
        fallbackFont.getData().markupEnabled = true;
        FreeTypeFontGenerator.setMaxTextureSize(4096);
        FreeTypeFontGenerator generator = fontGenerators.get(ClientGS.settings.DEFAULT_BOLD_FONT);
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Label font filtering and size depend on the game mode. FT gets linear filtering, MMORTS
        // gets a 6 px monospaced font, and the other modes get a bordered font whose border is a
        // tenth of its size.
        parameter.magFilter = GS.isFT() ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest;
        parameter.minFilter = parameter.magFilter;

        parameter.characters = ClientGS.settings.ALL_CHARACTERS;
        parameter.color = Color.WHITE;
        if (GS.isMMORTS()) {
            parameter.size = 6;
            parameter.mono = true;
        } else {
            parameter.size = GS.isFT() ? 15 : 8;
            parameter.borderColor = Color.BLACK;
            parameter.borderWidth = parameter.size / 10f;
        }

        labelFont = generator.generateFont(parameter);
        labelFont.getData().markupEnabled = true;
        taskExecutor = new TaskExecutor();
        ctx.setTaskExecutor(taskExecutor);

        // The Scenario receives the login and the server address. The input handlers below reach
        // it through taskExecutor rather than directly, so their events are processed on the
        // render thread when render() calls execute().
        scenario = new Scenario(ctx, login, password, serverAddress);

        // Processor order matters. The stage sees input first, so open dialogs consume their
        // touches; then come this screen's key and raw touch handlers, and then the gesture
        // detector.
        InputMultiplexer im = new InputMultiplexer();
        final MyGestureDetector gd = new MyGestureDetector(new MyGestureDetector.GestureAdapter() {
            @Override
            public boolean touchDown(float x, float y, int pointer, int button) {
                if (taskExecutor != null) {
                    // Only pointers 0 and 1 are tracked. A touch either becomes a game touch,
                    // recorded in pointers for touchUp, or, when joystick mode is on, a press on a
                    // joystick button.
                    if (pointer < 2) {
                        // libGDX input y grows downward, so it is flipped to the bottom-left
                        // origin of the HUD camera. For example, y 100 on a 1080 px screen becomes
                        // 980.
                        V2d pos = new V2d(x, Gdx.graphics.getHeight() - y);
                        if (notInJoystick(pos)) {
                            V2d gameWorldPos = clickToWorldPos(pos);
                            taskExecutor.addTask(scenario, new UIEvent(3, pos, gameWorldPos), -1);
                            lastHudDraw = 0;
                            pointers[pointer] = pos;
                        } else if (joystickEnabled) {
                            joy(pos, pointer);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean fling(float velocityX, float velocityY, int button, float x, float y) {
                // Flings are ignored while a joystick button is held, so dragging across the
                // joystick does not also produce a fling event.
                if (joystickPointer == -1 && taskExecutor != null) {
                    taskExecutor.addTask(scenario, new UIEvent(4, new V2d(velocityX, velocityY), new V2d(x, Gdx.graphics.getHeight() - y)), -1);
                }
                return true;
            }

            @Override
            public boolean zoom(float initialDistance, float distance) {
                if (joystickPointer == -1) {
                    // Spreading the fingers gives a negative delta, which becomes a zoom step of
                    // delta/30. For example, 300 px of spread yields -10.
                    float delta = (initialDistance - distance);
                    if (scenario != null) {
                        scenario.gestureZoom(delta / 30f, 0f, 0, 0);
                    }

                }
                return true;
            }

            @Override
            public boolean tap(float screenX, float screenY, int count, int button) {
                if (taskExecutor != null) {
                    V2d pos = new V2d(screenX, Gdx.graphics.getHeight() - screenY);
                    // A tap in the square of side textInputHeight at the top-right of the input
                    // bar closes the bar and sends an empty TextInputEvent. For example, with
                    // width 1920, height 1080, textInputHeight 80 and no top margin, a tap hits it
                    // when x > 1840 and y > 1000.
                    if (textInputVisible && (pos.getX() > width - textInputHeight) && (pos.getY() > height - textInputHeight - UIHelper.getTopMargin())) {
                        hideTextInput();
                        lastHudDraw = 0;
                        taskExecutor.addTask(scenario, new TextInputEvent("", textInputListener), 0);
                        return true;
                    } else {
                        if (notInJoystick(pos)) {
                            V2d gameWorldPos = clickToWorldPos(pos);
                            // The map editor sees every tap first. The same tap is still queued as
                            // a SINGLE_CLICK for the scenario.
                            mapEditor.click(gameWorldPos, button);
                            taskExecutor.addTask(scenario, new UIEvent(Event.SINGLE_CLICK, pos, gameWorldPos), -1);
                            lastHudDraw = 0;
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean longPress(float screenX, float screenY) {
                // Outside edit mode, a long press becomes a LONG_CLICK event. In tile edit mode it
                // instead selects and erases the tile under the finger, and returns false.
                if (mapEditor.getEditMode().equals(EditMode.None)) {
                    V2d pos = new V2d(screenX, Gdx.graphics.getHeight() - screenY);
                    if (notInJoystick(pos)) {
                        L.d("long press!" + pos + " " + clickToWorldPos(pos));
                        if (taskExecutor != null) {
                            taskExecutor.addTask(scenario, new UIEvent(Event.LONG_CLICK, pos, clickToWorldPos(pos)), -1);
                        }
                        lastHudDraw = 0;
                        return true;
                    }
                } else if (mapEditor.getEditMode().equals(EditMode.Tiles)) {
                    V2d pos = new V2d(screenX, Gdx.graphics.getHeight() - screenY);
                    V2d gameWorldPos = clickToWorldPos(pos);
                    mapEditor.click(gameWorldPos, 0);
                    mapEditor.eraseTile();
                }
                return false;
            }

            @Override
            public boolean pan(float x, float y, float deltaX, float deltaY) {
                // Panning moves the free camera only in edit modes. The first pan event just seeds
                // pan with the hero's position; later events shift it by -deltaX and +deltaY.
                // Because screen y points down and world y points up, the map follows the finger
                // on both axes.
                if (!mapEditor.getEditMode().equals(EditMode.None)) {
                    if (pan == null) {
                        if (scenario != null && scenario.getHero() != null) {
                            pan = new V2f(scenario.getHero().getSpriteModel().getPosition());
                        } else {
                            return false;
                        }
                    } else {
                        pan.add(-deltaX, deltaY);
                    }
                    return true;
                }
                return false;
            }
        });

        im.addProcessor(game.getStage());
        im.addProcessor(this);
        im.addProcessor(gd);

        Gdx.input.setInputProcessor(im);
        // BACK is caught so that keyUp can turn it into a KEY_BACK event for the scenario.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // The editor is built last because it needs the back atlases, the grid marker,
        // objectsAtlas and labelFont created above.
        mapEditor = new BuiltInMapEditor(this, game, tilesBackAtlases, scenario, markup, objectsAtlas, labelFont);
    }

    /**
     * Returns true when any character lies in the Arabic block U+0600..U+06FF. drawTextInput uses
     * it to suppress both the blinking cursor and the '>' prompt.
     */
    private boolean isRTL(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x600 && c <= 0x6ff) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a font that can render text. The first Arabic character (including presentation
     * forms U+FE70..U+FEFF) switches to the "Arabic" file with an RTL generator. The first other
     * character outside ALL_CHARACTERS switches to the fallback font, built only from the text's
     * own characters. A font file in local storage takes precedence over the bundled one. Regular
     * fonts are cached by id; exotic ones are regenerated on every call. If generation fails, the
     * failure is reported and fallbackFont is returned.
     */
    public BitmapFont getFont(String name, int size, Color color, Color borderColor, float spaceBetweenLines, String text, V2f shadow) {
        String fontFileName = name == null || name.equals("") ? ClientGS.settings.DEFAULT_FONT : name;
        boolean exoticLanguage = false;
        boolean RTL = false;

        // The scan stops at the first deciding character, so text mixing Arabic with other
        // uncovered characters is classified by whichever comes first.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 0x600 && c <= 0x6ff)  //arabic
                    || (c >= 0xfe70 && c <= 0xfeff)) { //arabic shapes
                RTL = true;
                fontFileName = "Arabic";
                break;
            }
            else if (!Character.isWhitespace(c) && !ClientGS.settings.ALL_CHARACTERS.contains(Character.toString(text.charAt(i)))) {
                exoticLanguage = true;
                fontFileName = ClientGS.settings.FALLBACK_FONT;
                break;
            }
        }
        // RTL text overrides the caller's spacing with -0.3, which makes parameter.spaceY below
        // equal to -0.3 times the size. For example, size 20 gives -6.
        if (RTL) {
            spaceBetweenLines = -0.3f;
        }
        // The id joins the file, size, colours and spacing, followed by either the shadow or the
        // RTL flag. For example, an unshadowed font with spacing 0 ends in "_0.0false".
        String fontId = fontFileName + "_" + size + "_" + color.toString() + "_" + borderColor.toString() + "_" + spaceBetweenLines + (shadow != null ? "_" + shadow : "" + RTL);
        // Exotic text always regenerates its font, because the character set depends on the text
        // itself. For all other fonts the id serves as the cache key.
        if (exoticLanguage || fonts.get(fontId) == null) {
            FreeTypeFontGenerator.setMaxTextureSize(4096);
            FreeTypeFontGenerator generator = fontGenerators.get(fontFileName);
            if (generator == null) {
                String fontPath = "fonts/" + fontFileName + ".ttf";
                if (RTL) {
                    generator = new RtlFreeTypeFontGenerator(Gdx.files.local(fontPath).exists() ? Gdx.files.local(fontPath) : Gdx.files.internal(fontPath));
                } else {
                    generator = new FreeTypeFontGenerator(Gdx.files.local(fontPath).exists() ? Gdx.files.local(fontPath) : Gdx.files.internal(fontPath));
                }
                fontGenerators.put(fontFileName, generator);
            }
            FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
            parameter.magFilter = Texture.TextureFilter.Linear;
            parameter.minFilter = Texture.TextureFilter.Linear;
            parameter.mono = true;

            if (RTL) {
                // For RTL text, the default FreeType character set is extended with every RTL
                // glyph that RtlController provides.
                parameter.characters = parameter.characters + RtlController.getInstance().getAllRtlChars();
            } else {
                parameter.characters = exoticLanguage ? TextUtil.uniqueString(text) : ClientGS.settings.ALL_CHARACTERS;
            }
            // Shadow offsets are fractions of the font size, truncated to whole pixels. For
            // example, size 20 with shadow (0.1, -0.1) gives offsets 2 and -2.
            if (shadow != null) {
                parameter.shadowColor = Color.BLACK;
                if (shadow.getX() != 0) {
                    parameter.shadowOffsetX = (int) (size * shadow.getX());
                }
                if (shadow.getY() != 0) {
                    parameter.shadowOffsetY = (int) (size * shadow.getY());
                }
            }
            parameter.color = color;
            // Any border colour other than Color.CLEAR adds a border one tenth of the size thick,
            // for example 1.5 px at size 15.
            if (!borderColor.equals(Color.CLEAR)) {
                parameter.borderColor = borderColor;
                parameter.borderWidth = size / 10f;
            }
            if (spaceBetweenLines != 0) {
                parameter.spaceY = (int) (size * spaceBetweenLines);
            }
            // Sizes below 4 are raised to 4 before generation.
            parameter.size = Math.max(size, 4);
            BitmapFont font;
            parameter.flip = false;
            try {
                if (RTL) {
                    font = ((RtlFreeTypeFontGenerator)generator).generateRtlFont(parameter);
                } else {
                    font = generator.generateFont(parameter);
                }
            } catch (GdxRuntimeException exception) {
                ctx.getAnalytics().trackError("warning", "invalid characters=" + parameter.characters + "< text=" + text + "<");
                return fallbackFont;
            }
            font.getData().markupEnabled = true;

            // Exotic fonts go to a bounded list instead of the map. Before each add, the oldest
            // fonts are disposed until at most 25 remain, so the list never holds more than 26. A
            // font returned earlier can therefore be disposed later; drawModel's texture-handle
            // check rebuilds text caches that used it.
            if (exoticLanguage) {
                while (exoticFonts.size() > 25) {
                    L.d("exotic font dispose");
                    exoticFonts.remove(0).dispose();
                }
                exoticFonts.add(font);
                return font;
            } else {
                fonts.put(fontId, font);
            }
        }
        return fonts.get(fontId);
    }

    /**
     * The camera follows the free pan point in edit modes and the hero otherwise. With pan null,
     * the hero must exist; render and mapRefresh are only reached after render has checked for it.
     */
    private V2f getCameraCenter() {
        if (pan != null) {
            return pan;
        } else {
            return scenario.getHero().getSpriteModel().getPosition();
        }
    }

    /**
     * A frame proceeds in this order. It drains the queued tasks and clears the screen. Only when
     * a hero and a tile map exist does it continue: it updates positions, clamps the camera to the
     * map, draws the world unless a window is open, draws the HUD, takes pending screenshots, and
     * finally acts and draws the stage. A NullPointerException during drawing is reported, and any
     * batch left open is ended so the next frame can begin again.
     */
    @Override
    public void render(float delta) {

        Gdx.gl.glDisable(GL20.GL_DITHER);

        // The culling rectangle is taken from the previous frame's camera, before the camera is
        // moved below.
        cameraPosition.setXY((int) cam.position.x, (int) cam.position.y);
        cameraSize.setXY((int) (cam.viewportWidth * cam.zoom * 1.1), (int) (cam.viewportHeight * cam.zoom * 1.1));

        // Input and network events queued for the scenario run here, on the render thread, before
        // anything is drawn.
        if (taskExecutor != null) {
            taskExecutor.execute();
        }
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (scenario != null && scenario.getHero() != null && tiledBackground != null) {

            try {
                if (resized) {
                    Gdx.gl20.glViewport(0, 0, width, height);
                    resized = false;

                }
                LayerManager layerManager = scenario.getLayerManager();
                scenario.preUpdate();
                // Positions in the whole scenario tree are advanced before the camera reads the
                // hero's position.
                update(scenario);

                cam.position.x = getCameraCenter().getX();
                cam.position.y = getCameraCenter().getY();
                // The clamp keeps the view inside the map. With an 800-unit-wide view and a
                // 3200-unit map, the centre x stays within 400..2800. On a map narrower than the
                // view the maximum falls below the minimum, and the later maximum check wins.
                int minimumCamX = (int) (cam.viewportWidth / 2);
                int maximumCamX = tiledBackground.getMapPixelSize().getX() - (int) (cam.viewportWidth / 2);
                int minimumCamY = (int) (cam.viewportHeight / 2);
                int maximumCamY = tiledBackground.getMapPixelSize().getY() - (int) (cam.viewportHeight / 2);

                if (cam.position.x < minimumCamX) {
                    cam.position.x = minimumCamX;
                }

                if (cam.position.x > maximumCamX) {
                    cam.position.x = maximumCamX;
                }
                if (cam.position.y < minimumCamY) {
                    cam.position.y = minimumCamY;
                }
                if (cam.position.y > maximumCamY) {
                    cam.position.y = maximumCamY;
                }
                cam.update();

                batch.setProjectionMatrix(cam.combined);
                hudBatch.setProjectionMatrix(hudCam.combined);

                // World drawing is skipped entirely while any window is open on the window layer.
                if (layerManager.getWindowLayer().getContainedPlayables().size() == 0) {
                    //game and effects rendering
                    V2f heroPosition = getCameraCenter();
                    float newHeroBigTilePosX = heroPosition.getX();
                    float newHeroBigTilePosY = heroPosition.getY();
                    // Every camera move calls mapRefresh, but the caches are rebuilt only when the
                    // visible big-tile range changes or the map has requested a refresh.
                    if (tiledBackground.isRefresh() || centralBigTilePos.getX() != newHeroBigTilePosX || centralBigTilePos.getY() != newHeroBigTilePosY) {
                        //hero moving so we need to refresh caches
                        centralBigTilePos.setXY(newHeroBigTilePosX, newHeroBigTilePosY);

                        if (mapRefresh(tiledBackground.isRefresh())) {
                            //REFRESH
                            createBackgroundCache();
                            if (tilesForeAtlas != null) {
                                createForegroundCache();
                            }
                        }
                        tiledBackground.setRefresh(false);
                    }
                    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

                    //RENDER TILES (BACKGROUND BUFFER)
                    backgroundCache.setProjectionMatrix(cam.combined);
                    backgroundCache.begin();
                    Gdx.gl.glEnable(GL20.GL_BLEND);
                    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                    backgroundCache.draw(backgroundCacheId);
                    backgroundCache.end();

                    //DRAW BACKGROUND UNDER ENTITIES EFFECTS
                    batch.begin();
                    // Effects are walked from the end so that removeIndex does not skip any. An
                    // effect outside the culling rectangle (widened by ConstantV2d.V128) is not
                    // drawn and accumulates its frame time instead. When it becomes visible again,
                    // it is drawn once with all the skipped time, so its particles catch up.
                    if (!backgroundEffects.isEmpty() && !ClientGS.MAP_SCREENSHOT) {
                        for (int i = backgroundEffects.size - 1; i >= 0; i--) {
                            GameEffect effect = backgroundEffects.get(i);
                            effect.update();
                            if (Calculator.contains(cameraPosition, cameraSize, effect.getPosition(), ConstantV2d.V128)) {
                                effect.getParticleEffect().draw(batch, delta + effect.getTimeDelta());
                                effect.clearTimeDelta();
                            } else {
                                effect.addTimeDelta(delta);
                            }
                            // A completed effect returns its particle effect to the pool and runs
                            // finish() before it is removed from the list.
                            if (effect.getParticleEffect().isComplete()) {
                                effect.getParticleEffect().free();
                                effect.finish();
                                backgroundEffects.removeIndex(i);
                            }
                        }
                    }
                    //DRAW GRAVES
                    for (int i = 0; i < ctx.getLayerManager().getGravesLayer().getContainedPlayables().size(); i++) {
                        EntityView entity = (EntityView) ctx.getLayerManager().getGravesLayer().getContainedPlayables().get(i);
                        // isEntityVisible both tests visibility and records the result on the
                        // entity.
                        if (isEntityVisible(entity)) {
                            drawEntity(entity);
                        }
                    }

                    //DRAW BACKPACK ITEMS
                    for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                        EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                        // This pass is where units get their visible flag. The entity, foreground,
                        // label and context-button passes below only read isVisible(), so they
                        // depend on this pass running first in each frame.
                        if (isEntityVisible(entity)) {
                            V2f pos = entity.getSpriteModel().getPosition();
                            // Contained playables are drawn relative to the unit's position,
                            // before any unit is drawn, so the units cover them.
                            for (int j = 0; j < entity.getContainedPlayables().size(); j++) {
                                Playable playable = entity.getContainedPlayables().get(j);
                                drawGamePlayable(playable, pos, objectsAtlas);
                            }
                        }
                    }

                    //DRAW ENTITIES
                    for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                        EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                        if (entity.isVisible()) {
                            drawEntity(entity);
                        }
                    }

                    //DRAW FOREGROUND ENTITY PLAYABLES
                    for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                        EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                        if (entity.isVisible()) {
                            V2f pos = entity.getSpriteModel().getPosition();
                            // The foreground playables of every unit are drawn after all units, so
                            // they also lie on top of neighbouring units.
                            for (int j = 0; j < entity.getForeGroundPlayables().size(); j++) {
                                Playable playable = entity.getForeGroundPlayables().get(j);
                                drawGamePlayable(playable, pos, objectsAtlas);
                            }
                        }
                    }

                    //DRAW ENTITIES LABELS
                    for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                        EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                        if (entity.isVisible() && entity.isLabelVisible()) {
                            float posX = entity.getSpriteModel().getPosition().getX() + entity.getNameLabel().getSpriteModel().getPosition().getX();
                            float posY = entity.getSpriteModel().getPosition().getY() + entity.getNameLabel().getSpriteModel().getPosition().getY();

                            // A label's BitmapFontCache is built once from labelFont and stored in
                            // the label's TextInfo. Later frames only reposition it to the unit
                            // position plus the label offset.
                            if (entity.getNameLabel().getSpriteModel().getTextInfo().getPrivateData() == null) {
                                BitmapFontCache textCache = new BitmapFontCache(labelFont, false);
                                textCache.setText(entity.getLabel(), entity.getNameLabel().getSpriteModel().getPosition().getX(), entity.getNameLabel().getSpriteModel().getPosition().getY(), 0f, Align.center, false);
                                entity.getNameLabel().getSpriteModel().getTextInfo().setPrivateData(textCache);
                            }
                            BitmapFontCache textCache = (BitmapFontCache) entity.getNameLabel().getSpriteModel().getTextInfo().getPrivateData();
                            textCache.setPosition(posX, posY);
                            textCache.draw(batch);
                        }
                    }
                    batch.end();

                    //DRAW FOREGROUND BUFFER
                    if (tilesForeAtlas != null) {
                        // Foreground tiles are drawn after entities and labels, so they cover any
                        // entity beneath them.
                        foregroundCache.setProjectionMatrix(cam.combined);
                        foregroundCache.begin();

                        Gdx.gl.glEnable(GL20.GL_BLEND);
                        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                        foregroundCache.draw(foregroundCacheId);
                        foregroundCache.end();
                    }

                    // In edit modes the foreground playables are always drawn, followed by the
                    // dragged tile or entity on top. Outside edit modes, foreground playables and
                    // foreground effects are drawn unless a map screenshot is being produced.
                    if (!mapEditor.getEditMode().equals(EditMode.None)) {
                        batch.begin();
                        for (int i = 0; i < ctx.getLayerManager().getForegroundLayer().getContainedPlayables().size(); i++) {
                            Playable forePlayable = ctx.getLayerManager().getForegroundLayer().getContainedPlayables().get(i);
                            if (Calculator.contains(cameraPosition, cameraSize, forePlayable.getSpriteModel().getPosition())) {
                                drawGamePlayable(forePlayable, V2f.V0, objectsAtlas);
                            }
                        }
                        if (currentTile != null) {
                            // The tile image's trim offsets are added to the snapped corner
                            // computed by dragTile.
                            batch.draw(currentTile, currentTileX + currentTile.offsetX, currentTileY + currentTile.offsetY, currentTile.packedWidth, currentTile.packedHeight);
                        }
                        if (currentEntity != null) {
                            drawEntity(currentEntity);

                            V2f pos = currentEntity.getSpriteModel().getPosition();
                            for (int j = 0; j < currentEntity.getForeGroundPlayables().size(); j++) {
                                Playable playable = currentEntity.getForeGroundPlayables().get(j);
                                drawGamePlayable(playable, pos, objectsAtlas);
                            }
                        }
                        batch.end();
                    }
                    //DRAW SCENARIO OBJECTS
                    else {
                        batch.begin();

                        //DRAW FOREGROUND PLAYABLES
                        if (mapEditor.getEditMode().equals(EditMode.None) && !ClientGS.MAP_SCREENSHOT) {
                            for (int i = 0; i < ctx.getLayerManager().getForegroundLayer().getContainedPlayables().size(); i++) {
                                Playable forePlayable = ctx.getLayerManager().getForegroundLayer().getContainedPlayables().get(i);
                                if (Calculator.contains(cameraPosition, cameraSize, forePlayable.getSpriteModel().getPosition())) {
                                    drawGamePlayable(forePlayable, V2f.V0, objectsAtlas);
                                }
                            }
                        }
                        if (!foregroundEffects.isEmpty() && !ClientGS.MAP_SCREENSHOT) {
                            for (int i = foregroundEffects.size - 1; i >= 0; i--) {
                                GameEffect effect = foregroundEffects.get(i);
                                effect.update();
                                if (Calculator.contains(cameraPosition, cameraSize, effect.getPosition(), ConstantV2d.V128)) {
                                    effect.getParticleEffect().draw(batch, delta + effect.getTimeDelta());
                                    effect.clearTimeDelta();
                                } else {
                                    effect.addTimeDelta(delta);
                                }
                                if (effect.getParticleEffect().isComplete()) {
                                    effect.getParticleEffect().free();
                                    effect.finish();
                                    foregroundEffects.removeIndex(i);
                                }
                            }
                        }
                        batch.end();
                    }
                    //DRAW LIGHT
                    if (mapEditor.getEditMode().equals(EditMode.None) && rayHandler != null && !ClientGS.MAP_SCREENSHOT) {
                        for (GameLight light : lights) {
                            PointLight pointLight = (PointLight) light.getLightObject();
                            if (pointLight == null) {
                                L.d("create light " + light.getDistance());
                                pointLight = new PointLight(rayHandler, 15);
                                GameColor color = light.getColor();
                                pointLight.setColor(color.R, color.G, color.B, color.alpha);
                                pointLight.setDistance(light.getDistance());
                                light.setLightObject(pointLight);
                            }
                            pointLight.setPosition(light.getPosition().getX(), light.getPosition().getY());
                        }
                        rayHandler.setCombinedMatrix(cam);
                        rayHandler.updateAndRender();
                    }

                    //DRAW CONTEXT BUTTONS (into each context object) in batch
                    if (scenario.getContextButtons().size() > 0) {
                        batch.begin();
                        for (int i = 0; i < scenario.getContextButtons().size(); i++) {
                            Playable playable = scenario.getContextButtons().get(i);
                            drawGamePlayable(playable, V2f.V0, hudAtlas);
                        }
                        batch.end();
                    } else {
                        boolean batchStarted = false;
                        for (int i = 0; i < ctx.getLayerManager().getUnitsLayer().getContainedPlayables().size(); i++) {
                            EntityView entity = (EntityView) ctx.getLayerManager().getUnitsLayer().getContainedPlayables().get(i);
                            if (entity.isVisible() && (entity.getContextButtons().size() > 0 || entity.getTargetIcon() != null)) {
                                if (!batchStarted) {
                                    batch.begin();
                                    batchStarted = true;
                                }
                                V2f pos = entity.getSpriteModel().getPosition();
                                for (int j = 0; j < entity.getContextButtons().size(); j++) {
                                    Playable playable = entity.getContextButtons().get(j);
                                    drawGamePlayable(playable, pos, hudAtlas);
                                }
                                if (entity.getTargetIcon() != null) {
                                    drawGamePlayable(entity.getTargetIcon(), pos, hudAtlas);
                                }
                            }
                        }
                        if (batchStarted) {
                            batch.end();
                        }
                    }
                }

                // The HUD is skipped in edit modes and on the first frame of a screenshot pair
                // (screenshot == 2). This yields one capture without the HUD and one with it.
                if (mapEditor.getEditMode().equals(EditMode.None) && screenshot < 2) {
                    // With windows open, the HUD is drawn directly every frame in this order: the
                    // always layer in Omega mode, the windows, the popups and then the text input.
                    if (layerManager.getWindowLayer().getContainedPlayables().size() > 0) {
                        Gdx.gl.glClearColor(0, 0, 0, 0);
                        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

                        hudBatch.begin();
                        if (GS.isOmega()) {
                            ArrayList<Playable> playables = layerManager.getAlwaysLayer().getContainedPlayables();
                            for (Playable playable : playables) {
                                pos.setXY(0, 0);
                                draw(playable, pos, hudBatch);
                            }
                        }
                        ArrayList<Playable> playables = layerManager.getWindowLayer().getContainedPlayables();
                        for (Playable value : playables) {
                            pos.setXY(0, 0);
                            draw(value, pos, hudBatch);
                        }

                        if (layerManager.getPopupLayer().getContainedPlayables().size() > 0) {
                            ArrayList<Playable> popupPlayables = layerManager.getPopupLayer().getContainedPlayables();
                            for (Playable playable : popupPlayables) {
                                pos.setXY(0, 0);
                                draw(playable, pos, hudBatch);
                            }
                        }
                        drawTextInput();
                    } else {
                        // Without windows, the HUD layer is rendered into fb at most every 300 ms,
                        // and the stored texture is drawn every frame. Setting lastHudDraw to 0
                        // elsewhere forces a redraw on the next frame.
                        long currentTime = Calendar.getInstance().getTimeInMillis();

                        if (currentTime - lastHudDraw > 300) {
                            //draw the hud on the frame buffer
                            fb.begin();
                            Gdx.gl.glClearColor(0, 0, 0, 0);
                            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

                            // While fb is bound, hudBatch needs a pixel projection that matches
                            // the buffer size. The next frame restores hudCam's projection.
                            Matrix4 m = new Matrix4();
                            m.setToOrtho2D(0, 0, fb.getWidth(), fb.getHeight());
                            hudBatch.setProjectionMatrix(m);

                            hudBatch.begin();
                            if (GS.isOmega()) {
                                ArrayList<Playable> playables = layerManager.getAlwaysLayer().getContainedPlayables();
                                for (Playable playable : playables) {
                                    pos.setXY(0, 0);
                                    draw(playable, pos, hudBatch);
                                }
                            }
                            ArrayList<Playable> playables = layerManager.getHudLayer().getContainedPlayables();
                            for (Playable playable : playables) {
                                pos.setXY(0, 0);
                                draw(playable, pos, hudBatch);
                            }
                            drawTextInput();
                            hudBatch.end();
                            fb.end();
                            lastHudDraw = currentTime;
                        }

                        hudBatch.begin();
                        // Frame buffer textures are stored upside down, so the texture is drawn
                        // from the top edge with a negative height to flip it.
                        hudBatch.draw(fb.getColorBufferTexture(), 0, fb.getHeight(), fb.getWidth(), -fb.getHeight());
                    }
                    // Popups are drawn live on top of the cached HUD. In the window branch they
                    // were already drawn above, so this is limited to the case without windows.
                    if (layerManager.getPopupLayer().getContainedPlayables().size() > 0 && layerManager.getWindowLayer().getContainedPlayables().size() == 0) {
                        for (Playable p : layerManager.getPopupLayer().getContainedPlayables()) {
                            pos.setXY(0, 0);
                            draw(p, pos, hudBatch);
                        }
                    }
                    hudBatch.end();
                }

                // screenshot counts down after each capture. For example, a value of 2 yields a
                // file suffixed _2 without the HUD, then one suffixed _1 with it.
                if (screenshot > 0) {
                    makeScreenshot();
                    screenshot--;
                }
            } catch (NullPointerException e) {
                L.error("null pointer", e);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                String exceptionAsString = sw.toString();
                trackError("warning", "null pointer during rendering\n" + exceptionAsString);

                //we might have failed inside batch.begin so fix this here:
                if (batch.isDrawing()) {
                    batch.end();
                }
                if (hudBatch.isDrawing()) {
                    hudBatch.end();
                }
            }

            // Stage actors such as dialogs are updated with the frame delta capped at 1/30 s, so
            // one long frame does not make their actions jump.
            if (!game.getStage().getActors().isEmpty()) {
                game.getStage().act(Math.min(Gdx.graphics.getDeltaTime(), 1 / 30f));
                game.getStage().draw();
            }
        }
    }

    /**
     * Draws the desktop text input bar across the top of the screen. Its background is
     * textInputHeight plus the top margin tall, with a close icon 0.8 of that height at the right
     * and text in a font 0.4 of the height. The font is requested for the label, '>', '|' and the
     * input together, so every drawn character is in its set. A '|' cursor shows on even seconds
     * for non-RTL input. The '>' prompt appears only when the label is empty and the input is not
     * RTL.
     */
    private void drawTextInput() {
        if (textInputVisible) {
            hudBatch.draw(inputTexture, 0, height - textInputHeight - UIHelper.getTopMargin(), width, textInputHeight + UIHelper.getTopMargin());
            hudBatch.draw(inputClose, width - textInputHeight, height - (int) (textInputHeight * 0.9) - UIHelper.getTopMargin(), (int) (textInputHeight * 0.8), (int) (textInputHeight * 0.8));
            Color.argb8888ToColor(color, textInputFontColor);
            BitmapFont currentFont = getFont(textInputFont, (int) (textInputHeight * 0.4), color, Color.CLEAR, -0.3f, textInputLabel + ">|" + inputText, null);
            String blinkT = "";
            boolean RTL = isRTL(inputText);
            if (!RTL && (Calendar.getInstance().get(Calendar.SECOND) % 2 == 0)) {
                blinkT = "|";
            }
            currentFont.draw(hudBatch, textInputLabel + ((textInputLabel.length() > 0 || RTL) ? "" : ">") + inputText + blinkT, 0, height - (int) (textInputHeight * 0.2) - UIHelper.getTopMargin(), width - textInputHeight, Align.left, true);
        }
    }

    /**
     * An entity counts as visible when it lies inside the culling rectangle, with its sprite size
     * taken into account; the result is also stored on the entity. While a map screenshot is being
     * made, every entity counts as invisible.
     */
    private boolean isEntityVisible(EntityView entity) {
        if (!ClientGS.MAP_SCREENSHOT && Calculator.contains(cameraPosition, cameraSize, entity.getSpriteModel().getPosition(), entity.getSpriteModel().getSize())) {
            entity.setVisible(true);
            return true;
        }
        entity.setVisible(false);
        return false;
    }

    /**
     * Draws each texture pack of a world-space playable with the world batch, at gamePosition plus
     * the sprite's own offset. The first time a pack is used, its regions are looked up in the
     * given atlas and cached in the pack's private data. A missing name caches an empty array and
     * is reported once. The frame index is the texture info position plus the texture number. An
     * out-of-range frame is skipped, and is reported unless the pack has no frames at all.
     */
    private void drawGamePlayable(Playable playable, V2f gamePosition, FastTextureAtlas atlas) {
        SpriteModel spriteModel = playable.getSpriteModel();
        if (spriteModel.getTextureInfo() == null) {
            return;
        }
        position = V2f.add(gamePosition, spriteModel.getPosition());
        for (Pack pack : spriteModel.getTextureInfo().getPacks()) {
            if (pack.getPrivateData() == null) {
                Array<FastTextureAtlas.FastAtlasRegion> hudRegions = atlas.findRegions(pack.getName());
                if (hudRegions != null) {
                    pack.setPrivateData(hudRegions);
                    if (!hudRegions.isEmpty()) {
                        pack.setSize(hudRegions.get(0).originalWidth, hudRegions.get(0).originalHeight, hudRegions.size);
                    }
                } else {
                    pack.setPrivateData(new Array<>());
                    L.d("wf=" + pack.getName());
                    trackError("warning", "no game playable " + pack.getName() + " atlas=" + atlas.getFileName());
                }
            }
            Array<FastTextureAtlas.FastAtlasRegion> hudRegions = getPackAtlasRegion(pack);
            int num = spriteModel.getTextureInfo().getPosition() + spriteModel.getTextureNumber();
            if (num >= 0 && num < hudRegions.size) {
                FastTextureAtlas.FastAtlasRegion hudRegion = hudRegions.get(num);
                if (hudRegion != null) {
                    applyShader(pack.getColorMatrix(), batch);
                    // Trimmed atlas regions are smaller than their original frame. The drawn size
                    // is therefore the requested size minus the trimmed pixels, and
                    // offsetX/offsetY place the region where it sat in the original frame. For
                    // example, a 64x64 frame packed as 50x40 is drawn 14 narrower and 24 shorter.
                    int addx = hudRegion.originalWidth - hudRegion.packedWidth;
                    int addy = hudRegion.originalHeight - hudRegion.packedHeight;
                    boolean flip = spriteModel.getTextureInfo().isFlip();
                    // A flipped sprite is drawn with a negative width starting from the mirrored
                    // offset (originalWidth - offsetX), so it covers the same area reversed.
                    batch.draw(hudRegion, position.getX() - spriteModel.getRequestedSize().getX() / 2f + (flip ? hudRegion.originalWidth - hudRegion.offsetX : hudRegion.offsetX), position.getY() - spriteModel.getRequestedSize().getY() / 2f + hudRegion.offsetY, flip ? -(spriteModel.getRequestedSize().getX() - addx) : spriteModel.getRequestedSize().getX() - addx, spriteModel.getRequestedSize().getY() - addy);
                    if (pack.getColorMatrix() != null) {
                        clearShader(batch);
                    }
                }
            } else {
                if (hudRegions.size > 0) {
                    trackError("warning", "game playable too high " + pack.getName() + " num=" + num + " atlassize=" + hudRegions.size);
                }
            }
        }
        spriteModel.updateAnimation();
    }

    /**
     * Draws every pack of an entity centred on its position, using one frame index shared by all
     * packs. Packs are resolved through loadEntityPack on first use. When the requested size
     * differs from the model size, the region's offsets and size are scaled; otherwise the region
     * is drawn 1:1 and mirrored when flipped. A frame index beyond a pack's frames is reported
     * with the entity's spec and texture numbers.
     */
    private void drawEntity(EntityView entity) {
        SpriteModel spriteModel = entity.getSpriteModel();
        if (entity.getSpriteModel().getTextureInfo() == null || ClientGS.MAP_SCREENSHOT) {
            return;
        }
        position = spriteModel.getPosition();
        ArrayList<Pack> packs = entity.getSpriteModel().getTextureInfo().getPacks();
        int num = spriteModel.getTextureInfo().getPosition() + spriteModel.getTextureNumber();
        for (Pack pack : packs) {
            if (pack.getPrivateData() == null) {
                loadEntityPack(entity, pack);
            }
            Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = getPackAtlasRegion(pack);
            if (atlasRegion != null) {
                if (atlasRegion.size > num) {
                    FastTextureAtlas.FastAtlasRegion reg = atlasRegion.get(num);
                    applyShader(pack.getColorMatrix(), batch);
                    boolean flip = spriteModel.getTextureInfo().isFlip();

                    // The model keeps 0.7 of the region's vertical offset. Each pack overwrites
                    // this value, so the last pack drawn decides it.
                    spriteModel.setOffset(reg.offsetY * 0.7f);

                    //RTS WITH BIG/REGULAR ICONS:
                    if (!spriteModel.getRequestedSize().equals(spriteModel.getSize())) {
                        // Only the x ratio is used, and it scales both axes. For example,
                        // requested 32 against size 64 draws a 60x40 region as 30x20, with its
                        // offsets halved.
                        float ratio = (float) spriteModel.getRequestedSize().getX() / spriteModel.getSize().getX();
                        batch.draw(reg, position.getX() - spriteModel.getRequestedSize().getX() / 2f + reg.offsetX * ratio, position.getY() - spriteModel.getRequestedSize().getY() / 2f + reg.offsetY * ratio, reg.getRegionWidth() * ratio, reg.getRegionHeight() * ratio);
                    } else {
                        batch.draw(reg, position.getX() - spriteModel.getRequestedSize().getX() / 2f + (flip ? reg.originalWidth - reg.offsetX : reg.offsetX), position.getY() - spriteModel.getRequestedSize().getY() / 2f + reg.offsetY, flip ? -reg.getRegionWidth() : reg.getRegionWidth(), reg.getRegionHeight());
                    }
                    if (pack.getColorMatrix() != null) {
                        clearShader(batch);
                    }
                } else {
                    L.d(" shite= " + pack.getName() + " atlassize=" + atlasRegion.size + " num=" + num + " spec=" + entity.getSpec() + " texturepos=" + spriteModel.getTextureInfo().getPosition() + " texturenum=" + spriteModel.getTextureNumber());
                    trackError("warning", "texture number higher than available " + pack.getName() + " atlassize=" + atlasRegion.size + " num=" + num + " spec=" + entity.getSpec() + " tn=" + spriteModel.getTextureNumber());
                }
            } else {
                trackError("warning", "no texture for entity " + entity.getId());
            }
        }
        spriteModel.updateAnimation();
    }

    /**
     * Chooses the atlas and region prefix for one of an entity's packs, then caches the regions
     * found and their frame size in the pack. Without an entity, or in modes other than Omega and
     * FT, objectsAtlas is searched with no prefix. In Omega mode, an entity with an atlas name
     * uses atlases/<name>.atlas. Atlases loaded here are kept in atlases, so only the first pack
     * of a new atlas name pays the load cost.
     */
    @Override
    public void loadEntityPack(EntityView entity, Pack pack) {
        FastTextureAtlas unitAtlas = objectsAtlas;
        String prefix = "";
        if (entity != null) {
            if (GS.isOmega()) {
                if (entity.getAtlasName() != null) {
                    unitAtlas = atlases.get(entity.getAtlasName());
                    if (unitAtlas == null) {
                        L.d("load atlas=" + entity.getAtlasName());
                        unitAtlas = new FastTextureAtlas("atlases/" + entity.getAtlasName() + ".atlas", ClientGS.settings.ANTIALIASING);
                        atlases.put(entity.getAtlasName(), unitAtlas);
                    }
                }
            } else if (GS.isFT()) {
                // FT units: "work" packs come from objectsAtlas under their plain name. Units with
                // an atlas name read "common/<spec>/<pack>" from objectsAtlas. All other units
                // load atlases/units/<spec>.atlas, cached under the spec.
                if (entity instanceof Unit) {
                    boolean working = pack.getName().startsWith("work");
                    if (entity.getAtlasName() != null || working) {
                        if (!working) {
                            prefix = "common/" + entity.getSpec() + "/";
                        }
                    } else {
                        unitAtlas = atlases.get(entity.getSpec());
                        if (unitAtlas == null) {
                            L.d("load atlas=" + entity.getSpec());
                            unitAtlas = new FastTextureAtlas("atlases/units/" + entity.getSpec() + ".atlas", ClientGS.settings.ANTIALIASING);
                            atlases.put(entity.getSpec(), unitAtlas);
                        }
                    }
                } else {
                    // Other FT entities with an atlas name load atlases/units/<name>.atlas. The
                    // exception is "../tiles_back", which maps to the main back-tile atlas file,
                    // loaded as a separate instance.
                    if (entity.getAtlasName() != null) {
                        //unit can have special atlas name
                        unitAtlas = atlases.get(entity.getAtlasName());
                        if (unitAtlas == null) {
                            L.d("load atlas=" + entity.getAtlasName());
                            if (entity.getAtlasName().equals("../tiles_back")) {
                                unitAtlas = new FastTextureAtlas("atlases/tiles_back.atlas", ClientGS.settings.ANTIALIASING);
                            } else {
                                unitAtlas = new FastTextureAtlas("atlases/units/" + entity.getAtlasName() + ".atlas", ClientGS.settings.ANTIALIASING);
                            }
                            atlases.put(entity.getAtlasName(), unitAtlas);
                        }
                    }
                }
            }
        }
        Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = unitAtlas.findRegions(prefix + pack.getName());
        // A missing pack caches an empty array, so neither the lookup nor the report is repeated
        // every frame.
        if (atlasRegion == null) {
            atlasRegion = new Array<>();
            trackError("warning", "no texture for pack " + prefix + pack.getName() + " atlas=" + unitAtlas.getFileName());
        }
        pack.setPrivateData(atlasRegion);
        if (!atlasRegion.isEmpty()) {
            pack.setSize(atlasRegion.get(0).originalWidth, atlasRegion.get(0).originalHeight, atlasRegion.size);
        }
    }

    /**
     * Loads an atlas for every .bin file listed under atlases/units/, keyed by the file name
     * without ".bin". This replaces any cached atlas of the same name, and the method returns the
     * shared map.
     */
    public HashMap<String, FastTextureAtlas> loadAllUnitsAtlases() {
        for (String name : fileManager.dirList("atlases/units/")) {
            if (name.endsWith(".bin")) {
                String atlasName = name.replace(".bin", "");
                FastTextureAtlas unitAtlas = new FastTextureAtlas("atlases/units/" + atlasName + ".atlas", ClientGS.settings.ANTIALIASING);
                atlases.put(atlasName, unitAtlas);
            }
        }
        return atlases;
    }

    /**
     * On Android this toggles the system navigation bar. On other platforms it returns to the
     * login screen.
     */
    @Override
    public void showNavigationBar() {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            game.getSystemFunctions().toggleNavigationBar();
        } else {
            game.setScreen(new LoginScreen(game, null));
        }
    }

    /**
     * Opens the editor with the given units and records it as the open window, so that resize()
     * closes it.
     */
    @Override
    public void openEditMode(HashMap<String, ArrayList<Integer>> units) {
        mapEditor.openEditMode(units);
        window = mapEditor;
    }

    /**
     * Depth-first update. Each playable's sprite updates its position before its contained
     * playables do, so a parent moves before its children.
     */
    private void update(Playable playable) {
        if (playable != null) {
            if (playable.getSpriteModel() != null) {
                playable.getSpriteModel().updatePosition();
            }
            ArrayList<Playable> playables = playable.getContainedPlayables();
            if (playables != null) {
                for (Playable value : playables) {
                    update(value);
                }
            }
        }
    }

    /**
     * Computes the big-tile range that covers the view plus a 20% margin around the camera centre,
     * clamped so the window stays on the map. It returns true, and stores the range, when the
     * range differs from the stored one or when force is set. For example, an 800x480 view gives
     * 960x576. A centre of (1000, 700) on a 4096x4096 map with 512-pixel big tiles then gives
     * offsets 520 and 412, start (1, 0) and end (3, 2).
     */
    private boolean mapRefresh(boolean force) {
        V2f heroPosition = getCameraCenter();
        float camWidth = cam.viewportWidth + cam.viewportWidth / 5;
        float camHeight = cam.viewportHeight + cam.viewportHeight / 5;

        V2d mapPixelSize = tiledBackground.getMapPixelSize();
        int offsetX = (int) heroPosition.getX() - (int) camWidth / 2;
        int offsetY = (int) heroPosition.getY() - (int) camHeight / 2;

        V2d mapTilesSize = tiledBackground.getMapTilesSize();
        int bigTileSize = tiledBackground.getBigTilePixelsSize();

        int xScreenDelta = mapPixelSize.getX() - (int) camWidth;
        int yScreenDelta = mapPixelSize.getY() - (int) camHeight;
        // When the map is smaller than the widened view, the delta is negative and the offset is
        // pinned to 0.
        if (offsetX > xScreenDelta) {
            offsetX = Math.max(xScreenDelta, 0);
        } else if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY > yScreenDelta) {
            offsetY = Math.max(yScreenDelta, 0);
        } else if (offsetY < 0) {
            offsetY = 0;
        }

        int startx = offsetX / bigTileSize;
        int starty = offsetY / bigTileSize;
        int deltax = offsetX % bigTileSize;
        int deltay = offsetY % bigTileSize;
        // The remainder inside the first big tile is added, so a view that starts mid-tile still
        // reaches the last tile it touches. The end is capped at the map's size in tiles.
        int xwidth = (int) Math.ceil((double) (camWidth + deltax) / bigTileSize);
        int ywidth = (int) Math.ceil((double) (camHeight + deltay) / bigTileSize);
        int endX = Math.min(startx + xwidth, mapTilesSize.getX());
        int endY = Math.min(starty + ywidth, mapTilesSize.getY());
        if (force || prevStartX != startx || prevStartY != starty || prevEndX != endX || prevEndY != endY) {
            prevStartX = startx;
            prevStartY = starty;
            prevEndX = endX;
            prevEndY = endY;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the background cache for the stored range. Each big tile first gets its ground
     * image four times, in a 2x2 grid at 256-pixel steps; createGroundCache then adds the
     * back-layer tiles on top. The cache is cleared first because SpriteCache only appends.
     * Nothing happens while there is no hero.
     */
    private void createBackgroundCache() {
        if (scenario.getHero() == null) {
            L.d("hero null!");
            return;
        }
        L.d("createBackgroundCache");
        backgroundCache.clear();
        backgroundCache.beginCache();
        for (int x = prevStartX; x < prevEndX; x++) {
            for (int y = prevStartY; y < prevEndY; y++) {
                try {
                    // Big tiles whose lookups throw ArrayIndexOutOfBoundsException are left out of
                    // the cache.
                    BigTile bigTile = tiledBackground.getBigTile(x, y);
                    FastTextureAtlas.FastAtlasRegion atlasRegion = tilesGroundsTable[bigTile.getGroundType()];
                    float xx = bigTile.getPosition().getX();
                    float yy = bigTile.getPosition().getY();
                    for (int ax = 0; ax < 2; ax++) {
                        for (int ay = 0; ay < 2; ay++) {
                            backgroundCache.add(atlasRegion, xx + ax * 256 + atlasRegion.offsetX, yy + ay * 256 + atlasRegion.offsetY, atlasRegion.packedWidth, atlasRegion.packedHeight);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ignored) {

                }
            }
        }
        createGroundCache(backgroundCache, tilesBackTable);
        backgroundCacheId = backgroundCache.endCache();
    }

    /**
     * Adds every tile of every big tile in the stored range to spriteCache. Each tile is placed at
     * its big tile's position plus its tile coordinates times TILE_SIZE, and its image is picked
     * from tilesTable by terrain and subtype. Tiles without an image are skipped.
     */
    private void createGroundCache(SpriteCache spriteCache, FastTextureAtlas.FastAtlasRegion[] tilesTable) {
        for (int x = prevStartX; x < prevEndX; x++) {
            for (int y = prevStartY; y < prevEndY; y++) {
                try {
                    BigTile bigTile = tiledBackground.getBigTile(x, y);
                    for (int j = 0; j < bigTile.getTiles().size(); j++) {
                        Tile tile = bigTile.getTiles().get(j);
                        float ax = bigTile.getPosition().getX() + tile.getPosition().getX() * ClientGS.settings.TILE_SIZE;
                        float ay = bigTile.getPosition().getY() + tile.getPosition().getY() * ClientGS.settings.TILE_SIZE;
                        FastTextureAtlas.FastAtlasRegion atlasRegion = tilesTable[(tile.getTerrain() + 128) * 200 + tile.getSubtype()];
                        if (atlasRegion != null) {
                            // Transformation codes 1, 2 and 3 rotate the tile about its frame
                            // centre by 270, 180 and 90 degrees, with dx/dy moving trimmed regions
                            // back into place. Code 4 mirrors horizontally and code 5 vertically,
                            // using negative sizes. Codes above 5 draw nothing.
                            if (tile.getTransformation() > 0) {
                                if (tile.getTransformation() < 4) {
                                    float rotation = 0;
                                    float dx = 0;
                                    float dy = 0;
                                    if (tile.getTransformation() == 1) {
                                        rotation = 270;
                                        dx = atlasRegion.offsetY > 0 ? atlasRegion.originalHeight - atlasRegion.packedHeight : 0;
                                        dy = atlasRegion.offsetX > 0 ? -(atlasRegion.originalWidth - atlasRegion.packedWidth) : 0;
                                    } else if (tile.getTransformation() == 2) {
                                        rotation = 180;
                                        dx = -atlasRegion.offsetX;
                                        dy = -atlasRegion.offsetY;
                                    } else if (tile.getTransformation() == 3) {
                                        rotation = 90;
                                        dx = atlasRegion.offsetY > 0 ? -(atlasRegion.originalHeight - atlasRegion.packedHeight) : 0;
                                        dy = atlasRegion.offsetX > 0 ? atlasRegion.originalWidth - atlasRegion.packedWidth : 0;
                                    }
                                    spriteCache.add(atlasRegion, ax + dx, ay + dy, atlasRegion.originalWidth / 2f, atlasRegion.originalHeight / 2f, atlasRegion.packedWidth, atlasRegion.packedHeight, 1f, 1f, rotation);
                                } else if (tile.getTransformation() == 4) {
                                    spriteCache.add(atlasRegion, ax + atlasRegion.originalWidth - atlasRegion.offsetX, ay + atlasRegion.offsetY, -atlasRegion.packedWidth, atlasRegion.packedHeight);
                                } else if (tile.getTransformation() == 5) {
                                    spriteCache.add(atlasRegion, ax + atlasRegion.offsetX, ay + (atlasRegion.originalHeight - atlasRegion.offsetY), atlasRegion.packedWidth, -atlasRegion.packedHeight);
                                }
                            } else if (tile.getTransformation() != -1 || showShadows) {
                                spriteCache.add(atlasRegion, ax + atlasRegion.offsetX, ay + atlasRegion.offsetY, atlasRegion.packedWidth, atlasRegion.packedHeight);
                                if (mapEditor.isShowGrid()) {
                                    spriteCache.add(markup, ax, ay, atlasRegion.originalWidth, atlasRegion.originalHeight);
                                }
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ignored) {

                }
            }
        }
    }

    /**
     * Uses the same range and layout as the background pass, but only the foreground tile table
     * and no ground images.
     */
    private void createForegroundCache() {
        if (scenario.getHero() == null) {
            return;
        }
        foregroundCache.clear();
        foregroundCache.beginCache();
        createGroundCache(foregroundCache, tilesForeTable);
        foregroundCacheId = foregroundCache.endCache();
    }

    /**
     * Draws a playable tree recursively. A drawParentFirst playable draws its own model first,
     * then its children unless drawModel returns false. Other playables draw their children first
     * and their own model last, so the parent ends up on top. On a non-HUD batch, the whole
     * subtree is skipped when the parent's rectangle is off camera. Children receive the parent's
     * absolute position.
     */
    private void draw(Playable playable, V2f parentPosition, SpriteBatch batch) {
        if (playable != null) {
            V2f ppos = playable.getSpriteModel() != null ? V2f.add(playable.getSpriteModel().getPosition(), parentPosition) : new V2f();
            if (playable.drawParentFirst()) {
                if (drawModel(playable.getSpriteModel(), parentPosition, true, batch)) {
                    ArrayList<Playable> playables = playable.getContainedPlayables();
                    if (playables != null) {
                        for (Playable value : playables) {
                            draw(value, ppos, batch);
                        }
                    }
                }
            } else {
                if (batch != hudBatch && !Calculator.hasIntersection(ppos, playable.getSpriteModel().getRequestedSize(), cameraPosition, cameraSize)) {
                    return;
                }
                ArrayList<Playable> playables = playable.getContainedPlayables();
                if (playables != null) {
                    for (Playable value : playables) {
                        draw(value, ppos, batch);
                    }
                }
                drawModel(playable.getSpriteModel(), parentPosition, false, batch);
            }
        }
    }

    /**
     * Draws one sprite model at its own position or, with relative positioning, offset by the
     * parent's position. Texture packs come from hudAtlas and are cached the same way as in
     * drawGamePlayable. Text is laid out once into a BitmapFontCache stored in its TextInfo. All
     * drawing goes through hudBatch; the batch argument only changes the visibility test. Returns
     * false only when a textured model lies outside the camera while a non-HUD batch is in use.
     */
    private boolean drawModel(SpriteModel spriteModel, V2f parentPosition, boolean checkVisibility, SpriteBatch batch) {
        if (spriteModel != null && (spriteModel.getTextureInfo() != null || spriteModel.getTextInfo() != null)) {
            position = spriteModel.isContainsRelativePositioning() ? V2f.add(parentPosition, spriteModel.getPosition()) : spriteModel.getPosition();
            if (spriteModel.getTextureInfo() != null) {
                if (!checkVisibility || batch == hudBatch || Calculator.hasIntersection(position, spriteModel.getRequestedSize(), cameraPosition, cameraSize)) {
                    ArrayList<Pack> packs = spriteModel.getTextureInfo().getPacks();
                    for (Pack pack : packs) {
                        // CommonPack.NULL ends the pack loop and returns at once, so packs after
                        // it are not drawn and the animation is not advanced.
                        if (pack.equals(CommonPack.NULL)) {
                            return true;
                        }
                        if (pack.getPrivateData() == null) {
                            L.d("pack " + pack.getName());
                            Array<FastTextureAtlas.FastAtlasRegion> hudRegions = hudAtlas.findRegions(pack.getName());
                            if (hudRegions != null) {
                                L.d("load pack " + pack.getName() + ":" + spriteModel.getTextureInfo().getPosition());
                                pack.setPrivateData(hudRegions);
                                if (!hudRegions.isEmpty()) {
                                    pack.setSize(hudRegions.get(0).originalWidth, hudRegions.get(0).originalHeight, hudRegions.size);
                                }
                            } else {
                                L.d("no pack " + pack.getName() + ":" + spriteModel.getTextureInfo().getPosition());
                                trackError("warning", "no pack " + pack.getName() + ":" + spriteModel.getTextureInfo().getPosition());
                                pack.setPrivateData(new Array<>());
                            }
                        }
                        Array<FastTextureAtlas.FastAtlasRegion> hudRegions = getPackAtlasRegion(pack);

                        if (hudRegions.size > 0) {
                            FastTextureAtlas.FastAtlasRegion hudRegion = hudRegions.get(spriteModel.getTextureInfo().getPosition());
                            if (hudRegion != null) {
                                // The region is scaled by the requested size over the original
                                // frame size, separately per axis. For example, a 64x64 frame
                                // requested at 128x32 doubles along x and halves along y, offsets
                                // included.
                                float ratioX = (float) spriteModel.getRequestedSize().getX() / hudRegion.originalWidth;
                                float ratioY = (float) spriteModel.getRequestedSize().getY() / hudRegion.originalHeight;
                                applyShader(pack.getColorMatrix(), hudBatch);
                                float drawWidth = hudRegion.packedWidth * ratioX;
                                float drawHeight = hudRegion.packedHeight * ratioY;
                                hudBatch.draw(hudRegion, position.getX() - spriteModel.getRequestedSize().getX() / 2f + hudRegion.offsetX * ratioX, position.getY() - spriteModel.getRequestedSize().getY() / 2f + hudRegion.offsetY * ratioY, drawWidth, drawHeight);
                                if (pack.getColorMatrix() != null) {
                                    clearShader(hudBatch);
                                }
                            }
                        }
                    }
                    spriteModel.updateAnimation();
                } else {
                    return false;
                }
            } else {
                if (spriteModel.getTextInfo() != null && spriteModel.getTextInfo().getText() != null) {
                    TextInfo ti = spriteModel.getTextInfo();
                    if (ti.getPrivateData() != null) {
                        //check if libgdx font object still exists
                        BitmapFontCache fontCache = (BitmapFontCache) ti.getPrivateData();
                        // A cached text whose font texture handle is 0 belongs to a disposed font,
                        // such as an evicted exotic font, so the cache is dropped and rebuilt
                        // below.
                        if (fontCache.getFont().getRegion().getTexture().getTextureObjectHandle() == 0) {
                            ti.setPrivateData(null);
                            L.d("disposed font!");
                        }
                    }
                    if (ti.getPrivateData() == null && ti.getText().length() > 0) {
                        // Maps left, right or centre alignment. Top alignment is added unless the
                        // text is vertically centred; centred text is instead shifted up by half
                        // its height.
                        int align = 0;
                        switch (ti.getAlign()) {
                            case LEFT:
                                align = Align.left;
                                break;
                            case RIGHT:
                                align = Align.right;
                                break;
                            case CENTER:
                                align = Align.center;
                                break;
                        }
                        if (!ti.isVCentered()) {
                            align |= Align.top;
                        }
                        Color.argb8888ToColor(color, ti.getColor());
                        // Border colour 0 means no border. It becomes fully transparent, which
                        // equals the Color.CLEAR value that getFont treats as borderless.
                        if (ti.getBorderColor() == 0) {
                            borderColor.set(0, 0, 0, 0);
                        } else {
                            Color.argb8888ToColor(borderColor, ti.getBorderColor());
                        }

                        BitmapFont currentFont = getFont(ti.getFont(), ti.getFontSize(), color, borderColor, ti.getSpaceBetweenLines(), ti.getText(), ti.getShadow());

                        BitmapFontCache fontCache = currentFont.newFontCache();
                        GlyphLayout layout = fontCache.addText(ti.getText(), position.getX(), position.getY(), 0, align, false);
                        if (ti.isVCentered()) {
                            fontCache.setPosition(0, layout.height / 2f);
                        }
                        ti.setPrivateData(fontCache);
                        // The measured text extent replaces the requested size, so later
                        // size-based checks and centring use the real text size.
                        spriteModel.setRequestedSize(new V2d(layout.width, layout.height));
                    }
                    if (ti.getPrivateData() != null) {
                        BitmapFontCache currentCache = ((BitmapFontCache) ti.getPrivateData());
                        currentCache.draw(hudBatch);
                    }
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Passing null restores the batch's default shader.
     */
    private void clearShader(SpriteBatch currentBatch) {
        currentBatch.setShader(null);
    }

    /**
     * Loads a 20-value colour matrix into the batch shader. The matrix has 4 rows of 5 values:
     * four channel factors followed by an offset. The factors are written column-major into mm, as
     * Matrix4 expects, so row i is fm[5i..5i+3]; the offsets fm[4], fm[9], fm[14] and fm[19] go to
     * colorOffset. An array shorter than 20 leaves the shader unchanged. Callers reset the shader
     * with clearShader after drawing.
     */
    private void applyShader(float[] fm, SpriteBatch currentBatch) {
        if (fm != null && fm.length > 19) {
            mm[0] = fm[0];
            mm[1] = fm[5];
            mm[2] = fm[10];
            mm[3] = fm[15];

            mm[4] = fm[1];
            mm[5] = fm[6];
            mm[6] = fm[11];
            mm[7] = fm[16];

            mm[8] = fm[2];
            mm[9] = fm[7];
            mm[10] = fm[12];
            mm[11] = fm[17];

            mm[12] = fm[3];
            mm[13] = fm[8];
            mm[14] = fm[13];
            mm[15] = fm[18];

            matrix.set(mm);
            currentBatch.setShader(gameShader);
            gameShader.setUniformMatrix("colorMatrix", matrix);
            gameShader.setUniformf("colorOffset", fm[4], fm[9], fm[14], fm[19]);
        }
    }

    /**
     * Tells the scenario the current pixel size. It does nothing until resize() has stored a
     * width. It sets sentInitialScreenSize, so registerTiledBackground does not send the size a
     * second time.
     */
    private void sendInitialScreenSize() {
        if (taskExecutor != null && scenario != null && right > 0) {
            sentInitialScreenSize = true;
            float ratio = hudCam.viewportWidth / cam.viewportWidth;
            L.d("ratio=" + ratio);
            taskExecutor.addTask(scenario, new ScreenResizeEvent(new V2d(width, height)), 0);
        }
    }

    /**
     * Recomputes both cameras. The HUD camera covers the screen in pixels; the world camera gives
     * visibleWorldWidth to the longer side and scales the other. For example, 1920x1080 with a
     * width of 1000 yields 1000x562.5, and 1080x1920 yields 562.5x1000. The method also recreates
     * the HUD frame buffer, marks tiles and HUD for redraw, closes edit mode, editor windows and
     * the settings dialog, and sends the new size.
     */
    @Override
    public void resize(int width, int height) {
        L.d("RESIZE");
        this.width = width;
        this.height = height;
        right = width;
        hudCam.viewportWidth = width;
        hudCam.viewportHeight = height;
        hudCam.position.set(hudCam.viewportWidth / 2f, hudCam.viewportHeight / 2f, 0);
        hudCam.zoom = 1f;
        hudCam.update();

        if (width > height) {
            cam.viewportWidth = visibleWorldWidth;
            cam.viewportHeight = visibleWorldWidth * (float) height / (float) width;
        } else {
            cam.viewportWidth = visibleWorldWidth * (float) width / (float) height;
            cam.viewportHeight = visibleWorldWidth;
        }
        cam.update();
        L.d("width=" + width + " height=" + height + " right=" + right + " top=" + (float) height);

        if (fb != null) {
            fb.dispose();
        }
        fb = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);

        if (tiledBackground != null) {
            tiledBackground.setRefresh(true);
        }
        lastHudDraw = 0;

        if (mapEditor != null) {
            mapEditor.disableEditMode();
        }

        if (window != null) {
            game.getStage().clear();
            closeWindow();
        }

        if (dialog != null && dialog.isVisible()) {
            dialog.hide();
        }


        sendInitialScreenSize();
        resized = true;
    }

    /**
     * Changes visibleWorldWidth by delta, keeping it between MIN_VIEWPORT_SIZE and the scenario's
     * maximum zoom-out. A step that would leave that range snaps to the limit in its direction,
     * and a zero step while out of range resets to the default size. The result is saved to
     * "screen_size".
     */
    @Override
    public void zoom(float delta) {
        if (tiledBackground != null) {
            if (visibleWorldWidth + delta < ClientGS.settings.MIN_VIEWPORT_SIZE || visibleWorldWidth + delta > scenario.getMaxZoomOut()) {
                if (delta > 0) {
                    visibleWorldWidth = scenario.getMaxZoomOut();
                } else if (delta < 0) {
                    visibleWorldWidth = ClientGS.settings.MIN_VIEWPORT_SIZE;
                } else {
                    visibleWorldWidth = ClientGS.settings.DEFAULT_VIEWPORT_SIZE;
                }
            } else {
                visibleWorldWidth += delta;
            }

            // Here the aspect ratio comes from Gdx.graphics rather than from the stored width and
            // height.
            if (width > height) {
                cam.viewportWidth = visibleWorldWidth;
                cam.viewportHeight = (float) visibleWorldWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
            } else {
                cam.viewportHeight = visibleWorldWidth;
                cam.viewportWidth = (float) visibleWorldWidth * Gdx.graphics.getWidth() / Gdx.graphics.getHeight();
            }

            cam.update();

            fileManager.saveSetting("screen_size", String.valueOf(visibleWorldWidth));
            // Only zooming out needs new tiles. The cached range was built for the previous,
            // wider-or-equal view, so zooming in stays inside it.
            if (delta > 0) {
                tiledBackground.setRefresh(true);
            }
        }
    }

    @Override
    public V2d getVisibleGameWorld() {
        return new V2d((int) cam.viewportWidth, (int) cam.viewportHeight);
    }

    /**
     * A pack's private data holds the region array set by the loaders above. It is null until the
     * pack is first resolved, and every caller resolves the pack before calling this.
     */
    private Array<FastTextureAtlas.FastAtlasRegion> getPackAtlasRegion(Pack pack) {
        //noinspection unchecked
        return (Array<FastTextureAtlas.FastAtlasRegion>) pack.getPrivateData();
    }

    /**
     * Releases everything show() created: effects go back to their pools, then the chat, task
     * queue, scenario, context, batches, frame buffer, tile caches and atlases, lights, pack
     * caches, fonts, generators and shader. taskExecutor is cleared last, so input callbacks that
     * check it stop queueing work. show() must run again before the next render.
     */
    @Override
    public void hide() {
        L.d("state HIDE");

        clearEffects();
        if (chatWindow != null) {
            chatWindow.close();
        }
        chatWindow = null;

        taskExecutor.release();
        scenario.release();
        scenario = null;

        ctx.release();
        hudBatch.dispose();
        batch.dispose();

        if (fb != null) {
            fb.dispose();
            fb = null;
        }

        backgroundCache.dispose();
        foregroundCache.dispose();
        if (tilesForeAtlas != null) {
            tilesForeAtlas.dispose();
        }
        for (FastTextureAtlas tilesBackAtlas : tilesBackAtlases) {
            tilesBackAtlas.dispose();
        }
        if (rayHandler != null) {
            rayHandler.dispose();
            rayHandler = null;
        }

        // Pack caches are cleared before objectsAtlas and the unit atlases are disposed, so no
        // pack keeps regions of a freed texture.
        clearPacks();
        objectsAtlas.dispose();

        for (FastTextureAtlas textureAtlas : atlases.values()) {
            textureAtlas.dispose();
        }
        atlases.clear();

        for (BitmapFont font : fonts.values()) {
            font.dispose();
        }
        fonts.clear();
        for (BitmapFont font : exoticFonts) {
            font.dispose();
        }
        exoticFonts.clear();
        labelFont.dispose();
        for (FreeTypeFontGenerator generator : fontGenerators.values()) {
            generator.dispose();
        }
        fontGenerators.clear();
        gameShader.dispose();
        taskExecutor = null;
    }

    /**
     * Drops the cached regions of every shared CommonPack and OmegaPack and calls
     * TexturePack.release(). These packs outlive a single screen, so both show() and hide() call
     * this.
     */
    private void clearPacks() {
        for (CommonPack pack : CommonPack.values()) {
            pack.setPrivateData(null);
        }
        for (OmegaPack pack : OmegaPack.values()) {
            pack.setPrivateData(null);
        }
        TexturePack.release();
    }

    /**
     * Returns every running effect to its pool without calling finish(), then empties both lists.
     */
    private void clearEffects() {
        for (int i = backgroundEffects.size - 1; i >= 0; i--) {
            GameEffect effect = backgroundEffects.get(i);
            effect.getParticleEffect().free();
        }
        backgroundEffects.clear();
        for (int i = foregroundEffects.size - 1; i >= 0; i--) {
            GameEffect effect = foregroundEffects.get(i);
            effect.getParticleEffect().free();
        }
        foregroundEffects.clear();
    }

    /**
     * Only drops the game reference; the resources themselves are released in hide().
     */
    @Override
    public void dispose() {
        L.d("state DISPOSE");
        game = null;
    }

    /**
     * On every platform except desktop, a pause disconnects the scenario and returns to the login
     * screen. It does this only once until resume() clears alreadyPaused.
     */
    @Override
    public void pause() {
        if (Gdx.app.getType() != Application.ApplicationType.Desktop && !alreadyPaused) {
            alreadyPaused = true;
            L.d("state PAUSE");
            if (scenario != null) {
                scenario.disconnect();
            }
            onEndGame(null);
        }
    }

    @Override
    public void resume() {
        alreadyPaused = false;
        L.d("state RESUME");
    }

    /**
     * Attaches a new map. The first map triggers the initial screen-size event. The centre and
     * range markers are reset so the next frame runs a forced cache rebuild, old effects are
     * dropped, the caches are built at once, and the editor receives the map.
     */
    @Override
    public void registerTiledBackground(TiledBackground tiledBackground) {
        this.tiledBackground = tiledBackground;

        if (!sentInitialScreenSize) {
            sentInitialScreenSize = true;
            sendInitialScreenSize();
        }
        centralBigTilePos.setXY(-1, -1);
        prevStartX = -1;
        clearEffects();
        createBackgroundCache();
        if (tilesForeAtlas != null) {
            createForegroundCache();
        }
        mapEditor.setTiledBackground(tiledBackground);
    }

    @Override
    public EffectsManager getEffectsManager() {
        return game.getEffectsManager();
    }

    @Override
    public FilesManager getFilesManager() {
        return fileManager;
    }

    @Override
    public NotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    @Override
    public Analytics getAnalytics() {
        return this;
    }

    /**
     * Always switches to a new login screen, passing the message along; pause passes null.
     */
    @Override
    public void onEndGame(String message) {
        game.setScreen(new LoginScreen(game, message));
    }

    @Override
    public void setUserInputParameters(List<V2d> joystickParameters) {
        this.joystickParameters = joystickParameters;
    }

    /**
     * On Android the native text input is configured with the scenario and the task queue. The
     * stored values are used by the in-game bar on other platforms.
     */
    @Override
    public void setTextInputParameters(int height, String font, int color) {
        textInputHeight = height;
        textInputFont = font;
        textInputFontColor = color;
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            game.getSystemFunctions().registerTextInput(scenario, taskExecutor, font, height, color);
        }
    }

    /**
     * A light whose distance is Float.MAX_VALUE sets the ambient colour. On first use this creates
     * the RayHandler over an empty zero-gravity World, with gamma correction, diffuse light, one
     * blur pass and shadows enabled. Any other light is queued so that render creates its
     * PointLight. Queued lights are not drawn until a RayHandler exists.
     */
    @Override
    public void addLight(GameLight light) {
        L.d("addLight distance=" + light.getDistance() + " pos=" + light.getPosition().toString());
        if (light.getDistance() == Float.MAX_VALUE) {
            GameColor color = light.getColor();
            if (rayHandler == null) {
                World world = new World(new Vector2(), true);
                RayHandler.setGammaCorrection(true);
                RayHandler.useDiffuseLight(true);
                rayHandler = new RayHandler(world);
                rayHandler.setAmbientLight(color.R, color.G, color.B, color.alpha);
                rayHandler.setBlurNum(1);
                rayHandler.setShadows(true);
                rayHandler.setCombinedMatrix(cam);
            } else {
                rayHandler.setAmbientLight(color.R, color.G, color.B, color.alpha);
            }
        } else {
            L.d("add light to list");
            lights.add(light);
        }
    }

    /**
     * A null argument clears every queued light and disposes the RayHandler. A specific light is
     * removed from the list and, if render already created its PointLight, removed from the
     * handler as well.
     */
    @Override
    public void removeLight(GameLight light) {
        if (light == null) {
            lights.clear();
            if (rayHandler != null) {
                L.d("dispose rayhandler");
                rayHandler.dispose();
                rayHandler = null;
            }
        } else {
            if (lights.remove(light) && light.getLightObject() != null) {
                ((Light) light.getLightObject()).remove();
            }
        }
    }

    @Override
    public EditMode getEditMode() {
        return mapEditor.getEditMode();
    }

    /**
     * An id of -1 on platforms other than Android also records the editor as the open window.
     */
    @Override
    public void editParameter(int id, V2d size, String value) {
        if (id == -1 && Gdx.app.getType() != Application.ApplicationType.Android) {
            window = mapEditor;
        }
        mapEditor.editParameter(id, size, value);
    }

    @Override
    public void translateItem(int type, int id, String name, String description) {
        mapEditor.translateItem(type, id, name, description);
    }

    @Override
    public boolean showEntity(int id, String name, String description) {
        return mapEditor.showEntity(id, name, description);
    }

    /**
     * Messages are dropped while no chat window is open, and the colour argument is not used.
     */
    @Override
    public void addChatMessage(String id, String msg, int color) {
        if (chatWindow != null) {
            chatWindow.addMessage(id + ": " + msg);
        }
    }

    @Override
    public void openShopView(GameContext gameContext, EntityViewListener entityViewListener, UIWindowListener uiWindowListener, ClientItemManager itemManager, long gold, ArrayList<Integer> backpackItemIds, ArrayList<Integer> shopItemIds, ArrayList<Integer> backpackPrices, ArrayList<Integer> shopPrices, int backpackFreeSpace) {
        new NewShopView(game, this, gameContext, entityViewListener, uiWindowListener, itemManager, gold, backpackItemIds, shopItemIds, backpackPrices, shopPrices, backpackFreeSpace);
    }

    /**
     * These three methods delegate to the platform functions. Without them, they report a VPN
     * status of -1, no accessibility programs (null) and no emulator.
     */
    @Override
    public int getVPNStatus() {
        if (game.getSystemFunctions() != null) {
            return game.getSystemFunctions().getVPNStatus();
        }
        return -1;
    }

    @Override
    public String getAccessibilityPrograms() {
        if (game.getSystemFunctions() != null) {
            return game.getSystemFunctions().getAccessibilityPrograms();
        }
        return null;
    }

    @Override
    public boolean isEmulator() {
        if (game.getSystemFunctions() != null) {
            return game.getSystemFunctions().isEmulator();
        }
        return false;
    }

    /**
     * Keeps one ParticleEffectPool per effect name. On first use the effect is loaded through the
     * files manager with the given atlas, and the pool starts with capacity 1 and keeps at most 10
     * free instances.
     */
    private ParticleEffectPool.PooledEffect getEffect(String name, FastTextureAtlas atlas) {
        ParticleEffectPool pool = effectsPool.get(name);
        if (pool == null) {
            GameParticleEffect effect = new GameParticleEffect();
            effect.load(fileManager, name, atlas);
            pool = new ParticleEffectPool(effect, 1, 10);
            effectsPool.put(name, pool);
        }
        return pool.obtain();
    }

    /**
     * Creates a pooled effect and queues it in the background or foreground list, where render
     * updates, culls and frees it. An entity holds at most one effect per id; a repeated id
     * returns without queueing. Load failures that raise IllegalArgumentException are reported.
     */
    @Override
    public void addParticleEffect(String name, int id, EntityView entity, V2d position, V2f destination, int timeOrSpeed, boolean background, Runnable finished) {
        L.d("addParticleEffect");
        try {
            FastTextureAtlas atlas = objectsAtlas;
            ParticleEffectPool.PooledEffect effect = getEffect(name, atlas);
            GameEffect gameEffect = new GameEffect(effect, id, entity, position == null ? null : new V2f(position), destination, timeOrSpeed, finished);
            if (entity != null) {
                if (entity.hasEffect(id)) {
                    return;
                }
                entity.addEffect(id);
            }
            if (background) {
                backgroundEffects.add(gameEffect);
            } else {
                foregroundEffects.add(gameEffect);
            }
        } catch (IllegalArgumentException e) {
            ctx.getAnalytics().trackError("warning", "error running effect " + name);
        }
    }

    /**
     * Effects at exactly this position stop emitting. render removes them once their remaining
     * particles finish.
     */
    @Override
    public void removeParticleEffect(V2d position) {
        for (GameEffect effect : backgroundEffects) {
            if (effect.getPosition().getX() == position.getX() && effect.getPosition().getY() == position.getY()) {
                effect.getParticleEffect().allowCompletion();
            }
        }
        for (GameEffect effect : foregroundEffects) {
            if (effect.getPosition().getX() == position.getX() && effect.getPosition().getY() == position.getY()) {
                effect.getParticleEffect().allowCompletion();
            }
        }
    }

    @Override
    public void openLink(String url) {
        Gdx.net.openURI(url);
    }

    @Override
    public void toggleChatWindow() {
        L.d("open chat!");
    }

    /**
     * Android uses the native text input. Elsewhere the in-game bar is shown pre-filled with
     * initialText, the soft keyboard is requested and the HUD is redrawn. The text is submitted
     * with ENTER in keyDown, or discarded by the close tap.
     */
    @Override
    public void showTextInput(TextInputType textInputType, TextInputListener textInputListener, String label, final String initialText) {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            game.getSystemFunctions().showTextInput(textInputType, textInputListener, label, initialText);
        } else {
            textInputLabel = label;
            this.textInputType = textInputType;
            textInputVisible = true;
            Gdx.input.setOnscreenKeyboardVisible(true);
            this.textInputListener = textInputListener;
            lastHudDraw = 0;
            inputText = initialText;
        }
    }

    /**
     * On Android this returns the native field's size minus the top margin. Elsewhere it returns a
     * V2d built from textInputHeight while the bar is visible, and ConstantV2d.V0 otherwise.
     */
    @Override
    public V2d getTextInputSize() {
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            return new V2d(game.getSystemFunctions().getTextInputSize().getX(), game.getSystemFunctions().getTextInputSize().getY() - UIHelper.getTopMargin());
        }
        if (textInputVisible) {
            return new V2d(textInputHeight);
        }
        return ConstantV2d.V0;
    }

    /**
     * Closes the in-game bar, discards any unsent text and forces a HUD redraw.
     */
    @Override
    public void hideTextInput() {
        lastHudDraw = 0;
        Gdx.input.setOnscreenKeyboardVisible(false);
        textInputVisible = false;
        inputText = "";
    }

    @Override
    public boolean isJoystickEnabled() {
        return joystickEnabled;
    }

    @Override
    public V2f measureText(String text, String font, int fontSize) {
        GlyphLayout layout = new GlyphLayout();
        layout.setText(getFont(font, fontSize, Color.WHITE, Color.CLEAR, 0f, text, null), text);
        return new V2f(layout.width, layout.height);
    }

    /**
     * Without platform functions, a random UUID is generated once and kept in the "uid" setting,
     * so the id stays the same across restarts of that installation.
     */
    @Override
    public String getUniqueId() {
        if (game.getSystemFunctions() == null) {
            String uid = fileManager.readSetting("uid", "");
            if (uid.length() == 0) {
                uid = UUID.randomUUID().toString();
                fileManager.saveSetting("uid", uid);
            }
            return uid;
        } else {
            return game.getSystemFunctions().getUniqueId();
        }
    }

    private Direction lastJoyDirection = Direction.O;

    /**
     * Sends a direction only when it differs from the last one sent. A still-queued move is
     * removed first, so the scenario sees only the latest direction. Direction.O is what the key
     * and joystick release handlers send.
     */
    private void sendJoyEvent(Direction direction) {
        if (!lastJoyDirection.equals(direction) && taskExecutor != null) {
            lastJoyDirection = direction;
            taskExecutor.removeTask(scenario, Event.JOYSTICK_MOVE);
            taskExecutor.addTask(scenario, new JoystickEvent(direction), -1);
        }
    }

    /**
     * While the in-game bar is visible, typed characters go into it; otherwise they go to the
     * scenario. iOS backspace, which arrives as '\b', deletes the last character. Characters below
     * 32 are ignored. Non-digits are accepted only for TEXT and UNLIMITED_TEXT inputs, and every
     * type except UNLIMITED_TEXT stops at TEXT_INPUT_MAX_LENGTH.
     */
    @Override
    public boolean keyTyped(char character) {
        if (textInputVisible) {
            if (Gdx.app.getType() == Application.ApplicationType.iOS && character == '\b') {
                if (inputText.length() > 0) {
                    lastHudDraw = 0;
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                return true;
            }
            switch (character) {
                default:
                    if (character >= 32) {
                        if (Character.isDigit(character) || textInputType == TextInputType.TEXT || textInputType == TextInputType.UNLIMITED_TEXT) {
                            lastHudDraw = 0;
                            if (textInputType != TextInputType.UNLIMITED_TEXT && inputText.length() >= ClientGS.settings.TEXT_INPUT_MAX_LENGTH) {
                                return false;
                            }
                            inputText += character;
                        }
                    }
                    break;
            }
        } else {
            scenario.keyTyped(character);
        }
        return false;
    }

    /**
     * Reads the back buffer flipped to top-down rows and forces every alpha byte to 255 so the PNG
     * is opaque. It then writes the image to external storage under screenshots/, named by the
     * local time plus the screenshot counter.
     */
    private void makeScreenshot() {
        L.d("making screenshot");
        byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), true);

        // The bytes are RGBA, so indexes 3, 7, 11 and so on are the alpha bytes.
        for (int i = 4; i <= pixels.length; i += 4) {
            pixels[i - 1] = (byte) 255;
        }
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String strDate = dateFormat.format(date) + "_" + screenshot;

        Pixmap pixmap = new Pixmap(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), Pixmap.Format.RGBA8888);
        BufferUtils.copy(pixels, 0, pixmap.getPixels(), pixels.length);
        PixmapIO.writePNG(Gdx.files.external("screenshots/" + strDate + ".png"), pixmap);
        pixmap.dispose();
    }

    /**
     * Arrow keys always steer. WASD and the diagonal keys Q, E, Z and X steer only while the text
     * bar is hidden, so they can still be typed. With the bar visible, ENTER submits the text and
     * DEL deletes the last character. Ctrl+V replaces the whole text with the clipboard, Ctrl+X
     * cuts all of it, and Ctrl+C copies all of it. Without the bar, ENTER opens the message input.
     */
    @Override
    public boolean keyDown(int keycode) {
        // When screenshots are enabled, ALT_LEFT schedules a screenshot pair (see the screenshot
        // field).
        if (ClientGS.SCREENSHOTS && keycode == Input.Keys.ALT_LEFT) {
            screenshot = 2;
        }

        if (keycode == Input.Keys.DOWN || (keycode == Input.Keys.S && !textInputVisible)) {
            sendJoyEvent(Direction.S);
            return true;
        } else if (keycode == Input.Keys.UP || (keycode == Input.Keys.W && !textInputVisible)) {
            sendJoyEvent(Direction.N);
            return true;
        } else if (keycode == Input.Keys.RIGHT || (keycode == Input.Keys.D && !textInputVisible)) {
            sendJoyEvent(Direction.E);
            return true;
        } else if (keycode == Input.Keys.LEFT || (keycode == Input.Keys.A && !textInputVisible)) {
            sendJoyEvent(Direction.W);
            return true;
        } else if (keycode == Input.Keys.Q && !textInputVisible) {
            sendJoyEvent(Direction.NW);
            return true;
        } else if (keycode == Input.Keys.E && !textInputVisible) {
            sendJoyEvent(Direction.NE);
            return true;
        } else if (keycode == Input.Keys.Z && !textInputVisible) {
            sendJoyEvent(Direction.SW);
            return true;
        } else if (keycode == Input.Keys.X && !textInputVisible) {
            sendJoyEvent(Direction.SE);
            return true;
        } else if (textInputVisible) {
            if (keycode == Input.Keys.ENTER) {
                Gdx.input.setOnscreenKeyboardVisible(false);
                textInputVisible = false;
                // The submitted text reaches the listener through the task queue, so it is handled
                // during the next render.
                taskExecutor.addTask(scenario, new TextInputEvent(inputText, textInputListener), 0);
                inputText = "";
                return true;
            } else if (keycode == Input.Keys.DEL) {
                if (inputText.length() > 0) {
                    lastHudDraw = 0;
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                return true;
            }

            if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
                if (keycode == Input.Keys.V) {
                    inputText = Gdx.app.getClipboard().getContents();
                    lastHudDraw = 0;
                    return true;
                } else if (keycode == Input.Keys.X) {
                    Gdx.app.getClipboard().setContents(inputText);
                    inputText = "";
                    lastHudDraw = 0;
                    return true;
                } else if (keycode == Input.Keys.C) {
                    Gdx.app.getClipboard().setContents(inputText);
                    return true;
                }
            }
        } else {
            if (keycode == Input.Keys.ENTER) {
                scenario.openMessageInput("");
            }
        }
        return false;
    }

    /**
     * BACK or ESCAPE queues a KEY_BACK event. Releasing any steering key sends the stop direction,
     * unless the text bar is visible.
     */
    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
            taskExecutor.addTask(scenario, new Event(Event.KEY_BACK), -1);
            return true;
        } else if (keycode == Input.Keys.DOWN || keycode == Input.Keys.S || keycode == Input.Keys.UP || keycode == Input.Keys.W || keycode == Input.Keys.RIGHT || keycode == Input.Keys.D || keycode == Input.Keys.LEFT || keycode == Input.Keys.A || keycode == Input.Keys.Q || keycode == Input.Keys.E || keycode == Input.Keys.Z || keycode == Input.Keys.X) {
            if (!textInputVisible) {
                sendJoyEvent(Direction.O);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false so that raw touch-downs continue to the gesture detector, which handles them.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointerIgnored, int button) {
        return false;
    }


    /**
     * Releasing the pointer that holds the joystick stops movement. Any other release of pointer 0
     * or 1 sends CLICK_RELEASED at that pointer's recorded touch-down position.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int buttonIgnored) {
        if (pointer < 2) {
            if (joystickEnabled && joystickParameters != null && pointer == joystickPointer) {
                joystickPointer = -1;
                sendJoyEvent(Direction.O);
                return false;
            }
            V2d pos = pointers[pointer];
            V2d gameWorldPos = clickToWorldPos(pos);
            if (taskExecutor != null) {
                taskExecutor.addTask(scenario, new UIEvent(Event.CLICK_RELEASED, pos, gameWorldPos), -1);
            }
        }
        return false;
    }

    /**
     * Maps a bottom-origin screen point to world coordinates. The point is scaled by the
     * world-to-HUD viewport ratio, shifted so the screen centre becomes 0, and then added to the
     * camera centre; camera zoom is not applied. For example, on a 1920x1080 screen with a
     * 1000x562.5 view, (960, 540) maps to the camera centre, and (0, 0) maps to 500 left of it and
     * 281 below it.
     */
    private V2d clickToWorldPos(V2d pos) {
        int gameX = (int) (cam.viewportWidth / hudCam.viewportWidth * pos.getX() - cam.viewportWidth / 2);
        int gameY = (int) (cam.viewportHeight / hudCam.viewportHeight * pos.getY() - cam.viewportHeight / 2);
        V2d offset = new V2d(gameX, gameY);
        return V2d.add(new V2d(cam.position.x, cam.position.y), offset);
    }

    @Override
    public String getPlatform() {
        return Gdx.app.getType().name();
    }


    /**
     * Drags only feed the joystick here. Returning false lets them continue to the gesture
     * detector as pan events.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (joystickEnabled) {
            V2d pos = new V2d(screenX, Gdx.graphics.getHeight() - screenY);
            joy(pos, pointer);
        }
        return false;
    }

    /**
     * Returns true unless all of the following hold: joystick mode is on, parameters are set, no
     * edit mode is active, and the position lies in one of the button rectangles. There are four
     * rectangles, or eight when the list has more than five entries.
     */
    private boolean notInJoystick(V2d position) {
        if (joystickParameters != null && joystickEnabled && mapEditor.getEditMode().equals(EditMode.None)) {
            V2d size = joystickParameters.get(0);

            if (Calculator.contains(joystickParameters.get(1), size, position)) {
                return false;
            } else if (Calculator.contains(joystickParameters.get(2), size, position)) {
                return false;
            } else if (Calculator.contains(joystickParameters.get(3), size, position)) {
                return false;
            } else if (Calculator.contains(joystickParameters.get(4), size, position)) {
                return false;
            } else if (joystickParameters.size() > 5) {
                if (Calculator.contains(joystickParameters.get(5), size, position)) {
                    return false;
                } else if (Calculator.contains(joystickParameters.get(6), size, position)) {
                    return false;
                } else if (Calculator.contains(joystickParameters.get(7), size, position)) {
                    return false;
                } else return !Calculator.contains(joystickParameters.get(8), size, position);
            }
        }
        return true;
    }

    /**
     * Maps a position to the joystick button under it. Entries 1-4 are N, S, E and W; entries 5-8,
     * when present, are NW, NE, SE and SW, checked afterwards so they override the first four. A
     * hit sends the direction and makes this pointer the joystick pointer. A miss changes nothing.
     */
    private void joy(V2d position, int pointer) {
        if (joystickParameters != null) {
            V2d size = joystickParameters.get(0);
            Direction direction = null;
            if (Calculator.contains(joystickParameters.get(1), size, position)) {
                direction = Direction.N;
            } else if (Calculator.contains(joystickParameters.get(2), size, position)) {
                direction = Direction.S;
            } else if (Calculator.contains(joystickParameters.get(3), size, position)) {
                direction = Direction.E;
            } else if (Calculator.contains(joystickParameters.get(4), size, position)) {
                direction = Direction.W;
            }
            if (joystickParameters.size() > 5) {
                if (Calculator.contains(joystickParameters.get(5), size, position)) {
                    direction = Direction.NW;
                } else if (Calculator.contains(joystickParameters.get(6), size, position)) {
                    direction = Direction.NE;
                } else if (Calculator.contains(joystickParameters.get(7), size, position)) {
                    direction = Direction.SE;
                } else if (Calculator.contains(joystickParameters.get(8), size, position)) {
                    direction = Direction.SW;
                }
            }
            if (direction != null) {
                sendJoyEvent(direction);
                joystickPointer = pointer;
            }
        }
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * The mouse wheel zooms by 20 units per scroll step. The raw amount and the cursor position,
     * with y flipped to a bottom origin, are passed along as well.
     */
    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (scenario != null) {
            scenario.gestureZoom(amountY * 20f, amountY, Gdx.input.getX(), Gdx.graphics.getHeight() - Gdx.input.getY());
        }
        return true;
    }

    /**
     * Sends each distinct message once while it remains among the last 100 reported, always as a
     * warning event. The message is prefixed with the map name, the login and, when available, the
     * device name.
     */
    @Override
    public void trackError(String errorCategory, String error) {
        if (!lastErrors.contains(error)) {
            lastErrors.add(error);
            if (lastErrors.size() > 100) {
                lastErrors.remove(0);
            }
            L.d("track error " + error);
            String fullInfo = getTrackErrorInfo() + error;
            game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, fullInfo);
        }
    }

    private String getTrackErrorInfo() {
        return mapName + "\n" + login + "\n" + ((game.getSystemFunctions() != null) ? game.getSystemFunctions().getDeviceName() + "\n" : "");
    }

    /**
     * The map name is kept for error prefixes and also passed to the crash data.
     */
    @Override
    public void setScreenName(String mapName) {
        this.mapName = mapName;
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().setCrashData("map", mapName);
        }
    }

    @Override
    public int getFPS() {
        return Gdx.graphics.getFramesPerSecond();
    }

    /**
     * The editor windows open only while no other window is recorded. closeWindow or
     * disableEditMode clears that record.
     */
    @Override
    public void editColorMatrix() {
        if (window == null) {
            window = new ColorMatrixEditor(this, game, scenario);
        }
    }

    @Override
    public void editItemColors(ArrayList<Integer> items) {
        if (window == null) {
            window = new ItemMatrixEditor(this, game, scenario, items);
        }
    }

    @Override
    public void editNameColors(String name) {
        if (window == null) {
            window = new ColorNameEditor(this, game, scenario, name);
        }
    }

    /**
     * Changing shadow visibility requires rebuilding the tile caches, because -1 tiles are
     * included or left out when a cache is built.
     */
    @Override
    public void showShadows(boolean enable) {
        this.showShadows = enable;
        tiledBackground.setRefresh(true);
        L.d("set shadows = " + enable);
    }

    @Override
    public void askForReview() {
        if (game.getSystemFunctions() != null) {
            game.getSystemFunctions().askForReview();
        }
    }

    /**
     * Shows a tile being dragged from the editor palette; (-1, -1) ends the drag. The stage
     * position is projected to screen pixels, with y raised by 128 on platforms other than
     * desktop, and converted to world coordinates as in clickToWorldPos. It is then centred on the
     * tile image and snapped to the TILE_SIZE grid by integer division. For example, 100 with
     * TILE_SIZE 32 becomes 96, while negative values round toward zero. The editor receives the
     * snapped corner as a click.
     */
    public void dragTile(int terrainId, int tileId, int x, int y, final int TILE_SIZE) {
        if (x == -1 && y == -1) {
            currentTile = null;
            return;
        }
        // A terrainId of -1 selects a ground image by tileId; any other id uses the back-tile
        // table index.
        if (terrainId == -1) {
            currentTile = tilesGroundsTable[tileId];
        } else {
            currentTile = tilesBackTable[(terrainId + 128) * 200 + tileId];
        }

        Vector2 xy = game.getStage().getViewport().project(new Vector2(x, y + (Gdx.app.getType() == Application.ApplicationType.Desktop ? 0 : 128)));
        int gameX = (int) (cam.viewportWidth / hudCam.viewportWidth * xy.x - cam.viewportWidth / 2);
        int gameY = (int) (cam.viewportHeight / hudCam.viewportHeight * xy.y - cam.viewportHeight / 2);
        V2d offset = new V2d(gameX, gameY);
        V2d gameWorldPos = V2d.add(new V2d(cam.position.x, cam.position.y), offset);

        gameWorldPos.sub(currentTile.getRegionWidth() / 2, currentTile.getRegionHeight() / 2);
        currentTileX = gameWorldPos.getX() / TILE_SIZE * TILE_SIZE;
        currentTileY = gameWorldPos.getY() / TILE_SIZE * TILE_SIZE;

        mapEditor.click(new V2d(currentTileX, currentTileY), 0);
    }

    /**
     * Leaving edit mode drops the free camera, so it follows the hero again, and forgets the open
     * window.
     */
    public void disableEditMode() {
        pan = null;
        window = null;
    }

    public void closeWindow() {
        window = null;
    }

    /**
     * Works like dragTile but without centring on the image. The entity's position becomes the
     * snapped corner plus half its view size, and it is drawn on top until (-1, -1) ends the drag.
     */
    public void dragEntity(EntityView entity, int x, int y, final int TILE_SIZE) {
        if (x == -1 && y == -1) {
            currentEntity = null;
            return;
        }
        Vector2 xy = game.getStage().getViewport().project(new Vector2(x, y + (Gdx.app.getType() == Application.ApplicationType.Desktop ? 0 : 128)));
        int gameX = (int) (cam.viewportWidth / hudCam.viewportWidth * xy.x - cam.viewportWidth / 2);
        int gameY = (int) (cam.viewportHeight / hudCam.viewportHeight * xy.y - cam.viewportHeight / 2);
        V2d offset = new V2d(gameX, gameY);
        V2d gameWorldPos = V2d.add(new V2d(cam.position.x, cam.position.y), offset);

        currentTileX = gameWorldPos.getX() / TILE_SIZE * TILE_SIZE;
        currentTileY = gameWorldPos.getY() / TILE_SIZE * TILE_SIZE;
        currentEntity = entity;
        mapEditor.click(new V2d(currentTileX, currentTileY), 0);
        entity.getSpriteModel().setPosition(V2d.add(new V2d(currentTileX, currentTileY), V2d.div(entity.getViewSize(), 2)));
    }

    /**
     * Shows a stage dialog with Yes and No buttons whose result objects are true and false. The
     * listener receives true only for Yes.
     */
    @Override
    public void confirmDialog(String text, final ConversationListener listener) {
        Dialog dialog = new Dialog("", game.getSkin()) {
            @Override
            public void result(Object obj) {
                listener.onConversationEnd(obj.equals(true));
            }
        };
        dialog.text(text);
        dialog.button("Yes", true);
        dialog.button("No", false);
        dialog.show(game.getStage());
    }

    /**
     * Installs the store observer once per purchase manager. After installation all past purchases
     * are restored, and every purchase or restore goes through handlePurchase. That method saves
     * the receipt before sending it, so the receipt survives a failed send.
     */
    private void installPurchaseManager(PurchaseManagerConfig pmc) {
        if (!game.getPurchaseManager().installed()) {
            game.getPurchaseManager().install(new PurchaseObserver() {

                @Override
                public void handleInstall() {
                    L.d("purchase installed");
                    if (game.getPurchaseManager() != null) {
                        game.getPurchaseManager().purchaseRestore();
                    }
                }

                @Override
                public void handleInstallError(Throwable e) {
                    L.error("purchase install failed ", e);
                }

                @Override
                public void handleRestore(Transaction[] transactions) {
                    // Restored transactions are handled exactly like new purchases, and each
                    // restore is also logged as an info event.
                    for (Transaction transaction : transactions) {
                        handlePurchase(transaction);
                        game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.info, "restoring purchase " + transaction.getOrderId());
                    }
                }

                @Override
                public void handleRestoreError(Throwable e) {
                    game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, "handleRestoreError " + e.getMessage());
                }

                @Override
                public void handlePurchase(Transaction transaction) {
                    // Returning from the store clears the guard that was set before purchase(), so
                    // pause handling works again.
                    alreadyPaused = false;
                    String signature;
                    String signedData;
                    // Each store provides its proof in a different form, so signature and
                    // signedData are chosen by store name. The default branch sends the
                    // transaction's signature together with its data Base64-encoded.
                    switch (game.getPurchaseManager().storeName()) {
                        case "Amazon":
                            signature = transaction.getOrderId();
                            signedData = "amazon:" + transaction.getUserId();
                            break;
                        case "AppleiOS":
                            signature = transaction.getTransactionDataSignature();
                            signedData = "apple";
                            break;
                        case "Huawei":
                            signature = transaction.getTransactionData();
                            signedData = "huawei";
                            break;
                        default:
                            signature = transaction.getTransactionDataSignature();
                            signedData = Base64.encodeBytes(transaction.getTransactionData().getBytes());
                            break;
                    }
                    // Saving before sending keeps the receipt in "orders" until the listener in
                    // sendPurchaseToServer removes it on acceptance.
                    purchases.add(new PurchaseData(signedData, signature));
                    savePurchases();
                    sendPurchaseToServer(signedData, signature);
                }

                @Override
                public void handlePurchaseError(Throwable e) {
                    alreadyPaused = false;
                    // An already-owned item triggers a restore, so the earlier transaction is
                    // delivered again through handleRestore.
                    if (e instanceof ItemAlreadyOwnedException) {
                        game.getPurchaseManager().purchaseRestore();
                        game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, "purchase restore - item already owned");
                    } else {
                        game.getAnalytics().submitErrorEvent(GameAnalytics.ErrorType.warning, "handlePurchaseError - " + e.getMessage());
                    }
                }

                @Override
                public void handlePurchaseCanceled() {
                }
            }, pmc, true);
        }
    }

    private void savePurchases() {
        Json json = new Json();
        fileManager.saveSetting("orders", json.toJson(purchases));
    }

    /**
     * Opens a separate KryoNet client to the purchase port and sends the receipt with the login.
     * When the server answers "accepted" or "duplicated", the first saved receipt matching both
     * fields is removed, the list is saved and the connection is closed. Connection errors show a
     * notification on the render thread.
     */
    private void sendPurchaseToServer(final String signedData, final String signature) {
        final Client purchaseClient = new Client(8192, 2048, ClientGS.getSerialization(PurchaseNetwork.packetTypes));
        purchaseClient.addListener(new Listener() {
            @Override
            public void disconnected(Connection connection) {
            }

            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof PurchaseNetwork.PacketPurchaseAccepted || object instanceof PurchaseNetwork.PacketPurchaseDuplicated) {
                    L.d("purchase accepted by server");
                    for (PurchaseData purchase : purchases) {
                        if (purchase.signature.equals(signature) && purchase.signedData.equals(signedData)) {
                            purchases.remove(purchase);
                            break;
                        }
                    }
                    savePurchases();
                    connection.close();
                }
            }
        });
        purchaseClient.start();
        // Connecting blocks for up to 4500 ms, so it runs on its own thread instead of the render
        // thread.
        Thread thread = new Thread(() -> {
            try {
                L.d("connect to purchase server");
                purchaseClient.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.PURCHASE_PORT);
                purchaseClient.sendTCP(new PurchaseNetwork.PacketPurchaseV2(signedData, signature, login));
                L.d("packet sent to purchase server");
            } catch (Exception e) {
                L.d("exception", e);
                Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
            }
        });
        thread.start();
    }

    /**
     * Fills table with one row per purchasable item, made of an icon button plus name and
     * description, and registers each item's SKU as a consumable offer in pmc. It then installs
     * the purchase manager with all the offers. Items without an icon are still offered but get no
     * row.
     */
    private void getPurchasables(Table table, final Dialog purchaseDialog, final ArrayList<Integer> items) {
        PurchaseManagerConfig pmc = new PurchaseManagerConfig();
        final ClientItemManager itemManager = scenario.getItemManager();
        for (final Integer itemId : items) {
            // The SKU is "item" plus the id, joined with "." for one market setting and "_"
            // otherwise; for example, item 12 usually becomes "item_12".
            final String sku = "item" + (ClientGS.MARKET.equals(ClientGS.Market.HUAWEI) ? "." : "_") + itemId;
            pmc.addOffer(new Offer().setType(OfferType.CONSUMABLE).setIdentifier(sku));
            Item item = itemManager.createItemById(itemId);
            FastTextureAtlas.FastAtlasRegion itemIcon = getItemIcon(item);
            if (itemIcon != null) {

                Drawable drawable = new TextureRegionDrawable(itemIcon);
                ImageButton itemButton = new ImageButton(drawable);
                Label itemLabel = new Label(item.getName(), game.getSkin());
                itemLabel.setWrap(true);
                table.add(itemButton).padRight(10);
                Table descTable = new Table();

                descTable.add(itemLabel).width(260);
                if (item.hasParam(CommonItemParam.DESCRIPTION)) {
                    descTable.row().pad(2, 0, 2, 0);
                    Label descLabel = new Label(item.getParamValue(CommonItemParam.DESCRIPTION).getText(), game.getSkin());
                    descLabel.setColor(Color.LIGHT_GRAY);
                    descLabel.setWrap(true);
                    descTable.add(descLabel).width(260);
                }
                table.add(descTable);
                table.row().pad(4, 0, 4, 2);
                itemButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        // Items listed in PURCHASABLE_SUB_ITEMS first open a second dialog that
                        // lists the items dropping from them; other items start the store purchase
                        // directly.
                        if (ClientGS.settings.PURCHASABLE_SUB_ITEMS != null && ClientGS.settings.PURCHASABLE_SUB_ITEMS.containsKey(itemId)) {
                            Dialog dialog = new Dialog("", game.getSkin());
                            ImageButton closeButton = new ImageButton(game.getSkin());

                            dialog.getContentTable().add(closeButton).align(Align.right);
                            dialog.getContentTable().row();

                            Table stable = new Table();
                            ScrollPane scrollPane = new ScrollPane(stable, game.getSkin());
                            scrollPane.setVariableSizeKnobs(false);
                            scrollPane.setScrollbarsVisible(true);
                            scrollPane.setFadeScrollBars(false);
                            dialog.getContentTable().add(scrollPane).height(400).prefWidth(450);

                            for (Item item : itemManager.getItems(CommonItemParam.DROP)) {
                                // A DROP value holds a container id followed by pairs of level and
                                // percentage. For example, "12:5:30:10:15" appears under item 12
                                // as "LVL: 5" with 30% and "LVL: 10" with 15%. A trailing unpaired
                                // field is ignored.
                                String[] subParam = item.getParamValue(CommonItemParam.DROP).getText().split(":");
                                if (Integer.parseInt(subParam[0]) == itemId) {
                                    FastTextureAtlas.FastAtlasRegion itemIcon = getItemIcon(item);
                                    StringBuilder desc = new StringBuilder();
                                    if (itemIcon != null) {
                                        Drawable drawable = new TextureRegionDrawable(itemIcon);
                                        ImageButton itemButton = new ImageButton(drawable);
                                        StringBuilder chances = new StringBuilder();
                                        for (int i = 1; i < subParam.length; i += 2) {
                                            if (i + 1 < subParam.length) {
                                                chances.append("LVL: ").append(subParam[i]).append("\n").append(subParam[i + 1]).append("%").append("\n");
                                            }
                                        }
                                        stable.add(new Label(chances.toString(), game.getSkin())).align(Align.left).padRight(10);
                                        stable.add(itemButton).align(Align.left).padRight(10);
                                        for (String line : ItemDescription.printItemParameters(item, game.getNotificationManager())) {
                                            desc.append(line).append("\n");
                                        }
                                        Label itemLabel = new Label(TextUtil.wrapText(item.getName(), 15), game.getSkin());
                                        Label descLabel = new Label(desc, game.getSkin());
                                        Table descTable = new Table();
                                        descTable.add(itemLabel).align(Align.left);
                                        descTable.row().pad(2, 0, 2, 0);
                                        descTable.add(descLabel).width(220).align(Align.left);
                                        stable.add(descTable);
                                        stable.row().pad(4, 0, 4, 2);
                                    }
                                }
                            }

                            ImageButton buyExtraButton = new ImageButton(game.getSkin(), "buy_button");
                            dialog.getContentTable().row();
                            dialog.getContentTable().add(buyExtraButton);
                            buyExtraButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    if (game.getPurchaseManager() != null && login.length() > 0) {
                                        purchaseDialog.hide();
                                        // alreadyPaused is set before the store opens, so the
                                        // pause it causes does not end the game. handlePurchase
                                        // and handlePurchaseError clear it again.
                                        alreadyPaused = true;
                                        game.getPurchaseManager().purchase(sku);
                                    }
                                }
                            });
                            dialog.show(game.getStage());
                            closeButton.addListener(new ChangeListener() {
                                @Override
                                public void changed(ChangeEvent event, Actor actor) {
                                    dialog.hide();
                                }
                            });
                        } else if (game.getPurchaseManager() != null && login.length() > 0) {
                            purchaseDialog.hide();
                            alreadyPaused = true;
                            game.getPurchaseManager().purchase(sku);
                        }
                    }
                });
            }
        }
        if (game.getPurchaseManager() != null) {
            Gdx.app.setLogLevel(Logger.DEBUG);
            installPurchaseManager(pmc);
        }
    }

    /**
     * Icon names starting with a digit are frame numbers of the "items" region; all other names
     * are regions under "items/".
     */
    private FastTextureAtlas.FastAtlasRegion getItemIcon(Item item) {
        if (Character.isDigit(item.getIcon().charAt(0))) {
            return game.getHudAtlas().findRegion("items", Integer.parseInt(item.getIcon()));
        } else {
            return game.getHudAtlas().findRegion("items/" + item.getIcon());
        }
    }

    /**
     * Switches the stage to a fixed virtual width, 600 in portrait and 1200 in landscape, with the
     * height following the screen aspect; for example, 600x1066.7 on a 1080x1920 screen. It then
     * shows a scrollable purchase list. Opening the window also installs the purchase manager
     * through getPurchasables.
     */
    @Override
    public void openPurchaseWindow(ArrayList<Integer> items) {

        boolean vertical = Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
        float viewportWidth = (vertical ? 600 : 1200);
        float viewportHeight = viewportWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
        game.getStage().setViewport(new FitViewport(viewportWidth, viewportHeight));
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);

        final Dialog dialog = new Dialog("", game.getSkin());
        ImageButton closeButton = new ImageButton(game.getSkin());

        dialog.getContentTable().add(closeButton).align(Align.right);
        dialog.getContentTable().row();

        Table stable = new Table();
        ScrollPane scrollPane = new ScrollPane(stable, game.getSkin());
        scrollPane.setVariableSizeKnobs(false);
        scrollPane.setScrollbarsVisible(true);
        scrollPane.setFadeScrollBars(false);
        dialog.getContentTable().add(scrollPane).height(400).prefWidth(450);
        getPurchasables(stable, dialog, items);
        dialog.show(game.getStage());
        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
            }
        });
    }

    /**
     * Builds the settings dialog. Each control starts from its stored setting, and its listener
     * writes the new value back at once and, where relevant, notifies the scenario or the effects
     * manager. MMORTS uses a 1.4 times wider virtual stage and a big close button, places sliders
     * to the left of their labels, and has no effects, FPS, zoom-icon or auto-translation rows.
     */
    @Override
    public void openSettingsWindow() {
        boolean vertical = Gdx.graphics.getWidth() < Gdx.graphics.getHeight();
        float viewportWidth = (vertical ? 600 : 1200);
        if (GS.isMMORTS()) {
            viewportWidth *= 1.4;
        }
        float viewportHeight = viewportWidth * Gdx.graphics.getHeight() / Gdx.graphics.getWidth();
        game.getStage().setViewport(new FitViewport(viewportWidth, viewportHeight));
        game.getStage().getViewport().update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);

        dialog = new Dialog("", game.getSkin());
        ImageButton closeButton = GS.isMMORTS() ? new ImageButton(game.getSkin(), "big_close") : new ImageButton(game.getSkin());

        final GdxTextsManager texts = game.getNotificationManager();
        final Skin skin = game.getSkin();

        final TextButton changePassword = new TextButton(texts.getString("change_password"), skin);

        Table topTable = new Table();

        topTable.add(closeButton).expandX().align(Align.right);

        dialog.getContentTable().add(topTable).fillX();
        dialog.getContentTable().row();

        Table table = new Table();
        dialog.getContentTable().add(table);

        final Slider musicVolume = new Slider(0f, 1f, 0.01f, false, skin);
        final Slider soundsVolume = new Slider(0f, 1f, 0.01f, false, skin);
        final Slider iconSizeSlider = new Slider(32, 300f, 2, false, skin);
        final Slider effectsSlider = new Slider(0f, 1f, 0.25f, false, skin);
        final CheckBox vibration = new CheckBox(TextUtil.wrapText(texts.getString("settings_vibrate"), 24), skin);
        final CheckBox tapToMove = new CheckBox(TextUtil.wrapText(texts.getString("settings_tap_to_move"), 24), skin);
        final CheckBox joystick = new CheckBox(TextUtil.wrapText(texts.getString("settings_joystick"), 24), skin);
        final CheckBox fullscreen = new CheckBox(TextUtil.wrapText(texts.getString("fullscreen"), 24), skin);
        final CheckBox showFps = new CheckBox(TextUtil.wrapText(texts.getString("show_fps"), 24), skin);
        final CheckBox showZoomIcons = new CheckBox(TextUtil.wrapText(texts.getString("show_zoom_icons"), 24), skin);
        final CheckBox useAutoTranslations = new CheckBox(TextUtil.wrapText(texts.getString("use_auto_translations"), 24), skin);
        final CheckBox mirrorUI = new CheckBox(TextUtil.wrapText(texts.getString("mirror_ui"), 24), skin);

        final Label iconSizeLabel = new Label(texts.getString("icon_size"), skin);
        final Label musicLabel = new Label(texts.getString("settings_music"), skin);
        final Label soundsLabel = new Label(texts.getString("settings_sounds"), skin);
        final Label effectsLabel = new Label(texts.getString("settings_gfx"), skin);

        soundsVolume.setValue(Float.parseFloat(fileManager.readSetting("sound_volume", "0.7")));
        musicVolume.setValue(Float.parseFloat(fileManager.readSetting("music_volume", "0.7")));
        effectsSlider.setValue(Float.parseFloat(fileManager.readSetting("effects", "1.0")));
        showFps.setChecked(Boolean.parseBoolean(fileManager.readSetting("show_fps", "false")));
        joystick.setChecked(Boolean.parseBoolean(fileManager.readSetting("joystick", "false")));
        vibration.setChecked(Boolean.parseBoolean(fileManager.readSetting("vibrate", "true")));
        tapToMove.setChecked(Boolean.parseBoolean(fileManager.readSetting("tap_to_move", "true")));
        fullscreen.setChecked(Boolean.parseBoolean(fileManager.readSetting("fullscreen", "false")));

        String iconSizeStr = fileManager.readSetting("icon_size", "");
        L.d("read icon size " + iconSizeStr);
        V2d iconSize;
        // Without a stored icon size, the UI helper is initialised for the current screen to
        // obtain its default size.
        if (iconSizeStr.equals("")) {
            UIHelper.init(fileManager, new V2d(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()), null);
            iconSize = UIHelper.getIconSize();
        } else {
            iconSize = V2d.fromString(iconSizeStr);
        }
        iconSizeSlider.setValue(iconSize.getX());

        String txt = texts.getString("icon_size") + iconSize.getX();
        iconSizeLabel.setText(txt);
        musicLabel.setText(texts.getString("settings_music") + ": " + (int) (musicVolume.getValue() * 100) + "%");
        soundsLabel.setText(texts.getString("settings_sounds") + ": " + (int) (soundsVolume.getValue() * 100) + "%");
        effectsLabel.setText(texts.getString("settings_effects") + ": " + (int) (effectsSlider.getValue() * 100) + "%");

        Table slidersTable = new Table();

        int pad = 10;

        if (GS.isMMORTS()) {
            slidersTable.add(soundsVolume).pad(pad, 15, pad, pad);
            slidersTable.add(soundsLabel).align(Align.left).pad(pad, pad, pad, pad).prefWidth(200);
            slidersTable.row().pad(pad, 15, pad, pad);
            slidersTable.add(musicVolume);
            slidersTable.add(musicLabel).align(Align.left);
            slidersTable.row().pad(pad, 15, pad, pad);
            slidersTable.add(iconSizeSlider);
            slidersTable.add(iconSizeLabel).align(Align.left);
            slidersTable.row().pad(pad, pad, pad, pad);
        } else {
            slidersTable.add(soundsLabel).align(Align.left).pad(pad, pad, pad, pad).prefWidth(200);
            slidersTable.add(soundsVolume).pad(pad, pad, pad, pad);
            slidersTable.row().pad(pad, pad, pad, pad);
            slidersTable.add(musicLabel).align(Align.left);
            slidersTable.add(musicVolume);
            slidersTable.row().pad(pad, pad, pad, pad);
            slidersTable.add(iconSizeLabel).align(Align.left);
            slidersTable.add(iconSizeSlider);
            slidersTable.row().pad(pad, pad, pad, pad);
            slidersTable.add(effectsLabel).align(Align.left);
            slidersTable.add(effectsSlider);
        }


        table.add(slidersTable).align(Align.left).expand();

        Table stable = new Table();
        pad = GS.isMMORTS() ? 10 : 0;
        table.row();

        stable.add(vibration).align(Align.left).pad(pad);
        stable.row().pad(pad);
        stable.add(tapToMove).align(Align.left);
        stable.row().pad(pad);
        stable.add(joystick).align(Align.left);
        stable.row().pad(pad);

        if (!GS.isMMORTS()) {
            stable.add(showFps).align(Align.left);
            stable.row().pad(pad);
            stable.add(showZoomIcons).align(Align.left);
            stable.row().pad(pad);
            stable.add(useAutoTranslations).align(Align.left);
            stable.row().pad(pad);
        }
        // In portrait the check boxes get the remaining space; in landscape they go into a
        // 180-unit-high scroll pane.
        if (vertical) {
            table.add(stable).align(Align.left).expand();
        } else {
            ScrollPane scrollPane = new ScrollPane(stable, game.getSkin());
            scrollPane.setVariableSizeKnobs(false);
            scrollPane.setScrollbarsVisible(true);
            scrollPane.setFadeScrollBars(false);
            table.add(scrollPane).fillX().align(Align.left).height(180);
        }
        showZoomIcons.setChecked(Boolean.parseBoolean(fileManager.readSetting("zoom_buttons", "true")));
        showZoomIcons.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("zoom_buttons", Boolean.toString(showZoomIcons.isChecked()));
                if (scenario != null) {
                    scenario.updateSettings();
                }
            }
        });
        useAutoTranslations.setChecked(Boolean.parseBoolean(fileManager.readSetting("auto_translations", "true")));
        useAutoTranslations.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("auto_translations", Boolean.toString(useAutoTranslations.isChecked()));
                if (scenario != null) {
                    scenario.updateSettings();
                }
            }
        });

        if (GS.isOmega()) {
            final CheckBox smallChatFont = new CheckBox(TextUtil.wrapText(texts.getString("settings_small_chat_font"), 24), skin);
            smallChatFont.setChecked(Boolean.parseBoolean(fileManager.readSetting("small_chat_font", "false")));
            smallChatFont.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    fileManager.saveSetting("small_chat_font", Boolean.toString(smallChatFont.isChecked()));
                }
            });
            stable.add(smallChatFont).align(Align.left);
        } else {
            stable.add(mirrorUI).align(Align.left);
            stable.row().pad(pad);
            mirrorUI.setChecked(Boolean.parseBoolean(fileManager.readSetting("mirror_ui", "false")));
            mirrorUI.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    fileManager.saveSetting("mirror_ui", Boolean.toString(mirrorUI.isChecked()));
                    if (scenario != null) {
                        scenario.updateSettings();
                    }
                }
            });
            final CheckBox showHpOverHero = new CheckBox(TextUtil.wrapText(texts.getString("settings_show_hp_over_hero"), 24), skin);
            showHpOverHero.setChecked(Boolean.parseBoolean(fileManager.readSetting("show_hp_over_hero", "false")));
            showHpOverHero.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    fileManager.saveSetting("show_hp_over_hero", Boolean.toString(showHpOverHero.isChecked()));
                    if (scenario != null) {
                        scenario.updateSettings();
                    }
                }
            });
            stable.add(showHpOverHero).align(Align.left);

        }
        table.row().pad(pad);
        table.add(changePassword).align(Align.center);

        // On Android outside Omega mode, the fullscreen option is also offered. Its change is
        // applied through the platform functions and closes the dialog.
        if (Gdx.app.getType() == Application.ApplicationType.Android && !GS.isOmega()) {
            stable.row().pad(pad);
            stable.add(fullscreen).align(Align.left);
        }

        soundsVolume.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("sound_volume", Float.toString(soundsVolume.getValue()));
                soundsLabel.setText(texts.getString("settings_sounds") + ": " + (int) (soundsVolume.getValue() * 100) + "%");
                ((GdxEffectsManager) game.getEffectsManager()).setSounds(soundsVolume.getValue());
            }
        });

        musicVolume.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("music_volume", Float.toString(musicVolume.getValue()));
                musicLabel.setText(texts.getString("settings_music") + ": " + (int) (musicVolume.getValue() * 100) + "%");
                ((GdxEffectsManager) game.getEffectsManager()).setMusic(musicVolume.getValue());
            }
        });

        effectsSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("effects", Float.toString(effectsSlider.getValue()));
                effectsLabel.setText(texts.getString("settings_effects") + ": " + (int) (effectsSlider.getValue() * 100) + "%");
            }
        });

        showFps.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("show_fps", Boolean.toString(showFps.isChecked()));
                if (scenario != null) {
                    scenario.updateSettings();
                    sendInitialScreenSize();
                }
            }
        });
        joystick.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("joystick", Boolean.toString(joystick.isChecked()));
                // joystickEnabled changes immediately, and the scenario is told about the new
                // settings, followed by a screen-size event.
                joystickEnabled = joystick.isChecked();
                scenario.updateSettings();
                sendInitialScreenSize();
            }
        });

        vibration.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("vibrate", Boolean.toString(vibration.isChecked()));
                ((GdxEffectsManager) game.getEffectsManager()).setVibrate(vibration.isChecked());
            }
        });

        tapToMove.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                fileManager.saveSetting("tap_to_move", Boolean.toString(tapToMove.isChecked()));
                scenario.updateSettings();
            }
        });

        fullscreen.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                game.getSystemFunctions().setCutOut(fullscreen.isChecked());
                fileManager.saveSetting("fullscreen", Boolean.toString(fullscreen.isChecked()));
                dialog.hide();
            }
        });

        iconSizeSlider.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The new icon size is stored as its x and y joined by ".", applied to UIHelper
                // and followed by a screen-size event.
                V2d iconSize = new V2d((int) iconSizeSlider.getValue());
                String value = iconSize.getX() + "." + iconSize.getY();
                fileManager.saveSetting("icon_size", value);
                String txt = texts.getString("icon_size") + iconSize.getX();
                iconSizeLabel.setText(txt);
                UIHelper.updateIconSize(new V2d(value));
                sendInitialScreenSize();
            }
        });
        dialog.show(game.getStage());

        closeButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                dialog.hide();
            }
        });

        changePassword.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                final TextField newPassword = new TextField("", skin);
                final TextField confirmPassword = new TextField("", skin);
                // The login comes from the stored setting, while the old password is the one this
                // screen holds; changePassword updates that value when the change succeeds.
                final String login = fileManager.readSetting("login", "");
                Dialog dialog = new Dialog("", skin) {
                    @Override
                    public void result(Object obj) {
                        // Only the confirm button yields true. Mismatched fields show a
                        // notification and send nothing. The new password is trimmed before
                        // sending, but the comparison uses the untrimmed text.
                        if (obj.equals(true)) {
                            if (newPassword.getText().equals(confirmPassword.getText())) {
                                changePassword(login, password, newPassword.getText().trim());
                            } else {
                                game.getNotificationManager().showNotification(game.getStage(), "passwords_dont_match");
                            }
                        }
                    }
                };
                ImageButton closeButton = new ImageButton(skin);

                dialog.getContentTable().pad(6);
                dialog.getContentTable().add(closeButton).align(Align.right);
                dialog.getContentTable().row();
                dialog.getContentTable().add(new Label(texts.getString("password"), skin));
                dialog.getContentTable().row();
                dialog.getContentTable().add(newPassword).fillX();
                dialog.getContentTable().row();
                dialog.getContentTable().add(new Label(texts.getString("password_confirm"), skin));
                dialog.getContentTable().row();
                dialog.getContentTable().add(confirmPassword).fillX();

                dialog.button(texts.getString("change_password"), true);
                dialog.show(game.getStage());

                closeButton.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent event, Actor actor) {
                        dialog.hide();
                    }
                });
            }
        });
    }


    /**
     * Sends the change through a short-lived KryoNet client to the game server, connecting on a
     * background thread. A register response with status OK saves the new password to the settings
     * and, on the render thread, updates this screen and the scenario; any other status shows a
     * failure. The client is stopped after the response or after a connection error.
     */
    private void changePassword(String login, String oldPassword, String password) {
        final Client clientInitial = new Client(8192, 2048, ClientGS.getSerialization(InitialNetwork.packetTypes));
        clientInitial.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                if (object instanceof InitialNetwork.PacketRegisterUserResponse) {
                    L.d("on register response");
                    final InitialNetwork.PacketRegisterUserResponse packet = (InitialNetwork.PacketRegisterUserResponse) object;
                    if (packet.status == InitialNetwork.RegisterStatus.OK) {
                        L.d("password changed!");
                        game.getFileManager().saveSetting("password", password);
                        Gdx.app.postRunnable(() -> {
                            // The session goes on with the new password: a later change or a map change's login needs it.
                            GameScreen.this.password = password;
                            scenario.setUserPass(password);
                            game.getNotificationManager().showNotification(game.getStage(), "password_changed");
                        });
                    } else {
                        Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "password_change_failed"));
                    }
                    clientInitial.stop();
                }
            }
        });
        clientInitial.start();

        Thread thread = new Thread(() -> {
            try {
                clientInitial.connect(4500, ClientGS.SERVER_ADDRESS, ClientGS.SERVER_PORT);
                L.d("send change password " + login);
                clientInitial.sendTCP(new InitialNetwork.PacketChangePassword(login, oldPassword, password));
            } catch (IOException e) {
                clientInitial.stop();
                Gdx.app.postRunnable(() -> game.getNotificationManager().showNotification(game.getStage(), "server_connection_problem"));
                e.printStackTrace();
            }
        });
        thread.start();
    }
}
