/*
 * Boolean tag that asks an inherited helper to evaluate whether the current file is locked,
 * passing false as the third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Locked extends BooleanTag {

    /**
     * Constructor
     */
    public File_Locked(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // The flag comes straight from the file's isLocked; no lock is inspected here.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().isLocked(),
            false
        );
    }
}
