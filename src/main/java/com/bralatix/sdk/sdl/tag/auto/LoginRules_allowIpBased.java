/*
 * Tests the allowIpBased flag of the server's login rules for a template condition, deferring the
 * lookup in a lambda and passing false as the helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class LoginRules_allowIpBased
        extends BooleanTag {

    public LoginRules_allowIpBased(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {

        return isTrueWithDefaultErrorHandling(scope, () -> scope.getContext().getServer().getLoginRules().allowIpBased(), false);
    }
}
