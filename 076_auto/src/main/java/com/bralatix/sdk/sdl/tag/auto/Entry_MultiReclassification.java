/*
 * Tests the current entry's multi-reclassification flag; a missing entry or other runtime error is
 * logged and the result is false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_MultiReclassification extends BooleanTag
{
	public final boolean isTrue( final Scope current_scope )
	{
        try
        {
            return (current_scope.getCurrentEntry().isMultiReclassification()) ? true : false;
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }

        // The fallback value after either catch block has run.
        return false;
	}
}
