/*
 * Reports whether the author of the scope's current reference is valid; it is false when the
 * reference or the author is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_Author_Valid extends BooleanTag {
	
	@Override
	public final boolean isTrue( Scope scope ) {
		try {
			return scope.getCurrentReference().getAuthor().isValid();
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		// Reached only after a caught error.
		return false;
	}
	
}
