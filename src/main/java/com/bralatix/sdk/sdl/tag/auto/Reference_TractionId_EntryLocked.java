/*
 * Reports whether the current reference's traction id has its entry locked in the scope's context.
 * Missing objects and other runtime errors are logged and read as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_EntryLocked
	extends BooleanTag
{
	public Reference_TractionId_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().isEntryLocked( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		// Reached only after a caught exception.
		return false;
	}
}
