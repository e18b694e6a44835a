package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the latest version of the current attachment is published.
 * To determine whether the current attachment is published,
 * the macro <code>${attachment.published}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.published
 */
public final class Attachment_TractionId_Latest_Published extends BooleanTag
{
    public Attachment_TractionId_Latest_Published(Configuration configuration) {
        super(configuration);
    }

    /**
     * Publication is checked with the scope's context on the latest version, not on the current
     * attachment.
     */
    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            return pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).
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

        // A failed lookup yields false, which looks the same as an unpublished latest version
        // except for the logged warning.
        return false;
    }
}
