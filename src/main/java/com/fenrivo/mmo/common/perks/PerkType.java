/*
 * Kinds of perk, chosen by the upper-cased type column of the skills list.
 */
package com.fenrivo.mmo.common.perks;

public enum PerkType
{
	PASSIVE,
	ACTIVE,
	TOGGLE;
}
