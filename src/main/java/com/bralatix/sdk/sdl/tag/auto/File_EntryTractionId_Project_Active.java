/*
 * Tests whether the project reached from the current file through getEntryTractionId and
 * getProject is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Project_Active extends BooleanTag
{
    public File_EntryTractionId_Project_Active(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            boolean result = scope
                .getCurrentFile()
                .getEntryTractionId()
                .getProject()
                .isActive();

            return result;
        }
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
        {
            logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
        }

        // Falls through to false after either catch logs its warning, so a missing file, entry or
        // project is treated the same as an inactive one.
        return false;
    }
}
