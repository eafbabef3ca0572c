/*
 * Event carrying pointer data for UI input: a position, an optional second position, a move vector
 * and a screen shift offset for each position. The constructors chain from short to long, so each
 * longer form also sets every field of the shorter ones. setShift switches getPosition between the
 * raw position and the shift offset.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

public class UIEvent extends Event{
	
	private V2d position;
	private V2d secondPosition;
	private V2d move;
	private V2d screenShiftOffset;
	private V2d secondScreenShiftOffset;
	private boolean shift;
	
	private UIEvent(int eventType) {
		super(eventType);
	}
	
	public UIEvent(int eventType, V2d position, V2d screenShiftOffset){
		this(eventType);
		
		this.position = position;
		this.screenShiftOffset = screenShiftOffset;
	}

	/**
	 * Called only by the six-argument constructor, which adds the second position and its offset.
	 */
	private UIEvent(int eventType, V2d position, V2d move, V2d screenShiftOffset){
		this(eventType, position, screenShiftOffset);

		this.move = move;
	}
	
	//for move
	public UIEvent(int eventType, V2d position, V2d secondPosition, V2d move, V2d screenShiftOffset, V2d secondScreenShiftOffset){
		this(eventType, position, move, screenShiftOffset);
		
		this.secondPosition = secondPosition;
		this.secondScreenShiftOffset = secondScreenShiftOffset;
	}

	/**
	 * Once shifted, the event reports its game world position instead of the screen position.
	 */
	public V2d getPosition() {
		// When shifted, this returns screenShiftOffset itself, not position plus offset, unlike
		// getShiftedSecondPosition, which adds the two.
		return shift ? screenShiftOffset : position;
	}

	public V2d getNotShiftedPosition() {
		return position;
	}

	public void setShift(boolean shift) {
		this.shift = shift;
	}
		
	public V2d getSecondPosition() {
		return secondPosition;
	}

	public V2d getShiftedPosition() {
		return screenShiftOffset;
	}

	public V2d getShiftedSecondPosition(){
		// Only the six-argument constructor sets both operands, so this is meaningful only for
		// events built that way.
		return V2d.add(secondPosition, secondScreenShiftOffset);
	}

	public V2d getMove() {
		return move;
	}
	
	/**
	 * Allows to change the move of this event.
	 */
	public void setMove(V2d move){
		this.move = move;
	}

	public V2d getScreenShiftOffset() {
		return screenShiftOffset;
	}

	public V2d getSecondScreenShiftOffset() {
		return secondScreenShiftOffset;
	}

}
