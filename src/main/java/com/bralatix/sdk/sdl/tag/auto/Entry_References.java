/*
 * Boolean tag that tests hasReferences on the current entry, via BooleanTag's
 * isTrueWithDefaultErrorHandling with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_References extends BooleanTag {

    public Entry_References(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().hasReferences();
        }, false);
    }

}
