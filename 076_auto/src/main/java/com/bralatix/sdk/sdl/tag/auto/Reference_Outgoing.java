/*
 * Reports whether the scope's current reference is outgoing, or false after logging when the
 * reference is missing or a runtime error occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_Outgoing extends BooleanTag {
	
	@Override
	public final boolean isTrue( Scope scope ) {
		try {
			return scope.getCurrentReference().isOutgoing();
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
	
}
