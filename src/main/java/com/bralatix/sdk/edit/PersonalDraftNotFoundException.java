/*
 * Exception type for a personal draft that cannot be found, built on NotFoundMessageException. Its
 * constructors only forward the message and cause to the superclass.
 */
package com.bralatix.sdk.edit;

import com.bralatix.sdk.NotFoundMessageException;

public final class PersonalDraftNotFoundException extends NotFoundMessageException {
    private static final long serialVersionUID = -5567150335609273830L;

    public PersonalDraftNotFoundException() {
    }

    public PersonalDraftNotFoundException(String message) {
        super(message);
    }

    public PersonalDraftNotFoundException(Throwable cause) {
        super(cause);
    }

    public PersonalDraftNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
