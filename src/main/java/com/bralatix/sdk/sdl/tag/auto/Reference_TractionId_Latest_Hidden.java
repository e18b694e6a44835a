/*
 * Tells whether the latest reference behind the current reference's traction id is hidden.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_Hidden
	extends BooleanTag
{
	public Reference_TractionId_Latest_Hidden(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			// getContext() is read twice. Both getLatest and isHidden receive it, and any
			// exception gives false.
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).isHidden( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		// Both catches fall through to here, so a logged failure reads the same as a latest
		// reference that is not hidden.
		return false;
	}
}
