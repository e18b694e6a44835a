package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getLastStateUpdateDate()}.
 */
public final class Entry_LastStateUpdateDate extends DateTag {

    public Entry_LastStateUpdateDate(Configuration config) {
        super(config);
    }

    @Override
	protected final Date getDate(Scope scope) {
        // The date is fetched inside the lambda so that lookup failures reach the helper; null is
        // the fallback passed in.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry()
                .getLastStateUpdateDate(), null);
    }
    
}
