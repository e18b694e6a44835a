package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The <b>EntryDisplayDateType</b> SDL tag
 * shows the type of an {@link Entry}'s display date in lower case.
 *
 */
public final class EntryDisplayDateType
    extends Tag
{
    public EntryDisplayDateType(Configuration config)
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
            // The cast assumes the display date type is an Entry.DateDisplayType. The enum
            // constant name is printed in lower case.
            out.print(((Entry.DateDisplayType)entry.getDisplayDate().getType()).name().toLowerCase());
        }
    }
}
