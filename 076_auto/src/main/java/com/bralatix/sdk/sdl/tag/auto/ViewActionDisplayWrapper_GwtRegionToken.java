/*
 * Writes the GWT region token from the ViewActionDisplayWrapper found under "current.ViewAction"
 * to p_out, and passes any null-reference or other runtime failure to the tag's warning helpers.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_GwtRegionToken extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			// The IOException declared by eval is not caught in this method, so it reaches the
			// caller.
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getGwtRegionToken() );
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
