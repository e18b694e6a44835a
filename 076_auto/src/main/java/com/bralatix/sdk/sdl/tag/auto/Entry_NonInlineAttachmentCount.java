/*
 * Writes the current entry's count of non-inline attachments as text; a missing entry or other
 * runtime error is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_NonInlineAttachmentCount extends Tag
{
	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	// String.valueOf converts the count to a string, so write_if_not_null receives text.
       	 	write_if_not_null( out, String.valueOf(current_scope.getCurrentEntry().getNonInlineAttachmentCount()) );
        }
        catch (NullPointerException npe)
        {
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }
	}
}
