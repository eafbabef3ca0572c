/*
 * Loads every item once at construction, indexes the items by id, lowercase name and type, and
 * then serves lookups, random picks and items built on demand. An id found in the loaded map is
 * returned from it. Otherwise, ids from GS.ENTITY_ITEMS_START up to GS.ENTITY_ITEMS_END give
 * placeholder BEAST items, and ids at or above ENTITY_ITEMS_END are decoded to a core item whose
 * data is copied into a new Item carrying that id. createEntityItemId and createStackableItemId
 * encode a core id plus two small values into such ids.
 */
package com.fenrivo.mmo.common.items;

import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.RandomGenerator;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemManager {

  private final ArrayList<Integer> allItemsId = new ArrayList<Integer>();
  private final HashMap<String, Item> itemsByName = new HashMap<String, Item>();
  private final HashMap<ItemType, ArrayList<Item>> itemsByType = new HashMap<ItemType, ArrayList<Item>>();
  private ItemLoader itemLoader;

  /**
   * Owned by this manager and filled by init; every lookup below reads it.
   */
  private HashMap<Integer, Item> items;

  public ItemManager(FilesManager filesManager, String lang) {
    init(filesManager, lang);
  }

  public ItemManager(FilesManager filesManager) {
    init(filesManager, null);
  }

  private void init(FilesManager filesManager, String lang) {
    itemLoader = new ItemLoader(filesManager);
    items = itemLoader.loadItems(lang);
    for (Item item : items.values()) {
      allItemsId.add(item.getId());
      // Items sharing a lowercase name overwrite one another, and HashMap iteration order decides
      // which one is kept.
      itemsByName.put(item.getName().toLowerCase(), item);
      ArrayList<Item> typeItems = itemsByType.get(item.getType());
      if (typeItems == null) {
        typeItems = new ArrayList<Item>();
        itemsByType.put(item.getType(), typeItems);
      }
      typeItems.add(item);
    }
  }

  public Item createItemByName(String name) {
    // A leading digit routes the name to the id lookup, so "305" means item 305; otherwise '+'
    // stands for a space in the name.
    if (Character.isDigit(name.charAt(0))) {
      return createItemById(Integer.parseInt(name));
    }
    return itemsByName.get(name.toLowerCase().replace('+', ' '));
  }

  public Item createItemById(int id) {
    if (items.containsKey(id)) {
      Item item = items.get(id);
      // Stackable ammo is never returned as stored: its AMMO_COUNT is encoded into a stackable id,
      // and the recursive call builds the item from that encoded id.
      if (item.getType() == ItemType.AMMO && item.hasParam(ItemParam.STACKABLE)) {
        int count = item.getParam(ItemParam.AMMO_COUNT);
        return createItemById(createStackableItemId(item.getCoreId(), count, 0));
      }
      return items.get(id);
    } else {
      if (id >= GS.ENTITY_ITEMS_START) {
        if (id < GS.ENTITY_ITEMS_END) {
          return new Item(id, -1, ItemType.BEAST, "entity", new HashMap<ItemParam, Integer>(), "", "", "");
        } else {
          // The first six digits minus 200000 give the core id, e.g. leading digits 200293 give
          // core item 293; the remaining digits are not read here.
          final String s = String.valueOf(id);
          final String ids = s.substring(0, 6);
          final int coreId = Integer.parseInt(ids) - 200000;
          final Item coreItem = items.get(coreId);
          Item item = new Item(id, coreItem.getTexturePosition(), coreItem.getType(), coreItem.getName(),
              coreItem.getParams(), coreItem.getDescription(), coreItem.getOutfit(), coreItem.getSound());
          item.setColorMatrix(coreItem.getColorMatrix());
          return item;
        }
      }
      // Any other id that is not loaded falls back to the unknown-item entry.
      return items.get(Item.UNKNOWN_ITEM_ID);
    }
  }

  public Item getRandomItem() {
    // Uniform over all loaded ids, regardless of type.
    int idx = RandomGenerator.nextInt(allItemsId.size());
    int itemId = allItemsId.get(idx);
    return items.get(itemId);
  }

  public Item getRandomItem(ItemType itemType) {
    ArrayList<Item> items = itemsByType.get(itemType);
    Item item;
    // Draws up to 100000 times for an item without NON_FISHABLE and returns null if none turns up,
    // e.g. when every item of the type carries the flag.
    for (int i = 0; i < 100000; i++) {
      int idx = RandomGenerator.nextInt(items.size());
      item = items.get(idx);
      if (!item.hasParam(ItemParam.NON_FISHABLE)) {
        return item;
      }
    }
    return null;
  }

  public ArrayList<Item> getItems(ItemType itemType) {
    // Returns the shared internal list itself, or null when no item of that type was loaded.
    return itemsByType.get(itemType);
  }

  public Item getSuperItem(int id) {
    //super items
    if (items.containsKey(id)) {
      Item item = items.get(id);
      // Any ammo, stackable or not, is converted through its AMMO_COUNT into a stackable id.
      if (item.getType() == ItemType.AMMO) {
        int count = item.getParam(ItemParam.AMMO_COUNT);
        return createItemById(createStackableItemId(item.getCoreId(), count, 0));
      }
    }
    // The +1 variant stored at id+10000 is returned with a 1 in 100 chance; only if that misses is
    // the +2 variant at id+20000 tried, at 1 in 1000.
    if (items.containsKey(id + 10000) && RandomGenerator.nextInt(100) == 1) {
      L.d("super +1 item created " + id);
      return items.get(id + 10000);
    }
    if (items.containsKey(id + 20000) && RandomGenerator.nextInt(1000) == 1) {
      L.d("super +2 item created " + id);
      return items.get(id + 20000);
    }
    return items.get(id);
  }

  /**
   * Last item id in assets file
   *
   * @return last item id
   */
  public int getLastItemId() {
    return itemLoader.getLastItemId();
  }

  public static int createEntityItemId(int coreId, int val1, int val2) {
    // Example: coreId 293, val1 5 and val2 2 give ENTITY_ITEMS_START + 2930000 + 500 + 2; a val1
    // or val2 of 100 or more spills into the neighbouring digits.
    return GS.ENTITY_ITEMS_START + (coreId * 10000) + val1 * 100 + val2;
  }

  public int createStackableItemId(int coreId, int val1, int val2) {
    // Same layout as createEntityItemId, but offset from ENTITY_ITEMS_END, so createItemById
    // decodes the result by copying the core item.
    return GS.ENTITY_ITEMS_END + (coreId * 10000) + val1 * 100 + val2;
  }

  /**
   * Sums getCount over every listed id whose core id matches, so separate stacks of one item add
   * together. The parameter shadows the items field, and each entry builds an Item through
   * createItemById.
   */
  public int countItems(int itemId, ArrayList<Integer> items) {
    int count = 0;
    for (Integer integer : items) {
      final Item item = createItemById(integer);
      if (itemId == item.getCoreId()) {
        count += item.getCount();
      }
    }
    return count;
  }

}
