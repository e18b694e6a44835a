/*
 * Makes isChecked of the scope's "current.Plugin" object available as a boolean tag, with false as
 * the result of any caught failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Plugin_Checked extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            return obj.isChecked();
        } catch (NullPointerException e) {
            // A null obj ends up here, through the call to isChecked on it.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
