/*
 * Emits getHeightHTML() of the icon on the scope's "current.ViewAction" wrapper, passing that
 * getter's result on unchanged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_Icon_HeightHTML extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getIcon().getHeightHTML() );
		} catch ( NullPointerException nullPointerException ) {
			// A null wrapper or icon is reported through logMissingObjectWarning, and the tag
			// writes nothing.
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
