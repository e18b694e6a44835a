/*
 * Boolean tag that tests whether the current entry's published-version author is active, through
 * BooleanTag's isTrueWithDefaultErrorHandling with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_PublishedVersionAuthor_Active extends BooleanTag {

    public Entry_PublishedVersionAuthor_Active(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor().isActive();
        }, false);
    }

}
