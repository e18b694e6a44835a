package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the original version of the current attachment is a draft.
 * To determine whether the original Entry is a draft,
 * the macro <code>${attachment.original.draft}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.draft
 */
public final class Attachment_TractionId_Original_Draft extends BooleanTag
{
    public Attachment_TractionId_Original_Draft(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            // The draft check takes the scope's context; the original itself is resolved without
            // it.
            return pScope.getCurrentAttachment().getTractionId().getOriginal().
                isDraft( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged failure, so a missing original reads as not a draft.
        return false;
    }
}
