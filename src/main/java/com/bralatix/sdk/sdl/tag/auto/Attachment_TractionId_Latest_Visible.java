package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Indicates whether the latest version of the current attachment is visible. To determine whether the current attachment
 * is visible, the macro <code>${attachment.visible}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.visible
 */
public final class Attachment_TractionId_Latest_Visible extends BooleanTag
{
    public Attachment_TractionId_Latest_Visible(Configuration configuration) {
        super(configuration);
    }

    /**
     * Visibility is evaluated with the scope's context on the latest version; a failed lookup
     * returns false.
     */
    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            return pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).
                isVisible( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // A missing attachment and an invisible latest version both read as false; only the logged
        // warning tells them apart.
        return false;
    }
}
