/*
 * Writes the HTML description of the scope's current reference, logging runtime errors instead of
 * propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_HtmlDescription extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			// The value is written as returned, with no escaping applied in this tag.
			write_if_not_null( out, scope.getCurrentReference().getHtmlDescription() );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
