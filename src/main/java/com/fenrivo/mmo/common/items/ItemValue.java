/*
 * Wraps one untyped parameter value. Each typed getter casts it and throws ClassCastException when
 * the stored type differs, while toString picks a text form by the value's runtime class.
 */
package com.fenrivo.mmo.common.items;

import com.fenrivo.mmo.common.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemValue {
	private final Object value;
	
	public ItemValue(Object value) {
		this.value = value;
	}
	
	public int getInt() {
		return (Integer) value;
	}
	
	public String getText() {
		return toString();
	}
	
	public boolean isTrue() {
		return (Boolean)value;
	}
	
	public float[] getMatrix() {
		return (float[]) value;
	}
	
	public long getLong() {
		return (Long)value;
	}
	
	public HashMap<String, Integer> getModifiers() {
		return (HashMap<String, Integer>)value;
	}
	
	public ArrayList<String> getList() {
		return (ArrayList<String>) value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		if (value instanceof float[]) {
			return TextUtil.joinFloat((float[]) value);
		} else if (value instanceof HashMap) {
			// Modifiers become key:value pairs joined by colons, so {A=2, B=1} gives A:2:B:1, in
			// HashMap iteration order.
			HashMap<String, Integer> modifiers = (HashMap<String, Integer>) value;
			StringBuilder val = new StringBuilder();
			for (String k : modifiers.keySet()) {
				if (val.length() > 0) {
					val.append(":");
				}
				val.append(k).append(":").append(modifiers.get(k));
			}
			return val.toString();
		} else if (value instanceof Integer || value instanceof Long || value instanceof String) {
			return String.valueOf(value);
		}
		// Any other type, such as Boolean or an ArrayList, falls back to its own toString.
		return value.toString();
	}
}
