package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the original Entry is in fact also the current (latest) version.
 * To get the current version of the Original Entry,
 * the macro <code>${attachment.original.latest}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.current
 */
public final class Attachment_TractionId_Original_Current extends BooleanTag
{
    public Attachment_TractionId_Original_Current(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            // True when the original version is also the latest, judged using the scope's context.
            return pScope.getCurrentAttachment().getTractionId().getOriginal().
                isCurrent( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged failure, so a missing original reads as not current.
        return false;
    }
}
