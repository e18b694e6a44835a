/*
 * Goes one level deeper than the tractionId tags: takes getLatest from the
 * current.PageNameOperation variable's tractionId and asks it isCurrent, passing the same scope
 * context to both calls. Failures are logged and the tag evaluates to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Latest_Current extends BooleanTag {
    public PageNameOperation_TractionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
                return scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a logged failure.
        return false;
    }
}
