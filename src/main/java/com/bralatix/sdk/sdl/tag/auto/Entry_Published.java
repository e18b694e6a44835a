/*
 * Boolean tag that tests whether the current entry is published, delegating to BooleanTag's
 * isTrueWithDefaultErrorHandling with the lookup lambda and false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Published extends BooleanTag {

    public Entry_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().isPublished();
        }, false);
    }

}
