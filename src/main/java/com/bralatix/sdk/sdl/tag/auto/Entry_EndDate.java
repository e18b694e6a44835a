/*
 * Supplies the current entry's end date to AbstractDateTag through getUTCDisplayDate. The date is
 * read in a lambda given to getObjectWithDefaultErrorHandling, with null as its third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

public final class Entry_EndDate extends AbstractDateTag
{
    public Entry_EndDate (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    protected final UTCDisplayDate getUTCDisplayDate (final Scope scope)
    {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getEndDate(), null);
    }
}
