/*
 * Looks up the project of the current entry's version id's original for the AbstractProjectTag
 * base class.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_VersionId_Original_Project extends AbstractProjectTag
{
    public Entry_VersionId_Original_Project(Configuration configuration) {
        super(configuration);
    }

    protected final Project getProject( Scope scope_ )
    {
        try
        {
            return ( scope_ . getCurrentEntry ( ) . getVersionId ( ) . getOriginal ( ) . getProject ( ) );
        }
        catch ( NullPointerException np )
        {
            logMissingObjectWarning ( scope_ , np );
        }
        catch ( RuntimeException e )
        {
            logWarning ( scope_ , e , "Unexpected SDL tag evaluation error" );
        }
        // Null is returned only after a catch has logged, so callers cannot tell a logged failure
        // apart from an original whose project is itself null.
        return ( null );
    }

}
