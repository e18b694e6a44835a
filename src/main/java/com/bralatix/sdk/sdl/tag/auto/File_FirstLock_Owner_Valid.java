/*
 * Boolean tag whose isTrue delegates to an inherited helper, supplying false and a lambda for the
 * validity flag of the current file's first lock owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_FirstLock_Owner_Valid extends BooleanTag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_Valid(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // A null first lock or owner would throw inside the helper's invocation of the lambda, not
        // in isTrue's own statements.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().getFirstLock().getOwner().isValid(),
            false
        );
    }
}
