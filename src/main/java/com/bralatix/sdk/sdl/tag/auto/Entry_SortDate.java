/*
 * Supplies DateTag with the current entry's sort date as a java.util.Date, fetched inside the
 * inherited object helper with null, so the base tag handles formatting and output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class Entry_SortDate extends DateTag {

    public Entry_SortDate(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected Date getDate(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSortDate(),
                null);
    }

}
