/*
 * Supplies AbstractDateTag with the current entry's start date as a UTCDisplayDate rather than a
 * plain Date, fetched through the inherited object helper with null, leaving rendering to the base
 * tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

public final class Entry_StartDate extends AbstractDateTag {

    public Entry_StartDate(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected UTCDisplayDate getUTCDisplayDate(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getStartDate(),
                null);
    }

}
