package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * The Project to which the latest version of this Attachment belongs.
 * To obtain the Project to which the current attachment belongs,
 * the macro <code>${attachment.project}</code> is a more concise alternative.
 *
 * @macro $attachment.tractionId.latest.project
 */
public final class Attachment_TractionId_Latest_Project extends ProjectTag
{
    /**
     * Supplies the Project for ProjectTag; null is returned when the lookup fails, after the
     * failure is logged.
     */
    protected final Project getProject( final Scope pScope )
    {
        try
        {
            return pScope.getCurrentAttachment().getTractionId().getLatest( pScope.getContext() ).getProject();
        }
        catch ( NullPointerException npe )
        {
            logMissingObjectWarning( pScope, npe );
        }
        catch ( RuntimeException re )
        {
            logWarning( pScope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after one of the catch clauses has logged the problem.
        return null;
    }
}
