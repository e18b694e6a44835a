/*
 * Reports as a boolean condition whether the RapidSelectorToken under current.RapidSelectorToken
 * is ambiguous.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class RapidSelectorToken_Ambiguous extends BooleanTag {
	
	@Override
	public final boolean isTrue( Scope scope ) {
		try {
			return ( (RapidSelectorToken) scope.getVariable(
					"current.RapidSelectorToken",
					com.bralatix.sdk.rs.RapidSelectorToken.class
			) ).isAmbiguous();
		}
		catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		}
		catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
		// Reached only after a caught error, so a missing or unreadable token counts as not
		// ambiguous.
		return false;
	}
	
}
