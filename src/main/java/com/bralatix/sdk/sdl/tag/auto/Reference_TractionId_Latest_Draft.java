/*
 * Boolean SDL tag that finds the latest item for the current reference's traction id and returns
 * its isDraft result for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_Draft
	extends BooleanTag
{
	public Reference_TractionId_Latest_Draft(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).isDraft( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		// This fallback follows either catch, so a missing reference, traction id or latest item
		// reads as false.
		return false;
	}
}
