/*
 * Emits the href of the scope's current view action through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_Href extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getHref() );
		} catch ( NullPointerException nullPointerException ) {
			// Covers a null "current.ViewAction" binding: the getHref() call throws, the warning
			// is logged, and nothing is written.
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
