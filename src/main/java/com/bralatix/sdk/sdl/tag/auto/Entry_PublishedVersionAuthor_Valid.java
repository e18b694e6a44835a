/*
 * Boolean tag that tests isValid on the current entry's published-version author, through
 * BooleanTag's isTrueWithDefaultErrorHandling with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_PublishedVersionAuthor_Valid extends BooleanTag {

    public Entry_PublishedVersionAuthor_Valid(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor().isValid();
        }, false);
    }

}
