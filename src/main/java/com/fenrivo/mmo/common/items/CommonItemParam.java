/*
 * Fixed item parameter keys, each paired with the kind of value it holds. A key declared without
 * an argument gets INTEGER through the no-argument constructor, and the rest name their type
 * explicitly.
 */
package com.fenrivo.mmo.common.items;

public enum CommonItemParam implements ItemParam {
	LEVEL,
	PLAYER_SLOT,
	STACKABLE,
	CAN_USE,
	CREATE,
	AMMO_TYPE,
	TWOHAND,
	MANA,
	SPELL,
	SUBTYPE(ItemValueType.STRING),
	BONUS(ItemValueType.MODIFIERS),
	DROP(ItemValueType.STRING),
	DESCRIPTION(ItemValueType.STRING),
	DISPLAY_VALUE,
	MATRIX(ItemValueType.MATRIX),
	SOUND(ItemValueType.STRING),
	COMBINE_VALUE,
	ICON(ItemValueType.STRING),
	WEIGHT;
	
	private final ItemValueType type;
	
	private CommonItemParam(ItemValueType type) {
		this.type = type;
	}
	
	private CommonItemParam() {
		this.type = ItemValueType.INTEGER;
	}
	
	@Override
	public ItemValueType getValueType() {
		return type;
	}
	
	@Override
	public ItemParam fromString(String value) {
		try {
			return valueOf(value);
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public String getName() {
		return name();
	}
}
