/*
 * Boolean tag that is true when the project of the scope's "current.PageName" is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_Project_Active extends BooleanTag {

    public final boolean isTrue(Scope scope) {
        try {
            return ((com.bralatix.sdk.PageName)scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class)).getProject().isActive();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Any caught exception, such as a missing page name or project, makes the condition read
        // as false.
        return false;
    }

}
