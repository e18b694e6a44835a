/*
 * Writes the unique id of the ReferenceType under current.ReferenceType as text, logging runtime
 * errors instead of propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class ReferenceType_UniqueId extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			ReferenceType element = (ReferenceType) scope.getVariable(
					"current.ReferenceType",
					com.bralatix.sdk.ReferenceType.class
			);
			// String.valueOf turns the id into a string before writing, so if the id is the number
			// 42, the text 42 is written.
			write_if_not_null( out, String.valueOf( element.getUniqueId() ) );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
