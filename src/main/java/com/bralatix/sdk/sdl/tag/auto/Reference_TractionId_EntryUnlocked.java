/*
 * Boolean SDL tag that reports isEntryUnlocked for the traction id of the scope's current
 * reference.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_EntryUnlocked
	extends BooleanTag
{
	public Reference_TractionId_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().isEntryUnlocked( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			// Runtime exceptions other than NullPointerException get a generic message. The
			// NullPointerException catch comes first so that missing objects get their own
			// warning.
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		return false;
	}
}
