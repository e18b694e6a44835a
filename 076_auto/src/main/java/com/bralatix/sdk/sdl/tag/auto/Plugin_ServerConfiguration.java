/*
 * Answers hasServerConfiguration of the scope's "current.Plugin" object, taking no context, and
 * returns false once any runtime error is logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Plugin_ServerConfiguration extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            return obj.hasServerConfiguration();
        } catch (NullPointerException e) {
            // Also catches a NullPointerException thrown inside hasServerConfiguration, which is
            // then logged as a missing object.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
