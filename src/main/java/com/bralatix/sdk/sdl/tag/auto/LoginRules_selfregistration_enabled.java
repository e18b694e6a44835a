/*
 * Condition on the enabled flag of the self-registration rules; the scope's context is used twice,
 * once to reach the server and once as the argument to getSelfRegistrationRules.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class LoginRules_selfregistration_enabled
        extends BooleanTag {

    public LoginRules_selfregistration_enabled(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLoginRules().getSelfRegistrationRules(scope.getContext()).enabled(), false);
    }
}
