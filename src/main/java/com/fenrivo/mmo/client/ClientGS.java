/*
 * Holds client-wide static configuration: build flags, preference keys and their defaults, the
 * version string, the selected server's address and ports, and the settings read from
 * settings.json. init has to run before these values are used. It loads the version and settings
 * from assets, registers the displayed item parameters, sets the game type, bumps the run counter,
 * resolves the server and picks a language. itemParams is the lookup list ClientItemManager walks
 * to resolve item field names, and getSerialization builds a Kryo serializer for packet classes.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.DynamicItemParam;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.esotericsoftware.kryonet.KryoSerialization;
import com.esotericsoftware.kryonet.Serialization;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class ClientGS {

    public static enum Market {
        OFFICIAL, HUAWEI, AMAZON
    }

    public static boolean SCREENSHOTS = false;
    public static boolean MAP_SCREENSHOT = false;
    public static final boolean LIGHTS = true;
    public static Market MARKET=Market.OFFICIAL;

    public final static boolean EDIT_UI = false;

    public static final int PROTOCOL_VERSION = 148;

    public static final String SETTINGS_FILE = "settings.json";
    public static final String MAP_DIRECTORY = "maps";
    public static final String MAP_SUFFIX = ".tileset";
    public static final String PLAYER_RECOMMENDATION = "player_recommendation";
    public static final String MESSAGING_TOKEN = "messaging_token";
    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String RUN_COUNTER = "run_counter";

    /*
	 * Timers
	 */

    public final static int NOTIFICATION_SHORT_TIME = 0;
    public final static int NOTIFICATION_LONG_TIME = 1;

    public final static String LOW_FPS = "low_fps";

    public static final String STORAGE_IS_FULL = "STORAGE_IS_FULL";

    public static final String PREFERENCE_LANGUAGE = "language";
    public static final String PREFERENCE_TAP_TO_MOVE = "tap_to_move";
    public static final String PREFERENCE_ZOOM_BUTTONS = "zoom_buttons";
    public static final String PREFERENCE_AUTO_TRANSLATIONS = "auto_translations";
    public static final String PREFERENCE_MIRROR_UI = "mirror_ui";
    public static final String PREFERENCE_SHOW_HP_OVER_HERO = "show_hp_over_hero";
    public static final String PREFERENCE_SMALL_CHAT_FONT = "small_chat_font";
    public static final String PREFERENCE_SHOW_FPS = "show_fps";
    public static final String PREFERENCE_ICON_SIZE = "icon_size";
    public static final String PREFERENCE_EFFECTS = "effects";
    public static final String PREFERENCE_SERVER = "server";

    /**
     * Defaults are strings, matching readSetting, which takes and returns string values.
     */
    public static final String DEFAULT_TAP_TO_MOVE = "true";
    public static final String DEFAULT_AUTO_TRANSLATIONS = "true";
    public static final String DEFAULT_MIRROR_UI = "false";
    public static final String DEFAULT_ZOOM_BUTTONS = "true";
    public static final String DEFAULT_SHOW_HP_OVER_HERO = "false";
    public static final String DEFAULT_SMALL_CHAT_FONT = "false";
    public static final String DEFAULT_SHOW_FPS = "false";
    public static final String DEFAULT_EFFECTS = "1.0";

    public static final String UID = "uid";

    public static final String BACKPACK_IS_FULL = "BACKPACK_IS_FULL";
    public static final String NOT_ENOUGH_MONEY = "NOT_ENOUGH_MONEY";

    public static final String ZOOM_TIP_DISPLAYED = "ZOOM_TIP_DISPLAYED";
    public static final String ZOOM_TIP_TEXT = "ZOOM_TIP_TEXT";
    public static final String EDITOR_VIEWPORT_SIZE = "editor_viewport_size";


    /**
     * Set by init and updateCurrentServer; they stay null or zero until those methods run.
     */
    public static String VERSION;
    public static String SERVER_ADDRESS;
    public static int PURCHASE_PORT;
    public static int SERVER_PORT;

    public static ClientSettings settings;

    public static void init(FilesManager filesManager) {
        BufferedReader br = null;
        try {
            // Only the first line of version.txt is kept; on a failure the error is logged and
            // VERSION stays unset.
            br = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream("version.txt")));
            VERSION = br.readLine();
        } catch (Exception e) {
            L.error("Error loading version", e);
        } finally {
            IOUtil.closeQuietly(br);
        }

        final ObjectMapper objectMapper = new ObjectMapper();

        // Lets settings.json carry keys that have no field in ClientSettings.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // A parse failure is only logged, and init then continues with settings unchanged.
            settings = objectMapper.readValue(
                    new InputStreamReader(filesManager.openAssetsInputStream(SETTINGS_FILE),
                            "UTF-8"), ClientSettings.class);
        } catch (Exception e) {
            L.error("Error loading settings", e);
        }

        // Registers each displayed parameter's name and type with the dynamic parameter held in
        // itemParams, so item lines parsed after this call can use these names.
        for (String name: settings.DISPLAYED_PARAMS.keySet()) {
            DisplayedParam displayedParam = settings.DISPLAYED_PARAMS.get(name);
            dynamicItemParam.add(name, displayedParam.type);
        }

        // Enum.valueOf throws IllegalArgumentException when GAME_TYPE matches no GAME constant.
        GS.gameType = GAME.valueOf(settings.GAME_TYPE);
        filesManager.init(settings.GAME_PACKAGE);

        // Increments the stored run counter, e.g. a saved "4" becomes "5"; a missing value reads
        // as "0" and is saved as "1".
        int runCounter = Integer.parseInt(filesManager.readSetting(RUN_COUNTER, "0"));
        filesManager.saveSetting(RUN_COUNTER, String.valueOf(++runCounter));

        updateCurrentServer(filesManager);

        // A saved language is kept only if it is one of the supported codes. Otherwise the system
        // locale is matched and the first matching code is saved; with no match the setting is
        // left as it was.
        String lang = filesManager.readSetting(PREFERENCE_LANGUAGE, "");
        ArrayList<String> languages = new ArrayList<>();
        for (String l : settings.SUPPORTED_LANGUAGES) {
            // Only the text before the first ';' is the code, e.g. "de;Deutsch" gives "de".
            String[] ll = l.split(";");

            languages.add(ll[0]);
        }
        if (lang.equals("") ||
                !languages.contains(lang)) {
            Locale currentLocale = Locale.getDefault();
            String userLang = currentLocale.getLanguage();

            for (String langCode : languages) {
                // A code matches either the bare language ("pt") or the full locale string
                // ("pt_BR"), and codes are tried in list order.
                if (userLang.equals(langCode) || currentLocale.toString().equals(langCode)) {
                    filesManager.saveSetting(PREFERENCE_LANGUAGE, langCode);
                    break;
                }
            }
        }

    }

    /**
     * Looks up the saved server name, defaulting to DEFAULT_SERVER, in SERVERS, whose values are
     * host:port:purchasePort; e.g. "host:7000:7001" sets SERVER_PORT 7000 and PURCHASE_PORT 7001.
     */
    public static void updateCurrentServer(FilesManager filesManager) {
        String serverName = filesManager.readSetting(PREFERENCE_SERVER, settings.DEFAULT_SERVER);
        String serverAddress = settings.SERVERS.get(serverName);

        String[] serverStr = serverAddress.split(":");
        SERVER_ADDRESS = serverStr[0];
        SERVER_PORT = Integer.parseInt(serverStr[1]);
        PURCHASE_PORT = Integer.parseInt(serverStr[2]);
    }

    /**
     * Must stay above the static block, because static initializers run in text order and the
     * block adds this instance to itemParams.
     */
    private static final DynamicItemParam dynamicItemParam = new DynamicItemParam();
    public final static ArrayList<ItemParam> itemParams;

    static {
        // Order matters: ClientItemManager uses the first entry whose fromString accepts a name,
        // so the common parameters take precedence over dynamic names.
        itemParams = new ArrayList<>();
        itemParams.add(CommonItemParam.DISPLAY_VALUE);
        itemParams.add(CommonItemParam.LEVEL);
        itemParams.add(CommonItemParam.BONUS);
        itemParams.add(dynamicItemParam);
    }

    /**
     * Kryo numbers classes in registration order, so both ends of a connection must register the
     * same classes in the same order.
     */
    public static Serialization getSerialization(Class[] packetTypes) {
        KryoSerialization serialization = new KryoSerialization();
        for (Class classType : packetTypes) {
            serialization.getKryo().register(classType);
        }
        return serialization;
    }
}
