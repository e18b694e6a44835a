/*
 * Boolean tag that is true when the context's security manager accepts the request as a named
 * account. When that check throws AuthenticationException, the denied attribute decides the
 * response: "login" sends a login prompt, and anything else, including the default "error", only
 * yields false.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class Collector extends BooleanTag {
    /**
     * Determines what happens when the named account check fails.
     */
    public static final String ATTR_DENIED = "denied";

    // "error", "login"
    public static final String DENIED_ERROR = "error"; // default
    public static final String DENIED_LOGIN = "login"; // send the login prompt

    public Collector(Configuration config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        Context context = scope.getContext();
        try {
            context.getSecurityManager().checkNamedAccountX();
            return true;
        } catch (AuthenticationException e) {
            String denied = getAttributeValue(ATTR_DENIED, scope, DENIED_ERROR);
            if (DENIED_LOGIN.equals(denied)) {
                // display and interrupt the flow
                TractionSecurityException.sendLoginPrompt(e, context);
            }
        }
        // Reached only after an AuthenticationException; other exceptions from the check
        // propagate.
        return false;
    }

}
