/*
 * Answers a boolean SDL tag by asking whether the current reference's target id is visible in the
 * scope's context. A null anywhere in that chain, or any other runtime failure, is reported and
 * yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Visible
	extends BooleanTag
{
	public Reference_TargetId_Visible(Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTargetId().isVisible( scope.getContext() );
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
