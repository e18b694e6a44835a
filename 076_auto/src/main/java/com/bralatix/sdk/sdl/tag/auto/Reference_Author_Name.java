/*
 * Writes the name of the current reference's author from the scope, logging a warning when it
 * cannot be read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_Author_Name extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			// There are two dereferences in a row, so a null at either step lands in the first
			// catch.
			write_if_not_null( out, scope.getCurrentReference().getAuthor().getName() );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
