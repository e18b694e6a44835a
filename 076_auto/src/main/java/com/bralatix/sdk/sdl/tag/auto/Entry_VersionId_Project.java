/*
 * Supplies ProjectTag, through getProject, with the project attached directly to the current
 * entry's version id rather than to its original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Entry_VersionId_Project extends ProjectTag
{
    protected final Project getProject( Scope scope_ )
    {
        try
        {
            return ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . getProject ( ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
        // Null is returned after either catch logs, so getProject gives null whenever the entry or
        // the version id is missing.
        return ( null );
    }

}
