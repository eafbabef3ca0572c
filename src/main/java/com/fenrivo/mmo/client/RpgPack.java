/*
 * Enumerates texture packs by the name each is looked up under, and gives each constant mutable
 * slots for a size, a length and an opaque data object that are set later through the Pack
 * interface. Because each enum constant is a single instance, that state is shared by every user
 * of the constant.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

public enum RpgPack implements Pack {

	/**
	 * Some names carry a "throw/" prefix, so a name is not always a bare identifier.
	 */
	LIFE("life"), FRAME("frame"), UI_CONTROLLS("ui_controlls"), ITEMS1("items"), BACKPACK("backpack"), MAN_CHARACTER_ITEMS(
			"man_character_items"), WOMAN_CHARACTER_ITEMS("woman_character_items"), ITEM_FRAME(
					"item_frame"), CHAT_FRAME("chat_frame"), BRACKET("bracket"), BAR("bar"), 
					SIMPLEST_BAR("simplest_bar"), SIMPLEST_BACK("simplest_back"), NULL("null"), ACTION_BUTTONS(
							"action_buttons"), FACTORS("factors"), UI_ICONS("ui_icons"), QUEST_ICONS("quest_icons"),
					MANA("mana"), PAGE_BUTTONS("page_buttons"), SUPER_ITEMS("super_items"),
					TEXT_BUTTONS("text_buttons"), ITEMS_GRID_H("items_grid_h"), ITEMS_GRID_V(
							"items_grid_v"), BACKGROUND("background"), 
					UNIT_FRAME("unit_frame"), 
					ARROWS("arrows"), FRAMES("frames"), ARROW("throw/arrow"), FIRE_ARROW("throw/fire_arrow"),
					MISSILES("throw/missiles"), KNIFE("throw/knife"), TOWER_RANGE("tower_range"), COW("cow"), 
					CONTEXT_BUTTONS("context_buttons"), SEPARATOR("separator"), VSEPARATOR("vseparator"), CLAN_TABS("clan_tabs"),
					LIST_ICONS("list_icons"), FRAME_B("frame_b"), CASH_WIDGET("cash_widget"), FRAME_NARROW_A("frame_narrow_a"),
					FRAME_NARROW_B("frame_narrow_b")
					;

	private final String name;
	/**
	 * Created once per constant and returned as is by getSize, so changes made through setSize are
	 * seen by every caller holding it.
	 */
	private final V2d size = new V2d();
	private Object privateData;
	private int length;

	RpgPack(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public V2d getSize() {
		return size;
	}

	@Override
	public void setSize(int width, int height, int length) {
		size.setXY(width, height);
		this.length = length;
	}

	@Override
	public Object getPrivateData() {
		return privateData;
	}

	@Override
	public void setPrivateData(Object privateData) {
		this.privateData = privateData;
	}

	@Override
	public float[] getColorMatrix() {
		return null;
	}

	@Override
	public int getLength() {
		return length;
	}

}
