/*
 * Reports the allowPersistent flag of the server's login rules as a condition; the lookup sits in
 * a lambda, so it runs only when the inherited helper calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class LoginRules_allowPersistent
        extends BooleanTag {

    public LoginRules_allowPersistent(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLoginRules().allowPersistent(), false);
    }
}
