/*
 * Item parameter keys defined at run time and kept in one static name-to-key map that every
 * instance shares. The add method registers a key under its name, and fromString looks a key up,
 * returning null for unknown names.
 */
package com.fenrivo.mmo.common.items;

import java.util.HashMap;

public class DynamicItemParam implements ItemParam {
	private String name;
	private ItemValueType type;
	
	private static final HashMap<String, ItemParam> ids = new HashMap<String, ItemParam>();
	
	public DynamicItemParam() {
	}
	
	private DynamicItemParam(String name, ItemValueType type) {
		this.name = name;
		this.type = type;
		// Registering here and again in add stores the same object twice, so a repeated name
		// replaces the earlier key.
		ids.put(name, this);
	}
	
	public void add(String name, ItemValueType type) {
		ItemParam ip = new DynamicItemParam(name, type);
		ids.put(name, ip);
	}
	
	@Override
	public ItemValueType getValueType() {
		return type;
	}
	
	@Override
	public ItemParam fromString(String name) {
		return ids.get(name);
	}
	
	@Override
	public String getName() {
		return name;
	}
}
