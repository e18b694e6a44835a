package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;

import tsi.sdk.sdl.tag.UserTag;

/**
 * Connects {@link User} tags to the attribution
 * user of the current entry.
 *
 */
public final class EntryDisplayAuthor
    extends UserTag
{

    @Override
    protected final User getUser ( Scope scope
                                 )
    {
        Entry entry = scope.getCurrentEntry();
        if ( entry == null )
        {
            return null;
        }
        // This assumes every entry has an attribution. A null attribution throws here.
        return entry.getAttribution().getUser();
    }
}
