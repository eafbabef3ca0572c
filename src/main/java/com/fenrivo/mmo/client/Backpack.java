/*
 * Client-side holder for the player's inventory and character stats: item id lists, gold, life,
 * experience, level, attributes and a free-space counter. show() fills every stored field from a
 * full snapshot. update() refreshes only items, life, gold, xp, attributes and level points, so
 * level, unit items, gender and login keep their last shown values. Lists are kept by reference,
 * so this class and its callers share them. Free space is a plain counter that callers adjust;
 * nothing here ties it to capacity or to the size of the item lists.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.items.Item;
import com.fenrivo.mmo.common.util.V2d;

import java.util.ArrayList;

public class Backpack {

	/**
	 * Null until show or update supplies a list.
	 */
	protected ArrayList<Integer> attributes;
	private int capacity;
	private int freeSpace;
	private ArrayList<Integer> itemIds = new ArrayList<Integer>();
	private ArrayList<Integer> unitItemIds = new ArrayList<Integer>();
	/**
	 * -1 until setSecondWeapon is called.
	 */
	private int secondWeapon = -1;
	private long gold;
	private int level;
	private int life;
	private int maxLife;
	private int xp;
	private int xpLevel;
	private int levelPoints;
	private boolean woman;
	private String userLogin;
	/**
	 * Set only by updateParameters and null before that.
	 */
	private ArrayList<Integer> parameters;

	public void decreaseFreeSpace() {
		// There is no lower bound, so repeated calls can drive the count below zero.
		freeSpace--;
	}

	public void increaseFreeSpace() {
		freeSpace++;
	}

	public boolean hasFreeSpace() {
		// Zero or a negative count both count as full.
		return freeSpace > 0;
	}

	public int getFreeSpace() {
		return freeSpace;
	}

	public void setFreeSpace(int freeSpace) {
		this.freeSpace = freeSpace;
	}

	public boolean isVisible() {
		// Always false, whatever state has been set.
		return false;
	}

	/**
	 * Unlike show, this leaves level, unit items, gender and login unchanged.
	 */
	public void update(ArrayList<Integer> items, int life, int maxLife, long gold, int xp, int xpLevel, ArrayList<Integer> attributes, int levelPoints) {
		this.itemIds = items;
		this.life = life;
		this.maxLife = maxLife;
		this.gold = gold;
		this.xp = xp;
		this.xpLevel = xpLevel;
		this.attributes = attributes;
		this.levelPoints = levelPoints;
	}

	/**
	 * screenSize, tutorial and gravepack are accepted but not used; the method only stores values.
	 */
	public void show(V2d screenSize, Tutorial tutorial, Gravepack gravepack, ArrayList<Integer> items, ArrayList<Integer> unitItems, long gold,
			int level, int life, int maxLife, int xp, int xpLevel, int levelPoints, boolean woman, String userLogin, 
			ArrayList<Integer> attributes) {
		this.level = level;
		this.life = life;
		this.maxLife = maxLife;
		this.xp = xp;
		this.xpLevel = xpLevel;
		this.gold = gold;
		this.itemIds = items;
		// Replaces the list that addUnitItem and removeUnitItem modify, so those calls then change
		// the caller's list, and a null here makes them throw.
		this.unitItemIds = unitItems;
		this.attributes = attributes;
		this.levelPoints = levelPoints;
		this.woman = woman;
		this.userLogin = userLogin;
	}

	public ArrayList<Integer> getItems() {
		return itemIds;
	}

	public void setItems(ArrayList<Integer> backpackItems) {
		this.itemIds = backpackItems;
	}

	public ArrayList<Integer> getUnitItems() {
		return unitItemIds;
	}

	public long getGold() {
		return gold;
	}

	public void setGold(long gold) {
		this.gold = gold;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public int getSecondWeapon() {
		return secondWeapon;
	}

	public void setSecondWeapon(int id) {
		this.secondWeapon = id;
	}

	public int getLevelPoints() {
		return levelPoints;
	}

	public void setLevelPoints(int levelPoints) {
		this.levelPoints = levelPoints;
	}

	public int getMaxLife() {
		return maxLife;
	}

	public int getLife() {
		return life;
	}

	public void updateParameters(ArrayList<Integer> parameters) {
		this.parameters = parameters;
	}

	public ArrayList<Integer> getParameters() {
		return parameters;
	}

	public int getXp() {
		return xp;
	}

	public int getXpLevel() {
		return xpLevel;
	}

	public void addUnitItem(Item item) {
		// Appends without checking, so the same id can appear more than once.
		unitItemIds.add(item.getId());
	}

	public void removeUnitItem(Item item) {
		// Boxing selects remove(Object), not remove(int index): with list [7, 5] and id 5, the
		// value 5 is removed rather than index 5. Only the first match goes, and nothing happens
		// if the id is absent.
		unitItemIds.remove(Integer.valueOf(item.getId()));
	}

	public ArrayList<Integer> getAttributes() {
		return attributes;
	}

	public int getLevel() {
		return level;
	}

	public boolean isWoman() {
		return woman;
	}

}
