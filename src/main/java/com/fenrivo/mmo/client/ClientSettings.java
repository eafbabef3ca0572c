/*
 * Target for settings.json, filled field by field by Jackson in ClientGS.init; each field name
 * matches its JSON key exactly, and keys without a field are ignored there.
 */
package com.fenrivo.mmo.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ClientSettings {
	public boolean USE_UDP;
	public int SERIALIZATION_VERSION;
	public int TILE_SIZE;
	public int BIG_TILE_SIZE;
	public int DEFAULT_VIEWPORT_SIZE;
	public int MIN_VIEWPORT_SIZE;
	public String GAME_TYPE;
	public String GAME_PACKAGE;
	public int DROP_ITEM_TIME;

	public String FACEBOOK_URL;
	public String INSTAGRAM_URL;
	public String DISCORD_URL;
	public String TWITTER_URL;
	public String VK_URL;
	public String FORUM_URL;
	public String CONFIG_URL;
	public String GAME_RULES;
	public String CREDITS_URL;

	public String MIN_VERSION;
	public HashMap<String, String> SHARE_URL;

	public HashMap<Integer, ArrayList<Integer>> PURCHASABLE_SUB_ITEMS;

	public ArrayList<ArrayList<String>> SOUNDTRACKS;
	public HashMap<String, String> GAMES_ADVERT;

	public String ALL_CHARACTERS;

	public String DEFAULT_SERVER;

	/**
	 * LinkedHashMap keeps the JSON order of servers; each value is host:port:purchasePort, and
	 * DEFAULT_SERVER names one of the keys.
	 */
	public LinkedHashMap<String, String> SERVERS;
	public boolean ANTIALIASING;

	public int CORPSE_DISPLAY_TIME;
	public String LABEL_CHARACTERS;
	public String FALLBACK_FONT;
	public String ANALYTICS_KEY;
	public String ANALYTICS_SKEY;
	public int CRAFTING_CATEGORIES;
	/**
	 * Each entry starts with a language code ending at the first ';', and only that code is used.
	 */
	public ArrayList<String> SUPPORTED_LANGUAGES;
	public HashMap<String, String> HEROES;
	public int CLICK_VIBRATE_TIME;
	public int ANIMATION_FRAME_LENGTH;
	public int BACKPACK_CAPACITY;
	/**
	 * Each key is registered as a dynamic item parameter with its type, so item lines can use it
	 * as a field name.
	 */
	public HashMap<String, DisplayedParam> DISPLAYED_PARAMS;
	public int MINIMUM_LEVEL_FOR_CLAN_CREATE;
	public ArrayList<ClientWorkType> WORK_TYPES;
	public ArrayList<String> PERK_CATEGORIES;
	public ArrayList<ClientClanRank> CLAN_RANKS;

	public ArrayList<String> ATTRIBUTES_NAMES;
	public String DEFAULT_FONT;
	public String DEFAULT_BOLD_FONT;
	public int DEFAULT_FONT_COLOR;
	public int TEXT_INPUT_MAX_LENGTH;
	public HashMap<Integer, ArrayList<String>> CONTEXT_MENU_COMMANDS;
	public int ENTITY_VCENTER;
	public int HP_BAR_VCENTER;
	public int STATE_ICON_VCENTER;
	public int STATE_ICON_HCENTER;
	public int TRADE_CONFIRMATION_TIME;

	public boolean EMAIL_ON_REGISTRATION;
	public HashMap<String, Integer> BUILDINGS_ICONS;
	public ArrayList<String> EDITOR_FILL;
}
