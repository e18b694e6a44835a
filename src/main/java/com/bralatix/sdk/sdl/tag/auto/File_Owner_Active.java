/*
 * Boolean tag whose isTrue delegates to an inherited helper, giving it a lambda for whether the
 * current file's owner is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Owner_Active extends BooleanTag {

    /**
     * Constructor
     */
    public File_Owner_Active(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // A null owner would make isActive throw inside the lambda, during the helper's call and
        // not in isTrue itself.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().getOwner().isActive(),
            false
        );
    }
}
