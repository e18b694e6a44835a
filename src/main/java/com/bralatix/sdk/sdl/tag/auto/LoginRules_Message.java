/*
 * Writes the login-rules message of the context's server when the tag is evaluated, handing the
 * lookup as a lambda to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class LoginRules_Message
        extends Tag {

    public LoginRules_Message(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getContext().getServer().getLoginRules().getMessage());
    }
}
