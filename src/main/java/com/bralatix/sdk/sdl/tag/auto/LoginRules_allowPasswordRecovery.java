/*
 * Answers a template condition with the allowPasswordRecovery flag of the server's login rules,
 * read through scope, context and server inside a lambda that the inherited helper invokes.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class LoginRules_allowPasswordRecovery
        extends BooleanTag {

    public LoginRules_allowPasswordRecovery(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLoginRules().allowPasswordRecovery(), false);
    }
}
