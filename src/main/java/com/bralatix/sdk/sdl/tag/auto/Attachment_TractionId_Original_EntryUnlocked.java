package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Inverse of <code>original.entryLocked</code>
 * To determine whether the original version of the current attachment is unlocked,
 * the macro <code>${attachment.original.entryUnlocked}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.entryUnlocked
 */
public final class Attachment_TractionId_Original_EntryUnlocked extends BooleanTag
{
    public Attachment_TractionId_Original_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue( final Scope pScope )
    {
        try
        {
            // Calls isEntryUnlocked directly rather than negating isEntryLocked, so both tags
            // answer false when the lookup fails.
            return pScope.getCurrentAttachment().getTractionId().getOriginal().
                isEntryUnlocked( pScope.getContext() );
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged failure; false here does not mean the entry is locked.
        return false;
    }
}
