/*
 * Looks up the ViewActionDisplayWrapper bound to "current.ViewAction" in the scope and passes its
 * getFormTargetOpenJS() value to write_if_not_null for the page output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_FormTargetOpenJS extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getFormTargetOpenJS() );
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			// NullPointerException is caught first because it is itself a RuntimeException;
			// swapping the two catch blocks would not compile.
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
