/*
 * Holds the string keys that client code passes to the notifications manager, such as the tutorial
 * tips that Tutorial shows; each constant's value equals its own name.
 */
package com.fenrivo.mmo.client;

public interface RpgGS {

	String BACKPACK_IS_FULL = "BACKPACK_IS_FULL";

	String NOT_ENOUGH_MONEY = "NOT_ENOUGH_MONEY";
	String TUTORIAL_TIP1 = "TUTORIAL_TIP1";
	String TUTORIAL_TIP2 = "TUTORIAL_TIP2";
	String TUTORIAL_FORESTER_SHOW = "TUTORIAL_FORESTER_SHOW";
	String TUTORIAL_FACTORS = "TUTORIAL_FACTORS";
	String TUTORIAL_MANA = "TUTORIAL_MANA";
	String TUTORIAL_DAMAGE = "TUTORIAL_DAMAGE";
	String TUTORIAL_ARMOR = "TUTORIAL_ARMOR";
	String TUTORIAL_DEXTERITY = "TUTORIAL_DEXTERITY";
	String TUTORIAL_DROPPED_ITEM = "TUTORIAL_DROPPED_ITEM";
	
}
