/*
 * Enumerates kinds of work, each with an explicit numeric id, a ratio that scales levelling cost
 * in SkillLevel, and an optional tile name. A static map built once from values() resolves ids
 * back to constants.
 */
package com.fenrivo.mmo.common;

import java.util.HashMap;

public enum WorkType {
  FINISHED(-1, 0, null),
  MINING(0, 5, "rock"),
  FELLING(1, 5, "tree"),
  FISHING(2, 2, "water"),
  BUILDING(3, 5, "construction"),
  CRAFTING(4, 1000, null),
  SIEGE(5, 50, null);

  private static final HashMap<Integer, WorkType> workById = new HashMap<Integer, WorkType>(values().length);

  static {
    for (WorkType workType : WorkType.values()) {
      workById.put(workType.getId(), workType);
    }
  }

  private int id;
  private int workRatio;
  /**
   * Null for FINISHED, CRAFTING and SIEGE.
   */
  private String tile;

  WorkType(int id, int workRatio, String tile) {
    this.id = id;
    this.workRatio = workRatio;
    this.tile = tile;
  }

  /**
   * Returns null for any undeclared id, because HashMap.get finds no entry; -1 resolves to
   * FINISHED.
   */
  public static WorkType getWorkById(int id) {
    return workById.get(id);
  }

  public int getId() {
    return id;
  }

  public int getWorkRatio() {
    return workRatio;
  }

  public String getTile() {
    return tile;
  }
}
