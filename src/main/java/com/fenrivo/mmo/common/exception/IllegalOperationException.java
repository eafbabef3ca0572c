/*
 * Unchecked subclass of GameException, likewise built without a message or cause.
 */
package com.fenrivo.mmo.common.exception;

public class IllegalOperationException extends GameException {
	private static final long serialVersionUID = 1L;
	
	public IllegalOperationException() {
		super();
	}
	
}
