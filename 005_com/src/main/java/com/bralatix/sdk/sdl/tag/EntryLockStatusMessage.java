package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

/**
 * Displays a message for a locked/unlocked status of the relevant {@link Entry}.
 * <p>
 * This tag is an extension of the {@link EntryStatusMessage} tag, and behaves similarly.
 * <p>
 * Both messages can be specified using the properties {@code message_locked} and
 * {@code message_unlocked}; otherwise default messages are used.
 */
public class EntryLockStatusMessage extends EntryStatusMessage {
    public EntryLockStatusMessage(Configuration config) {
        super(config);
    }


    private static final String PROP_NAME_MESSAGE_UNLOCKED = "message_unlocked";
    private static final String PROP_NAME_MESSAGE_LOCKED = "message_locked";

    @Override
    protected final String getStatusMessage(
            final Scope scope,
            final Entry entry) {
        // The entry is used without a null check; the base tag is relied on to pass a non-null
        // entry.
        if (entry.isLocked()) {
            return getLockedMessage(entry);
        } else {
            return getUnlockedMessage(entry);
        }
    }

    protected String getLockedMessage(final Entry entry) {
        // The property overrides the message; the resource key is the default text.
        return getMessage(entry, PROP_NAME_MESSAGE_LOCKED, "entrycontrols_status_locked");
    }

    protected String getUnlockedMessage(final Entry entry) {
        return getMessage(entry, PROP_NAME_MESSAGE_UNLOCKED, "entrycontrols_status_unlocked");
    }

}
