/*
 * Writes the expanded form of the RapidSelectorToken stored as current.RapidSelectorToken in the
 * scope, logging runtime errors instead of propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.rs.RapidSelectorToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class RapidSelectorToken_Expanded extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			RapidSelectorToken element = (RapidSelectorToken) scope.getVariable(
					"current.RapidSelectorToken",
					com.bralatix.sdk.rs.RapidSelectorToken.class
			);
			// A null token from the lookup makes this call throw NullPointerException, which is
			// handled as a missing-object warning.
			write_if_not_null( out, element.getExpanded() );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
