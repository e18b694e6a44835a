/*
 * Boolean SDL tag that returns isHistoric for the current reference's traction id, checked in the
 * scope's context. Any runtime exception, including a null in the chain, is caught and the tag
 * answers false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Historic
	extends BooleanTag
{
	public Reference_TractionId_Historic(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().isHistoric( scope.getContext() );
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
