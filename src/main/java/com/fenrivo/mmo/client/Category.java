/*
 * Integer constants in several separate numbering groups. Values repeat across groups (BACKPACK,
 * JOYSTICK_RIGHT and TOOLBOX_BUTTON are all 0), so a value only has meaning inside its own group.
 */
package com.fenrivo.mmo.client;

public interface Category {
	int BACKPACK = 0;
	int CHAT = 1;
	int NOTIFY = 4;
	int JOYSTICK_RIGHT = 0;
	int JOYSTICK_LEFT = 1;
	int JOYSTICK_DOWN = 2;
	int JOYSTICK_UP = 3;
	int TOOLBOX_BUTTON = 0;
	int PVP = 1;
	int ADD_FRIEND = 2;
	int REMOVE_FRIEND = 3;
	int TRADE = 4;
	int INFO = 5;
	int REPAIR = 6;
	int ADD_TO_CLAN = 7;
	int SELL = 8;
	int UPGRADE = 9;
	int PRIVATE_CHAT = 10;
	int BUILDING_STORAGE = 11;
	int WAIT = 12;
	int CRAFT = 13;
	int ADD_CLAN_GOLD = 14;
	int GO_AWAY = 15;
	int ALLY_CLAN = 21;
}
