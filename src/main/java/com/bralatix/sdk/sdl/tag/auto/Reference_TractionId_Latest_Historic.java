/*
 * Tests whether the latest reference reached from the current reference's traction id is historic
 * in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_Historic
	extends BooleanTag
{
	public Reference_TractionId_Latest_Historic(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			// Errors give false, like Latest_Current, so both tags can be false for the same
			// reference.
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).isHistoric( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			// A null current reference, traction id or latest reference ends up here.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		// Shared fallback for both catches, so any logged error reads as not historic.
		return false;
	}
}
