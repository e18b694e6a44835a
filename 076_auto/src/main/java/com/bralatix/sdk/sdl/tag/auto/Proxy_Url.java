/*
 * Writes the URL of the Proxy found under the scope variable current.Proxy, logging rather than
 * propagating any runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Proxy_Url extends Tag {

	@Override
	public final void eval( Scope scope, PrintWriter out ) throws IOException {
		try {
			Proxy element = (Proxy) scope.getVariable(
					"current.Proxy",
					com.bralatix.sdk.Proxy.class
			);
			write_if_not_null( out, element.getUrl() );
		} catch ( NullPointerException e ) {
			logMissingObjectWarning( scope, e );
		} catch ( RuntimeException e ) {
			// Any other unchecked failure, such as a failed cast, is logged with a generic
			// message.
			logWarning( scope, e, "Unexpected SDL tag evaluation error" );
		}
	}

}
