/*
 * Boolean tag that reports whether the current entry's published-version author is a named
 * account, using isTrueWithDefaultErrorHandling from BooleanTag with false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_PublishedVersionAuthor_NamedAccount extends BooleanTag {

    public Entry_PublishedVersionAuthor_NamedAccount(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrentEntry().getPublishedVersionAuthor().isNamedAccount();
        }, false);
    }

}
