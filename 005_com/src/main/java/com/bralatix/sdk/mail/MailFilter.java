/*
 * Base for configured filters that process one incoming message using the shared filter context; a
 * filter can stop processing by throwing.
 */
package com.bralatix.sdk.mail;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.edit.IgnoreMailMessageException;
import com.bralatix.sdk.edit.SubmitException;

public abstract class MailFilter extends ConfiguredElement {
    public abstract void process(FilterContext context, IncomingMessage message)
    throws IgnoreMailMessageException, SubmitException;
}
