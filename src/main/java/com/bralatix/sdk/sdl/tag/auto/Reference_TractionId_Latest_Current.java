/*
 * Boolean SDL tag that finds the latest item for the current reference's traction id and asks
 * whether that latest item is current.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_Current
	extends BooleanTag
{
	public Reference_TractionId_Latest_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			// Both getLatest and isCurrent take the same scope context. A null latest result
			// throws here and is caught below.
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).isCurrent( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		return false;
	}
}
