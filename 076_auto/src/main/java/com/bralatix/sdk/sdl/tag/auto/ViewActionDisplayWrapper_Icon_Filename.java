/*
 * Writes the file name of the icon attached to the scope's current view action, and reports lookup
 * failures as warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_Icon_Filename extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			// The RuntimeException branch also catches a ClassCastException if
			// "current.ViewAction" holds some other type.
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getIcon().getFilename() );
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
