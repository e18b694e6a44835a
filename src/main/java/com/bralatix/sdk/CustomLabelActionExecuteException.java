/*
 * Thrown by custom label actions when executing or reclassifying an item fails.
 */
package com.bralatix.sdk;

public class CustomLabelActionExecuteException extends TractionException {

	private static final long serialVersionUID = -6534120147329052273L;

	public CustomLabelActionExecuteException(final String msg) {
		super(msg, 3);
	}
	
}
