/*
 * Writes the form target of the ViewActionDisplayWrapper stored in scope under
 * "current.ViewAction" to the output, and logs failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_FormTarget extends com.bralatix.sdk.sdl.Tag {

	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			write_if_not_null( p_out, ((com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper)scope.getVariable( "current.ViewAction", com.bralatix.sdk.sdl.tag.ViewActionDisplayWrapper.class )).getFormTarget() );
		} catch ( NullPointerException nullPointerException ) {
			// A null variable makes getFormTarget() throw this exception, so a missing action logs
			// a warning and nothing is written.
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
