/*
 * Renders the current entry's creation date in the "time" format by default; with no current entry
 * it logs a warning and yields null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

public final class EntryTime extends AbstractDateTag {

    @Override
    protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        // The created standard date is used, not the update date.
        return entry.getStandardDate(Entry.StandardIntrinsicDateType.CREATED);
    }

    @Override
    protected final String getDefaultDateFormat(Scope scope) {
        return "time";
    }

}
