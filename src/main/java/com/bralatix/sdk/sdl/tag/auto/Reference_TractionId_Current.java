/*
 * Boolean SDL tag that is true when the current reference's traction id reports isCurrent for the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Current
	extends BooleanTag
{
	public Reference_TractionId_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().isCurrent( scope.getContext() );
		}
		catch( final NullPointerException exception )
		{
			// Any null along the chain, such as a missing reference or traction id, lands here,
			// and the tag then falls through to false.
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		return false;
	}
}
