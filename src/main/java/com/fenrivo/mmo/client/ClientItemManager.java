/*
 * Parses tab-separated item definition lines into Item objects and keeps each one, with its raw
 * line, by id. createItemById serves ids from three ranges: defined ids, plain entity ids from
 * ENTITY_ITEMS_START up to ENTITY_ITEMS_END, and encoded ids from ENTITY_ITEMS_END upward that
 * point back to a core item. Ids that resolve to nothing get one shared unknown item.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.items.CommonItemParam;
import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.items.ItemParam;
import com.fenrivo.mmo.common.items.ItemValue;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ClientItemManager {
	private final HashMap<Integer, Item> items;
	private final Item unknownItem;
	private final HashMap<Integer, String> itemDefinitions;

	public ClientItemManager() {
		this.items = new HashMap<>();
		itemDefinitions = new HashMap<>();

		unknownItem = new Item(Item.UNKNOWN_ITEM_ID, "0", "", EmptyItem.params);
	}

	/**
	 * Columns are 0 id, 1 icon, 3 name, 4 either space-separated name:value fields or a
	 * description, and 5 a description; column 2 is not read, and at least four columns are
	 * required.
	 */
	private Item parseLine(String strLine) {
		String[] line = strLine.split("\t");
		int id = Integer.parseInt(line[0]);

		HashMap<ItemParam, ItemValue> params = new HashMap<>();

		String icon = line[1];

		itemDefinitions.put(id, strLine);

		if (line.length > 4) {
			// Column 4 counts as a field list only when it has a colon with no space beside it, so
			// text like "Note: heavy" stays a description.
			if (line[4].contains(":") && !line[4].contains(": ") && !line[4].contains(" :")) {
				String[] fields = line[4].split(" ");
				for (String field : fields) {
					try {
						final int idx = field.indexOf(":");
						final String name2 = field.substring(0, idx);
						final String value = field.substring(idx + 1);
						ItemParam param = null;

						// The first itemParams entry that recognizes the name wins, and
						// unrecognized names are skipped.
						for (ItemParam itemParamDefinitions : ClientGS.itemParams) {
							param = itemParamDefinitions.fromString(name2);
							if (param != null) {
								break;
							}
						}

						if (param != null) {
							switch (param.getValueType()) {
								case INTEGER:
									params.put(param, new ItemValue(Integer.parseInt(value)));
									break;
								case STRING:
									params.put(param, new ItemValue(value));
									break;
								case MODIFIERS:
									// The value after the first colon splits into name/number
									// pairs, e.g. "mods:str:3:dex:1" gives {str=3, dex=1}.
									String[] v = value.split(":");
									HashMap<String, Integer> modifiers = new HashMap<>();
									for (int i = 0; i < v.length; i += 2) {
										modifiers.put(v[i], Integer.parseInt(v[i + 1]));
									}
									params.put(param, new ItemValue(modifiers));
									break;
								case BOOLEAN:
									params.put(param, new ItemValue(Boolean.valueOf(value)));
									break;
								case MATRIX:
									params.put(param, new ItemValue(TextUtil.parseMatrix(value)));
									break;
								default:
									break;
							}
						}
					} catch (Exception e) {
						L.d(strLine);
						e.printStackTrace();

					}
				}
			} else {
				String desc = line[4].replace("\\n", "\n");
				params.put(CommonItemParam.DESCRIPTION, new ItemValue(desc));
			}
			// A column-5 description replaces one from column 4; literal \n sequences become
			// newlines.
			if (line.length > 5) {
				String desc = line[5].replace("\\n", "\n");
				params.put(CommonItemParam.DESCRIPTION, new ItemValue(desc));
			}
		}

		return new Item(id, icon, line[3], params);
	}

	public Item createItemById(int id) {
		if (items.containsKey(id)) {
			final Item item = items.get(id);
			// A stackable template is redirected to an encoded id with its STACKABLE count as
			// val1, which then resolves through the range branch below.
			if (item.hasParam(CommonItemParam.STACKABLE)) {
				final int count = item.getParam(CommonItemParam.STACKABLE);
				return createItemById(createStackableItemId(item.getCoreId(), count, 0));
			} else {
				// Returns the stored instance itself, shared by all callers.
				return items.get(id);
			}
		} else if (id >= GS.ENTITY_ITEMS_START) {
			if (id < GS.ENTITY_ITEMS_END) {
				return new Item(id, "", "entity", new HashMap<ItemParam, ItemValue>());
			} else {
				String s = String.valueOf(id);
				// Needs at least six digits; those digits minus 200000 give the core id, whose
				// icon, name and params the new item copies.
				String ids = s.substring(0, 6);
				int coreId = Integer.parseInt(ids) - 200000;
				final Item coreItem = items.get(coreId);
				if (coreItem != null)
					return new Item(id, coreItem.getIcon(), coreItem.getName(), coreItem.getParams());
				else
					return unknownItem;
			}
		} else {
			return unknownItem;
		}
	}

	public ArrayList<Item> getItems(ItemParam itemParam) {
		ArrayList<Item> itemsWithParam = new ArrayList<>();
		for (Item item : items.values()) {
			if (item.hasParam(itemParam)) {
				itemsWithParam.add(item);
			}
		}
		return itemsWithParam;
	}

	public Collection<Item> getItems() {
		return items.values();
	}

	/**
	 * Packs three values into decimal fields, e.g. core 12, val1 5, val2 0 gives ENTITY_ITEMS_END
	 * + 120500; val1 or val2 of 100 or more spills into the next field.
	 */
	public int createStackableItemId(int coreId, int val1, int val2) {
		return GS.ENTITY_ITEMS_END + coreId * 10000 + val1 * 100 + val2;
	}

	public void addItem(String definition) {
		final Item item = parseLine(definition);
		items.put(item.getId(), item);
	}

	public String getItemDefinition(int itemId) {
		return itemDefinitions.get(itemId);
	}
	/**
	 * Removes both the parsed item and its raw definition line.
	 */
	public void removeItem(int currentItemId){
		items.remove(currentItemId);
		itemDefinitions.remove(currentItemId);
	}
}
