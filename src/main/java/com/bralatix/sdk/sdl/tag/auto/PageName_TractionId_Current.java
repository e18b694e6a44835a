/*
 * Boolean SDL tag that follows "current.PageName" in the scope to its traction id and checks that
 * id against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True only if the page name's traction id is current in the scope's context.
 */
public final class PageName_TractionId_Current extends BooleanTag {
    public PageName_TractionId_Current(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class).getTractionId().isCurrent(scope.getContext());
        } catch (NullPointerException e) {
            // A null anywhere in the lookup chain lands here, ahead of the broader
            // RuntimeException catch.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so failures read as false.
        return false;
    }

}
