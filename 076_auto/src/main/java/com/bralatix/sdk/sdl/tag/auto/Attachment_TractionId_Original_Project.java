package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * The Project to which the original attachment belongs.
 * To obtain the Project to which the current attachment belongs,
 * the macro <code>${attachment.project}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.original.project
 */
public final class Attachment_TractionId_Original_Project extends ProjectTag
{
    /**
     * Supplies the original version's Project to ProjectTag, or null after a logged failure.
     */
    protected final Project getProject( final Scope pScope )
    {
        try
        {
            return pScope.getCurrentAttachment().getTractionId().getOriginal().getProject();
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only when a catch clause ran; ProjectTag receives null in that case.
        return null;
    }
}
