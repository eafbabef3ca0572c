/*
 * Names the six categories a perk can belong to.
 */
package com.fenrivo.mmo.common.perks;

public enum PerkCategory {
    STRENGTH, AGILITY, ENDURANCE, PERCEPTION, INTELLIGENCE, OTHER;
}
