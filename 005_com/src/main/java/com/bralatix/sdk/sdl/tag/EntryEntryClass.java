package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;

/**
 * The <b>EntryEntryClass</b> SDL tag
 * makes available the
 * {@link EntryClass} of the current {@link com.bralatix.sdk.Entry}.
 *
 * <br>
 *
 * See {@link EntryClassTag} for specification
 * information.
 *
 */
public final class EntryEntryClass
    extends    EntryClassTag
{
    public EntryEntryClass(Configuration config)
    {
        super(config);
    }

    /**
     * elementName is ignored. The element is always the current entry's class, or null when no
     * entry is in scope.
     */
    @Override
    protected final EntryClass getConfiguredElement ( Scope scope
                                                    , String elementName
                                                    )
    {
        Entry entry = scope.getCurrentEntry();
        if ( entry == null )
        {
            return null;
        }
        else
        {
            return entry.getEntryClass();
        }
    }
}
