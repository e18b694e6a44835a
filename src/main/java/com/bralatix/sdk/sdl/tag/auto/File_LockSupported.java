/*
 * Boolean tag whose isTrue returns an inherited helper's result for a lambda testing whether the
 * current file supports locking.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_LockSupported extends BooleanTag {

    /**
     * Constructor
     */
    public File_LockSupported(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // Only the current file is consulted; no lock object is fetched, unlike the first-lock
        // tags.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().isLockSupported(),
            false
        );
    }
}
