/*
 * Decides whether an item suits a character's weapon class and level, by checking the item's
 * params against the WeaponType.
 */
package com.fenrivo.mmo.common.items;

import com.fenrivo.mmo.common.WeaponType;

public class ItemHelper {

  public static boolean isForCharacterClass(WeaponType weaponType, Item item) {
    // Items with mana are only for WAND users.
    if (item.hasParam(ItemParam.MANA) && !weaponType.equals(WeaponType.WAND)) return false;
    // SUBTYPE holds a WeaponType ordinal, as ItemLoader stores it, and must match exactly.
    if (item.hasParam(ItemParam.SUBTYPE) && item.getParam(ItemParam.SUBTYPE) != weaponType.ordinal()) return false;
    // WAND users cannot wear armor, helmets or pants without mana, nor any shield.
    if (weaponType.equals(WeaponType.WAND) && (
        item.getType() == ItemType.ARMOR && !item.hasParam(ItemParam.MANA) ||
            item.getType() == ItemType.HELMET && !item.hasParam(ItemParam.MANA) ||
            item.getType() == ItemType.PANTS && !item.hasParam(ItemParam.MANA) ||
            item.getType() == ItemType.SHIELD))
      return false;
    // FOR_RANGED 1 limits the item to WAND or BOW; any other value limits it to the remaining
    // classes.
    if (item.hasParam(ItemParam.FOR_RANGED)) {
      final int onlyRanged = item.getParam(ItemParam.FOR_RANGED);
      if (onlyRanged == 1) { // only for ranged
        return weaponType.equals(WeaponType.WAND) || weaponType.equals(WeaponType.BOW);
      } else { // only for melee
        return !weaponType.equals(WeaponType.WAND) && !weaponType.equals(WeaponType.BOW);
      }
    }
    return true;
  }

  public static boolean checkLevelRequirement(Item item, int characterLevel) {
    // An item with no LEVEL param has no requirement.
    return !item.hasParam(ItemParam.LEVEL) || item.getParam(ItemParam.LEVEL) <= characterLevel;
  }
}
