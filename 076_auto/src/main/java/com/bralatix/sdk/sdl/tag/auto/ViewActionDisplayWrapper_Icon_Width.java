/*
 * Writes the width of the current view action's icon as text, read from the
 * ViewActionDisplayWrapper under "current.ViewAction".
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_Icon_Width extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			// String.valueOf turns the width into a string first, so a numeric width of 16 is
			// written as "16".
			write_if_not_null( p_out, String.valueOf(((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getIcon().getWidth()) );
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
