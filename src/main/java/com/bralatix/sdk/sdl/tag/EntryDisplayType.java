package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The <b>EntryDisplayType</b> SDL tag
 * prints the display type of the current Entry: the name of its EntryClass
 * unless that is the default class, otherwise "page" if the Entry has
 * page names, otherwise the Entry's type name.
 *
 */
public class EntryDisplayType
    extends Tag
{
    public EntryDisplayType(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval ( Scope scope
                     , PrintWriter out
                     )
    throws IOException
    {
        Entry scopedEntry = scope.getCurrentEntry();
        if ( scopedEntry == null )
        {
            return;
        }
        out.print(getDisplayType(scopedEntry));
    }

    /**
     * Returns the EntryClass name, unless that name is null or "_default". In that case it returns
     * "page" when the entry has at least one page name, and otherwise the entry type name.
     */
    public static final String getDisplayType ( Entry entry
                                              )
    {
        String className = entry.getEntryClass().getName();
        if ( className == null || "_default".equals(className) )
        {
            // hasNext only checks whether any page name exists, so no page names are consumed.
            return ( entry.getPageNames().hasNext() ? "page"
                                                    : entry.getEntryTypeName()
                   );
        }
        else
        {
            return className;
        }
    }
}
