/*
 * Wraps an integer event-type code. The constants list the codes, and a few shared instances are
 * pre-built for types that carry no other data.
 */
package com.fenrivo.mmo.common.event;

public class Event {

  public static final int SINGLE_CLICK = 0;
  public static final int CLICK_RELEASED = 1;
  public static final int LONG_CLICK = 2;
  public static final int KEY_BACK = 5;
  public static final int SCREEN_RESIZED = 7;

  public static final int MOVE_MODIFIER_FINISHED = 11;
  public static final int TICK = 13;
  public static final int REMOVE_PLAYABLE = 14;

  public static final int FOUND_PATH = 15;
  public static final int START = 16;
  public static final int JOYSTICK_MOVE = 17;
  public static final int JOYSTICK_FIRE = 18;
  public static final int TEXT_INPUT = 23;
  public static final int TUTORIAL = 24;

  public static final int DELAYED_ACTION = 25;

  /**
   * These single instances are reused for every occurrence; sharing works because the only field
   * is final.
   */
  public static final Event MoveModifierFinishedEvent = new Event(MOVE_MODIFIER_FINISHED);
  public static final Event TickEvent = new Event(TICK);
  public static final Event startEvent = new Event(START);
  public static final Event delayedEvent = new Event(DELAYED_ACTION);

  /**
   * This code is private, so outside code can recognise the type only through
   * AnimationModifierFinishedEvent or its getEventType() value.
   */
  private static final int ANIMATION_MODIFIER_FINISHED = 19;
  public static final Event AnimationModifierFinishedEvent = new Event(ANIMATION_MODIFIER_FINISHED);

  /**
   * Handlers compare this against the public codes; Event does not override equals, so instances
   * of the same type are not equal objects.
   */
  private final int eventType;

  public Event(int eventType) {
    this.eventType = eventType;
  }

  public int getEventType() {
    return eventType;
  }
}
