/*
 * Boolean tag delegating to an inherited helper with false and a lambda for whether the current
 * file's last modifier is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_LastModifiedBy_Valid extends BooleanTag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_Valid(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // A null last modifier would make isValid throw inside the lambda, within the helper's
        // call.
        return isTrueWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().getLastModifiedBy().isValid(),
                false
        );
    }
}
