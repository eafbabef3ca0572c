/*
 * Enumerates projectile kinds, using each constant's ordinal as its numeric id; lookup returns
 * DEFAULT for any id at or past the last constant.
 */
package com.fenrivo.mmo.common;

public enum MissileType {
  DEFAULT,
  ARROW,
  MAGIC,
  CANON,
  FIRE_ARROW,
  FISH,
  KNIFE,
  AXE,
  ICE,
  FIRE;

  public static MissileType getMissile(int id) {
    if (id < MissileType.values().length) {
      return MissileType.values()[id];
    } else {
      return DEFAULT;
    }
  }

  public int getId() {
    return ordinal();
  }
}
