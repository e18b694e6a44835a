/*
 * Evaluates to true when the scope's current reference has a target id that reports itself current
 * in the scope's context; any failure is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TargetId_Current extends BooleanTag {
	public Reference_TargetId_Current(Configuration configuration) {
		super(configuration);
	}


	@Override
	public final boolean isTrue( Scope scope ) {
		try {
			return scope.getCurrentReference().getTargetId().isCurrent( scope.getContext() );
		} catch ( NullPointerException e ) {
			// A null reference or target id anywhere in the chain is logged as a missing object.
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		// Reached only after one of the caught exceptions.
		return false;
	}

}
