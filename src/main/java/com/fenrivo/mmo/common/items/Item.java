/*
 * Holds one item's id, name, icon and parameter map, and decodes extra fields from the digits of
 * large ids. The constructor works out coreId, val1 and val2 once, and getCoreId, getCount and
 * isEntity then read them against the GS id bounds. Parameters are looked up by ItemParam key.
 */
package com.fenrivo.mmo.common.items;

import com.fenrivo.mmo.common.GS;

import java.util.HashMap;

public class Item implements Comparable<Item> {
	public static final int UNKNOWN_ITEM_ID = -1;
	private int id;
	private String icon;
	protected HashMap<ItemParam, ItemValue> params = new HashMap<ItemParam, ItemValue>();
	protected int coreId = UNKNOWN_ITEM_ID;
	private String name;
	
	private int val1, val2;
	
	public Item() {
	}
	
	public Item(int id, String icon, String name, HashMap<ItemParam, ItemValue> params) {
		this.id = id;
		this.icon = icon;
		this.name = name;
		this.params = params;
		// From here on, the id's decimal form needs at least ten digits, or substring throws
		// StringIndexOutOfBoundsException. For example, 1000421503 gives the prefix 100042, val1
		// 15 and val2 3.
		if (id >= GS.ENTITY_ITEMS_START) {
			String s = String.valueOf(id);
			String ids = s.substring(0, 6);
			val1 = Integer.parseInt(s.substring(6, 8));
			val2 = Integer.parseInt(s.substring(8, 10));
			// Ids below ENTITY_ITEMS_END subtract 100000 from the six-digit prefix, and higher ids
			// subtract 200000. So a prefix of 100042 below the bound gives coreId 42.
			if (id < GS.ENTITY_ITEMS_END) {
				coreId = Integer.parseInt(ids) - 100000;
			} else {
				coreId = Integer.parseInt(ids) - 200000;
			}
		} else {
			coreId = id;
		}
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int itemId) {
		id = itemId;
	}
	
	public String getIcon() {
		return icon;
	}
	
	/**
	 * Falls back to id when coreId is not positive, as after the no-argument constructor, which
	 * leaves it at UNKNOWN_ITEM_ID.
	 */
	public int getCoreId() {
		return coreId > 0 ? coreId : id;
	}
	
	public int getValue1() {
		return val1;
	}
	
	public int getValue2() {
		return val2;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getCount() {
		// Ids at or above ENTITY_ITEMS_END carry their count in val1, and every other item counts
		// as one.
		if (id >= GS.ENTITY_ITEMS_END) {
			return getValue1();
		}
		return 1;
	}
	
	/**
	 * Throws NullPointerException when p is absent, while checkParam returns 0 instead.
	 */
	public int getParam(ItemParam p) {
		return params.get(p).getInt();
	}
	
	public int checkParam(ItemParam p) {
		if (hasParam(p)) {
			return params.get(p).getInt();
		}
		return 0;
	}
	
	public ItemValue getParamValue(ItemParam p) {
		return params.get(p);
	}
	
	public boolean hasParam(ItemParam p) {
		return params.containsKey(p);
	}
	
	@Override
	public int compareTo(Item o) {
		return getId() - o.getId();
	}
	
	public boolean exists() {
		return id != UNKNOWN_ITEM_ID;
	}
	
	@Override
	public boolean equals(Object object) {
		// Equality depends only on the exact class and the id, not on the name or the params.
		if (getClass() != object.getClass())
			return false;
		
		return ((Item) object).getId() == getId();
	}
	
	public HashMap<ItemParam, ItemValue> getParams() {
		return params;
	}
	
	public boolean isEntity() {
		return id >= GS.ENTITY_ITEMS_START && id < GS.ENTITY_ITEMS_END;
	}
	
	@Override
	public String toString() {
		return getName() + "(" + getId() + ")";
	}
}
