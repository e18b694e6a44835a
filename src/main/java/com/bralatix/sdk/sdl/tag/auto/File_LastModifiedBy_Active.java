/*
 * Boolean tag whose isTrue delegates to an inherited helper, giving it a lambda for whether the
 * current file's last modifier is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_LastModifiedBy_Active extends BooleanTag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_Active(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // If getLastModifiedBy returns null, isActive throws inside the lambda, during the
        // helper's call rather than in isTrue's own statements.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().getLastModifiedBy().isActive(),
            false
        );
    }
}
