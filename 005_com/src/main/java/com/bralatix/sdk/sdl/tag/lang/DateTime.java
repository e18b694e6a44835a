/*
 * Date tag that returns the context's getTodaysDate, or a new Date when the scope has no context.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class DateTime extends DateTag {

    @Override
    public final Date getDate(Scope scope) {
        Context context = scope.getContext();
        // With no context, the date comes from the system clock.
        if (context == null) { return new Date(); }

        return context.getTodaysDate();
    }
}
