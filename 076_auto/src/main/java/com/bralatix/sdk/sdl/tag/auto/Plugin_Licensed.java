/*
 * Turns isLicensed of the scope's "current.Plugin" object into this boolean tag's value, yielding
 * false after logging any runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Plugin_Licensed extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            // The cast throws ClassCastException, handled below, if the variable is a non-null
            // object of another type.
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            return obj.isLicensed();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
