/*
 * Tests isHidden on the latest object from getLatest of the current.PageNameOperation variable's
 * tractionId, giving the scope's context to each call, and treats any runtime exception as a
 * logged false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Latest_Hidden extends BooleanTag {
    public PageNameOperation_TractionId_Latest_Hidden(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
                // Example: variable present, tractionId present, getLatest returns null, so a
                // NullPointerException, a missing-object warning and a false result follow.
                return scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).isHidden(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
