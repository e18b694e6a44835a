package com.bralatix.sdk.mail;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailHeaders;

/**
 * Context variables common to many/all message filters.
 */
public interface FilterContext {
    /** Returns the user context. */
    public Context getContext();
    /** Returns the original message. */
    public javax.mail.Message getOriginalMessage();
    /** Returns the email headers. */
    public EmailHeaders getHeaders();
    /** Indicates that this message is from a local mailstore (e.g., mbox). */
    public boolean isMboxImport();
    /** Indicates if this message was from a server mailbox. */
    public boolean wasFromServerMailbox();
}
