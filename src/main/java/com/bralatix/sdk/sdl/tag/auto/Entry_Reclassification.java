/*
 * Boolean tag that tests whether the current entry is a reclassification, via BooleanTag's
 * isTrueWithDefaultErrorHandling with the lookup lambda and false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Reclassification extends BooleanTag {

    public Entry_Reclassification(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().isReclassification();
        }, false);
    }

}
