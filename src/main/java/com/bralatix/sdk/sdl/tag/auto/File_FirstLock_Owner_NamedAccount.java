/*
 * Boolean tag whose isTrue asks an inherited helper to evaluate whether the current file's first
 * lock owner is a named account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_FirstLock_Owner_NamedAccount extends BooleanTag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_NamedAccount(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // The literal false travels with the lambda to the helper; the lambda's chain of three
        // lookups runs only if the helper calls it.
        return isTrueWithDefaultErrorHandling(
            scope,
            () -> scope.getCurrentFile().getFirstLock().getOwner().isNamedAccount(),
            false
        );
    }
}
