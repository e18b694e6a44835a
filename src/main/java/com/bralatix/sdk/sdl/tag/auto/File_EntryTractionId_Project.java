/*
 * Supplies AbstractProjectTag with the project attached to the current file's getEntryTractionId
 * result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class File_EntryTractionId_Project extends AbstractProjectTag
{
    public File_EntryTractionId_Project(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns null after logging when any link is null or another unchecked exception is thrown,
     * so whatever uses getProject must accept a null project.
     */
    protected final Project getProject( final Scope scope )
    {
        try
        {
            return scope.getCurrentFile().getEntryTractionId().getProject();
        }
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }

        return null;
    }
}
