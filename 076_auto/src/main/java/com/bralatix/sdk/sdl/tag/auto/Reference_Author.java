/*
 * Supplies UserTag with the author of the scope's current reference, or null after logging when
 * that chain cannot be read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

public final class Reference_Author extends UserTag {
	
	@Override
	protected final User getUser( Scope scope ) {
		try {
			return scope.getCurrentReference().getAuthor();
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		// Only reached after a caught error.
		return null;
	}
	
}
