package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.sdl.tag.content.EntryFieldTag;

/**
 * Prints the filter value (<code>name:value</code>) of the current
 * entry field for custom link construction.
 *
 */
public class EntryFieldFilter
    extends Tag
{
    public EntryFieldFilter(Configuration config) {
        super(config);
    }

    @Override
    public void eval ( Scope scope
                     , PrintWriter out
                     )
    throws IOException
    {
        // The filter is an empty string when no field name is in scope, so printing it is
        // harmless.
        out.print(EntryFieldTag.getEntryFieldFilter(scope));
    }
}
