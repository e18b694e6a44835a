package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * The <b>EntryDisplayDate</b> SDL tag
 * shows the date that is considered to represent the current Entry for display
 * purposes.<br>
 * The exact format is described in {@link DateTag}.<br>
 *
 */
public final class EntryDisplayDate
    extends DateTag
{
    public EntryDisplayDate(Configuration config)
    {
        super(config);
    }

    @Override
    public final Date getDate ( Scope scope
                              )
    {
        Entry entry = scope.getCurrentEntry();
        if ( entry == null )
        {
            return null;
        }

        // A null return is possible only when no entry is in scope. The display date itself is
        // assumed to be non-null.
        return entry.getDisplayDate().getDate();
    }
}
