/*
 * Boolean tag whose isTrue asks an inherited helper, alongside false, to evaluate whether the
 * current file's last modifier is a named account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_LastModifiedBy_NamedAccount extends BooleanTag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_NamedAccount(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns evaluation of the boolean expression.
     */
    public final boolean isTrue(Scope scope) {
        // isNamedAccount is reached only through the lambda; isTrue returns whatever boolean the
        // helper produces.
        return isTrueWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().getLastModifiedBy().isNamedAccount(),
                false
        );
    }
}
