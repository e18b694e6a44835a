/*
 * Boolean template tag reporting whether the current entry is a system entry, with isSystem called
 * inside BooleanTag's error-handling helper along with false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_System extends BooleanTag {

    public Entry_System(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().isSystem(),
                false);
    }

}
