/*
 * Writes the content id of the icon on the scope's current ViewActionDisplayWrapper to the output,
 * via write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import java.io.PrintWriter;

public final class ViewActionDisplayWrapper_Icon_ContentId extends com.bralatix.sdk.sdl.Tag {
	public ViewActionDisplayWrapper_Icon_ContentId(Configuration configuration) {
		super(configuration);
	}


	public final void eval( com.bralatix.sdk.sdl.Scope scope, PrintWriter p_out )
         throws java.io.IOException
	{
		try {
			write_if_not_null( p_out, scope.getCurrent(com.bralatix.sdk.view.tag.ViewActionDisplayWrapper.class).getIcon().getContentId() );
		} catch ( NullPointerException nullPointerException ) {
			logMissingObjectWarning( scope, nullPointerException );
		} catch ( RuntimeException rte ) {
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
    }
}
