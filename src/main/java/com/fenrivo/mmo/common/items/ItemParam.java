/*
 * Contract for item parameter keys: value type, name, and lookup by name.
 */
package com.fenrivo.mmo.common.items;

public interface ItemParam {
	public ItemValueType getValueType();
	
	public ItemParam fromString(String value);
	
	public String getName();
}
