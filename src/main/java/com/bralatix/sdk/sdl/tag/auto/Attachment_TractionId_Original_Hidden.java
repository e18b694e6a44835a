package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the original version of the current attachment is hidden.
 * To determine whether the original version of the current attachment is hidden,
 * the macro <code>${attachment.original.hidden}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.hidden
 */
public final class Attachment_TractionId_Original_Hidden extends BooleanTag
{
    public Attachment_TractionId_Original_Hidden(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            // Hidden is asked of the original version with the scope's context, not of the current
            // attachment.
            return pScope.getCurrentAttachment().getTractionId().getOriginal().
                isHidden( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // A failed lookup returns false, which a template cannot tell apart from an original that
        // is not hidden.
        return false;
    }
}
