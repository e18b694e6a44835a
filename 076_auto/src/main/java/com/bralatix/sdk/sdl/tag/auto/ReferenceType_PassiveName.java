/*
 * Writes the passive name of the ReferenceType found under current.ReferenceType, converting
 * runtime errors into logged warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class ReferenceType_PassiveName extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			ReferenceType element = (ReferenceType) scope.getVariable(
					"current.ReferenceType",
					com.bralatix.sdk.ReferenceType.class
			);
			write_if_not_null( out, element.getPassiveName() );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			// Catches anything else unchecked, such as a ClassCastException from the cast above,
			// and logs it with a fixed message.
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
