/*
 * Reads the available flag of the self-registration rules obtained from the server's login rules
 * for the scope's context, all inside a lambda run by the inherited condition helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class LoginRules_selfregistration_available
        extends BooleanTag {

    public LoginRules_selfregistration_available(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLoginRules().getSelfRegistrationRules(scope.getContext()).available(), false);
    }
}
