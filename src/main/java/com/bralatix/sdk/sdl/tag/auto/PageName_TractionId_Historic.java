/*
 * Boolean SDL tag: reads the scope's "current.PageName" variable, gets its traction id and returns
 * that id's historic check for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True only if the traction id is historic in the scope's context.
 */
public final class PageName_TractionId_Historic extends BooleanTag {
    public PageName_TractionId_Historic(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class).getTractionId().isHistoric(scope.getContext());
        } catch (NullPointerException e) {
            // Caught before RuntimeException, its superclass, so nulls get the missing-object
            // warning.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a caught exception.
        return false;
    }

}
