/*
 * Base class for tags that yield one Date. getUTCDisplayDate wraps the subclass's getDate result
 * in a TagUTCDisplayDateWithStaticDate tied to this tag and scope.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * 
 * base class for tags returning a date
 * 
 *
 */
public abstract class DateTag extends AbstractDateTag {

    @Override
    protected final UTCDisplayDate getUTCDisplayDate(Scope scope) {

        Date date = getDate(scope);
        // A null date gives null, not a wrapper.
        return date == null ? null : new TagUTCDisplayDateWithStaticDate(this, scope, date);
    }

    protected abstract Date getDate(Scope scope);
}
