/*
 * Boolean SDL tag that asks the latest item of the current reference's traction id whether its
 * entry is unlocked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_EntryUnlocked
	extends BooleanTag
{
	public Reference_TractionId_Latest_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).isEntryUnlocked( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			// Covers a null reference, traction id or latest item: the warning is reported and the
			// tag returns false.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		return false;
	}
}
