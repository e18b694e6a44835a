/*
 * Writes the current entry's original id object itself, converted with String.valueOf, unlike the
 * tags that write one of its fields; failures are logged rather than rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {% entry.originalid %} - writes the original id of the current entry.
 * Not to be confused with entry.originalid.id.
 */
public final class Entry_OriginalId extends Tag
{
	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	write_if_not_null( out, String.valueOf(current_scope.getCurrentEntry().getOriginalId()) );
        }
        catch (NullPointerException npe)
        {
            // A null current entry lands here.
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            // Other unchecked errors get a generic warning.
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }
	}
}
