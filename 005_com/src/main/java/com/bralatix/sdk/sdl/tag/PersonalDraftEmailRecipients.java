/*
 * Feeds its parent tag's email-address loop with the recipients of the current editor's personal
 * draft, which is found through the drafts helper.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterates over the emails of the current editor's <code>PersonalDraft</code>, setting the <code>EmailAddress</code>
 * for each iteration.
 * 
 * @sdl.tag name="PersonalDraft.EmailRecipients"
 */
public final class PersonalDraftEmailRecipients extends EmailAddresses
{
    public PersonalDraftEmailRecipients(Configuration config)
    {
        super(config);
    }

    /** @see EmailAddresses#getEmailAddresses(Scope) */
    protected Iterator<EmailAddress> getEmailAddresses(final Scope scope)
    {
        final PersonalDraft current = Drafts.getCurrentPersonalDraft(scope);
        
        // With no current draft, the iterator of an empty zero-capacity list is returned, so the
        // loop body never runs.
        if (current == null)
        {
            return (new ArrayList<EmailAddress>(0)).iterator();
        }
        else
        {
            // Iterates the draft's own recipient collection.
            return current.getEmailRecipients().iterator();
        }
    }
}
