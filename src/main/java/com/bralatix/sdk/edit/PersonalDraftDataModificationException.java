/*
 * A TractionException subtype declared by the PersonalDraftManager methods that delete or save
 * drafts. Each constructor passes its message, cause and flags straight to the TractionException
 * constructor.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.TractionException;

public final class PersonalDraftDataModificationException extends TractionException {

	private static final long serialVersionUID = -1335815607903983071L;

	public PersonalDraftDataModificationException() {
		super();
	}

	public PersonalDraftDataModificationException(String message) {
		super(message);
	}

	public PersonalDraftDataModificationException(Throwable cause) {
		super(cause);
	}
	
	public PersonalDraftDataModificationException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersonalDraftDataModificationException(String message, int flags) {
		super(message, flags);
	}
	
	public PersonalDraftDataModificationException(String message, Throwable cause, int flags) {
		super(message, cause, flags);
	}

}
