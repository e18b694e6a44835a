/*
 * Prints the default persistent cookie duration from the server's login rules, converting the
 * returned value to text with String.valueOf inside the lambda given to the inherited write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class LoginRules_defaultPersistentCookieDuration
        extends Tag {

    public LoginRules_defaultPersistentCookieDuration(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getContext().getServer().getLoginRules().defaultPersistentCookieDuration()));
    }
}
