/*
 * Unchecked exception that carries only a message, with no cause or other state.
 */
package com.bralatix.tools.codegen.java.sdl;

final class NoArgumentAvailableException extends RuntimeException {

	private static final long serialVersionUID = 98570092650961435L;

	public NoArgumentAvailableException(String message) {
		super(message);
	}
}
