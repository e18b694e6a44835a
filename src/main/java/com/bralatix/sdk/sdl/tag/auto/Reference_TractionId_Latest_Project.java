/*
 * Supplies the project for an AbstractProjectTag by taking the latest item of the current
 * reference's traction id and returning its project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Reference_TractionId_Latest_Project
	extends AbstractProjectTag
{
	public Reference_TractionId_Latest_Project(Configuration configuration) {
		super(configuration);
	}

	protected final Project getProject( Scope scope )
	{
		try
		{
			return scope.getCurrentReference().getTractionId().getLatest( scope.getContext() ).getProject();
		}
		catch( final NullPointerException exception )
		{
			logMissingObjectWarning( scope, exception );
		}
		catch( final RuntimeException exception )
		{
			logWarning( scope, exception, "Unexpected SDL tag evaluation error" );
		}

		// Returned after any caught exception, so the caller gets null when the reference,
		// traction id or latest item is missing.
		return null;
	}
}
