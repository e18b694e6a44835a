/*
 * Signals that a personal draft could not be loaded, as declared by PersonalDraft.load. Its
 * constructors pass a message, a cause and an int flags value straight to TractionException.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.TractionException;

public final class PersonalDraftLoadFailedException extends TractionException {
    private static final long serialVersionUID = 4045173935464110990L;

    public PersonalDraftLoadFailedException() {
    }

    public PersonalDraftLoadFailedException(String message) {
        super(message);
    }

    public PersonalDraftLoadFailedException(Throwable cause) {
        super(cause);
    }

    public PersonalDraftLoadFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersonalDraftLoadFailedException(String message, int flags) {
        super(message, flags);
    }

    public PersonalDraftLoadFailedException(String message, Throwable cause, int flags) {
        super(message, cause, flags);
    }
}
