/*
 * Writes the id of the author of the scope's current reference as text, logging runtime errors
 * instead of propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_Author_Id extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			// String.valueOf converts the id, so an id of 7 is written as the text 7.
			write_if_not_null( out, String.valueOf( scope.getCurrentReference(  ).getAuthor(  ).getId(  ) ) );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
