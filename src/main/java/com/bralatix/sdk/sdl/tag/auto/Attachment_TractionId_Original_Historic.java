package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the original version of the current attachment is historic.
 * To determine whether the original version of the current attachment is historic,
 * the macro <code>${attachment.original.historic}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.historic
 */
public final class Attachment_TractionId_Original_Historic extends BooleanTag
{
    public Attachment_TractionId_Original_Historic(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            // Whether the original is historic depends on the scope's context, which is passed
            // through here.
            return pScope.getCurrentAttachment().getTractionId().getOriginal().
                isHistoric( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after one of the catch clauses logged the failure; the result is then
        // false.
        return false;
    }
}
