package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {% entry.originalid.hidden %} - returns true if the original id of the current entry
 * refers to something hidden in the scope's context
 */
public final class Entry_OriginalId_Hidden extends BooleanTag
{
	public Entry_OriginalId_Hidden(Configuration configuration) {
		super(configuration);
	}

	/**
	 * A missing entry or original id surfaces as a NullPointerException and is logged as a missing
	 * object.
	 */
	public final boolean isTrue( final Scope current_scope )
	{
        try
        {
            return (current_scope.getCurrentEntry().getOriginalId().isHidden(current_scope.getContext())) ? true : false;
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }

        // Reached only after a logged exception, so a missing entry or id reads as not hidden.
        return false;
	}
}
