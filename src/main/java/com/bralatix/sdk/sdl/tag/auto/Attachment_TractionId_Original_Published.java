package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the original version of the current attachment is published,
 * the macro <code>${attachment.original.published}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.published
 */
public final class Attachment_TractionId_Original_Published extends BooleanTag
{
    public Attachment_TractionId_Original_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            // The publication state of the original version is checked with the scope's context.
            return pScope.getCurrentAttachment().getTractionId().getOriginal().
                isPublished( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged failure, so a missing original reads as unpublished.
        return false;
    }
}
