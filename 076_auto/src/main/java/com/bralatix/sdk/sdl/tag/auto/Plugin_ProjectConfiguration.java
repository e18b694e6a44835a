/*
 * Answers hasProjectConfiguration of the scope's "current.Plugin" object, passing the scope's
 * context, and gives false after logging any runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Plugin_ProjectConfiguration extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            // Java evaluates scope.getContext() before checking obj for null, so the context is
            // fetched even when obj is null.
            return obj.hasProjectConfiguration(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
