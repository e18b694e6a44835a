/*
 * Tests the allowed flag of the self-registration rules: the lambda fetches those rules for the
 * current context from the server's login rules, then reads allowed from them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class LoginRules_selfregistration_allowed
        extends BooleanTag {

    public LoginRules_selfregistration_allowed(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLoginRules().getSelfRegistrationRules(scope.getContext()).allowed(), false);
    }
}
