/*
 * Submit exception that passes the given message and the fixed code 3 to SubmitException.
 */
package com.bralatix.sdk.edit;

public class NoLabelChangesException extends SubmitException {
	private static final long serialVersionUID = -50509288025759954L;

	public NoLabelChangesException(String message) {
		super(message, 3);
	}
}
