/*
 * Boolean SDL tag that returns isEntryLocked of the latest item reached through the current
 * reference's traction id. The scope's context is passed to both the lookup and the check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_EntryLocked
	extends BooleanTag
{
	public Reference_TractionId_Latest_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).isEntryLocked( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		// Every caught failure ends here with false.
		return false;
	}
}
