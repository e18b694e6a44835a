/*
 * Prints the default cookie duration from the server's login rules through the inherited write
 * helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class LoginRules_defaultCookieDuration
        extends Tag {

    public LoginRules_defaultCookieDuration(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        // String.valueOf turns the returned value into text before the helper sees it, so a
        // duration of 3600 is handed over as "3600".
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getContext().getServer().getLoginRules().defaultCookieDuration()));
    }
}
