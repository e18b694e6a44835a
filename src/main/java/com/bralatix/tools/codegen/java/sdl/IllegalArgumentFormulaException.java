/*
 * Unchecked exception that carries only a message, with no cause or other state.
 */
package com.bralatix.tools.codegen.java.sdl;

final class IllegalArgumentFormulaException extends RuntimeException {

	private static final long serialVersionUID = 7558373289073460299L;

	public IllegalArgumentFormulaException(String message) {
		super(message);
	}
}
