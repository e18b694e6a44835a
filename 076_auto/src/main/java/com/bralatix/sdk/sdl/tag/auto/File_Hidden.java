/*
 * Answers whether the current file is hidden, falling back to false after logging when the file is
 * null or a runtime error occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class File_Hidden extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
    	try
		{
            return scope.getCurrentFile().isHidden();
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
