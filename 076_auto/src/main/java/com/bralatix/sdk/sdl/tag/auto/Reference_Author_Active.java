/*
 * Reports as a condition whether the author of the scope's current reference is active; it is
 * false when either is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_Author_Active extends BooleanTag {
	
	@Override
	public final boolean isTrue( Scope scope ) {
		try {
			return scope.getCurrentReference().getAuthor().isActive();
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		// Any caught error also ends here with false.
		return false;
	}
	
}
