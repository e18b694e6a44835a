/*
 * Writes the id of the Proxy found under the scope variable current.Proxy, logging a warning
 * instead of failing when a runtime error occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Proxy_Id extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			Proxy element = (Proxy) scope.getVariable(
					"current.Proxy",
					com.bralatix.sdk.Proxy.class
			);
			write_if_not_null( out, element.getId() );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
