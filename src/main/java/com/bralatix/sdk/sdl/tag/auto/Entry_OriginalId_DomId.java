/*
 * Renders a tag by passing the DOM id of the current entry's original id to write_if_not_null. A
 * failure in that lookup is logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {% entry.originalid.domid %} - writes the DOM id of the current entry's original id
 */
public final class Entry_OriginalId_DomId extends Tag
{
	public Entry_OriginalId_DomId(Configuration configuration) {
		super(configuration);
	}

	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	write_if_not_null( out, current_scope.getCurrentEntry().getOriginalId().getDomId() );
        }
        catch (NullPointerException npe)
        {
            // A missing entry or original id throws before the write call, so nothing reaches the
            // output.
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            // Other runtime errors get a generic message. An IOException from writing is checked,
            // not caught, and still reaches the caller.
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }
	}
}
