/*
 * Boolean SDL tag that fetches "current.PageName" from the scope as a PageName and asks its
 * traction id whether it is hidden in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True only if the traction id is hidden in the scope's context.
 */
public final class PageName_TractionId_Hidden extends BooleanTag {
    public PageName_TractionId_Hidden(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class).getTractionId().isHidden(scope.getContext());
        } catch (NullPointerException e) {
            // Null links in the chain are logged, not thrown.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Errors therefore read as false.
        return false;
    }

}
