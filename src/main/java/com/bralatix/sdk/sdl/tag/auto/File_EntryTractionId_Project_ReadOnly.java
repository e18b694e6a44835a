/*
 * Tests, as a condition, whether the project reached through the current file's entry is
 * read-only. A failed lookup is logged and counts as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryTractionId_Project_ReadOnly extends BooleanTag
{
    public File_EntryTractionId_Project_ReadOnly(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            // A missing file, entry or project is caught and logged, so read-only is reported as
            // false in that case.
            boolean result = scope
                .getCurrentFile()
                .getEntryTractionId()
                .getProject()
                .isReadOnly();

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

        // This line is reached only after one of the catch blocks runs, so false here means the
        // flag could not be read, not that the project is writable.
        return false;
    }
}
