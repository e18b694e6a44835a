/*
 * Writes the rejection message from the server's login rules; the lambda defers the chain of
 * lookups from scope to context to server until the inherited helper runs it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class LoginRules_RejectionMessage
        extends Tag {

    public LoginRules_RejectionMessage(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getContext().getServer().getLoginRules().getRejectionMessage());
    }
}
