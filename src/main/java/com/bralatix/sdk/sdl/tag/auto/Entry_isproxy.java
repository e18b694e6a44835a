/*
 * Condition tag that is true when the current entry's isProxy() returns true.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_isproxy extends BooleanTag {
    public Entry_isproxy(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // The lookup runs inside the shared error-handling wrapper, with false supplied as its
        // default value.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            Entry currentEntry = scope.getCurrentEntry();

            return currentEntry.isProxy();
        }, false);
    }
}
