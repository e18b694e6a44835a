/*
 * Boolean SDL tag that returns whether the latest item for the current reference's traction id is
 * published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_Published
	extends BooleanTag
{
	public Reference_TractionId_Latest_Published(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).isPublished( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			// A NullPointerException from the lookup chain is reported as a missing object, and
			// the tag falls through to false.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		return false;
	}
}
