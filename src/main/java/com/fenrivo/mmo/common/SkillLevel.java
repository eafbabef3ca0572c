/*
 * Tracks one skill's level and experience, raising the level when xp reaches a threshold that
 * doubles per level and scales with the work type's ratio.
 */
package com.fenrivo.mmo.common;

public class SkillLevel {
  private int level;
  private int xp;

  public SkillLevel() {

  }

  public SkillLevel(int level, int xp) {
    this.level = level;
    this.xp = xp;
  }

  public int getLevel() {
    return level;
  }

  public int getXp() {
    return xp;
  }

  public void update(int level, int xp) {
    this.level = level;
    this.xp = xp;
  }

  public void addXpPoints(int points, WorkType workType) {
    xp += points;

    int xpDelta = xp - getXpNextLevel(workType);

    // remove xp and increase level
    if (xpDelta >= 0) {
      level++;
      xp = 0;
      // The surplus over the threshold is carried into the next level recursively, so one large
      // gain can raise several levels.
      addXpPoints(xpDelta, workType);
    }
  }

  public int getXpNextLevel(WorkType workType) {
    // Example: MINING has ratio 5, so level 0 needs 5*5*2 = 50 xp and level 1 needs 5*5*4 = 100.
    return 5 * workType.getWorkRatio() * (int) Math.pow(2, level + 1);
  }
}
