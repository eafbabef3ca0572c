/*
 * Lists sound effects, each carrying the lowercase string name that getName returns.
 */
package com.fenrivo.mmo.common;

public enum SoundDefinitions {
  CLICK("click"),
  SWORD2("sword2"),
  SHOT1("shot1"),
  SELL("sell"),
  MAGIC("magic"),
  OPEN("open"),
  COW("cow"),
  PUNCH("punch"),
  CHOP("chop");
  private final String name;

  SoundDefinitions(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
