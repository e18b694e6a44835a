/*
 * Answers whether the current file's entry is unlocked, or false after logging when the current
 * file is null or a runtime error occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_EntryUnlocked extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			boolean unlocked = scope.getCurrentFile().isEntryUnlocked();
			return unlocked;
		}
        catch( final NullPointerException nex )
        {
            logMissingObjectWarning( scope, nex );
        }
        catch( final RuntimeException rex )
		{
			logWarning( scope, rex, "Unexpected SDL tag evaluation error" );
		}

		return false;
	}
}
