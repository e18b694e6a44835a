/*
 * Evaluates the ipBased flag of the server's login rules as a template condition, with the lookup
 * deferred in a lambda and false given as the helper's final argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class LoginRules_ipBased
        extends BooleanTag {

    public LoginRules_ipBased(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLoginRules().ipBased(), false);
    }
}
