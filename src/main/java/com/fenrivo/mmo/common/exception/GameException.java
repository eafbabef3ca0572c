/*
 * Unchecked base exception, built only without a message or cause.
 */
package com.fenrivo.mmo.common.exception;

public class GameException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public GameException() {
		super();
	}
	
}
