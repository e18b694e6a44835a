/*
 * Turns isEnabled of the scope's "current.Plugin" object into this boolean tag's value, or false
 * after a logged runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Plugin_Enabled extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            return obj.isEnabled();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Shared fallback for both handlers, so a template cannot tell a failure from a real
        // false.
        return false;
    }

}
