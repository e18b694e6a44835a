/*
 * Emits getDataUrl() of the current view action's icon, reached through the
 * ViewActionDisplayWrapper stored in the scope as "current.ViewAction".
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_Icon_DataUrl extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getIcon().getDataUrl() );
		} catch ( NullPointerException nullPointerException ) {
			// Both a missing action and an action without an icon end up here, and
			// write_if_not_null is never reached.
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
