/*
 * Lists a second set of texture packs with the same per-constant state as RpgPack: a lookup name,
 * plus a size, a length and opaque data that are set later through the Pack interface and shared
 * by all users of a constant.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.common.util.V2d;

public enum SpecificPack implements Pack {

	POINTS("points"), DEFEATED("defeated"), MAP_BORDER("map_border"), WATERMILL("buildings/watermill"), CHESTS(
			"chests"), OBJECTS("objects"), WORLDMAP("worldmap"), WORLDMAP_GRID("worldmap_grid"), JOYSTICK_FIRE(
					"joystick_fire"), DISCONNECTED("disconnected"), CHESTS_BIG("chests_big"), CLAN_BUILDINGS(
							"clan_buildings"), RANKS("ranks"), SKILLS("skills"), SKILLS_ACTIVE("skills_active"), SKILLS2(
									"skills2"), RESOURCES("resources"), BUILD_FIELD("build_field"), CONTEXT_BUTTONS(
											"context_buttons"), MAIN_BUTTONS("main_buttons"), JOYSTICK(
													"joystick"), SKILLS_ICONS("skills_icons"), TAB_BUTTONS("tab_buttons"),TAB_ICONS("tab_icons"), 
CLOUD("cloud");

	private final String name;
	private final V2d size = new V2d();
	private Object privateData;
	private int length;

	SpecificPack(String name) {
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

	/**
	 * Width and height go into the shared V2d while length is kept separately; getLength returns 0
	 * until this runs.
	 */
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
		// Always null, so these packs carry no color matrix.
		return null;
	}

	@Override
	public int getLength() {
		return length;
	}

}
