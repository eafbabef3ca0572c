/*
 * Holds one craftable item: its id, a chance value and a map of integer pairs. The copy
 * constructor gives the copy its own map; the three-argument constructor keeps the caller's map.
 */
package com.fenrivo.mmo.common;

import java.util.HashMap;

public class CraftedItem {
    public int id, chance;
    public HashMap<Integer, Integer> elements = new HashMap<>();

    public CraftedItem() {
    }

    public CraftedItem(CraftedItem craftedItem) {
        this.id = craftedItem.id;
        this.chance = craftedItem.chance;
        this.elements = new HashMap<>(craftedItem.elements);
    }

    public CraftedItem(int id, int chance, HashMap<Integer, Integer> elements) {
        this.id = id;
        this.chance = chance;
        this.elements = elements;
    }
}
