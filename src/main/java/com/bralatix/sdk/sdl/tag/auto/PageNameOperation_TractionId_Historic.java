/*
 * Reports isHistoric for the tractionId of the current.PageNameOperation variable, evaluated
 * against the scope context; errors are logged rather than propagated and give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Historic extends BooleanTag {
    public PageNameOperation_TractionId_Historic(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
                // Each step dereferences the previous result, so a null variable or null
                // tractionId raises NullPointerException before isHistoric runs.
                return scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().isHistoric(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
