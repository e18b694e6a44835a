/*
 * Prints the current Entry's attribution type as the lowercased name of its
 * Entry.AttributionDisplayType constant, and prints nothing when no Entry is in scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The <b>EntryDisplayAuthorType</b> SDL tag
 * shows an {@link Entry}'s attribution type in lower case.
 *
 */
public final class EntryDisplayAuthorType
    extends Tag
{
    public EntryDisplayAuthorType(Configuration config)
    {
        super(config);
    }

    @Override
    public final void eval ( Scope scope
                           , PrintWriter out
                           )
    throws IOException
    {
        Entry entry = scope.getCurrentEntry();
        if ( entry != null )
        {
            // The cast requires getType() to return an Entry.AttributionDisplayType; any other
            // type throws ClassCastException. toLowerCase() uses the default locale.
            out.print(((Entry.AttributionDisplayType)entry.getAttribution().getType()).name().toLowerCase());
        }
    }
}
