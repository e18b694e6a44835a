/*
 * Writes the current entry's original id, converted to text, to the output. Lookup failures are
 * logged instead of propagating.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {% entry.originalid.id %} - writes the id of the current entry's original id. Not to be confused with
 * entry.originalid.
 */
public final class Entry_OriginalId_Id extends Tag
{
	public Entry_OriginalId_Id(Configuration configuration) {
		super(configuration);
	}

	public final void eval( final Scope current_scope, final PrintWriter out ) throws IOException
	{
        try
        {
       	 	// For a numeric id such as 42, the text "42" is written. String.valueOf does not yield
       	 	// null here, so the null check in write_if_not_null does not skip the value.
       	 	write_if_not_null( out, String.valueOf(current_scope.getCurrentEntry().getOriginalId().getId()) );
        }
        catch (NullPointerException npe)
        {
            // A missing current entry or original id ends up here, and nothing is written.
            logMissingObjectWarning( current_scope, npe );
        }
        catch (RuntimeException re)
        {
            logWarning( current_scope, re, "Unexpected SDL tag evaluation error" );
        }
	}
}
