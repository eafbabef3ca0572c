/*
 * Carries the direction the joystick was moved in as a JOYSTICK_MOVE event, fixed when the event
 * is built.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.Direction;
import com.fenrivo.mmo.common.event.Event;

/**
 * The joystick was moved in a direction.
 */
public class JoystickEvent extends Event{
	private final Direction direction;

	public JoystickEvent(Direction direction) {
		super(JOYSTICK_MOVE);
		this.direction = direction;
	}

	public Direction getDirection() {
		return direction;
	}
}
