/*
 * Reports whether the scope's current reference is incoming; without a current reference, or on
 * any runtime error, it reports false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_Incoming extends BooleanTag {
	
	@Override
	public final boolean isTrue( Scope scope ) {
		try {
			return scope.getCurrentReference().isIncoming();
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
	
}
