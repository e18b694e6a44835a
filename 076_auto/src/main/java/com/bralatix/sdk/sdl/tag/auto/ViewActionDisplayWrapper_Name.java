/*
 * Emits getName() of the scope's current view action through write_if_not_null, and logs failed
 * lookups instead of propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_Name extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getName() );
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			// Any other runtime failure, including a failed cast or an exception thrown inside
			// getName(), is logged here with a fixed message.
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
