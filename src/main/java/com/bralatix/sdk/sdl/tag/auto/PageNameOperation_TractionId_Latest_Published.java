/*
 * Asks isPublished of the latest object from getLatest on the current.PageNameOperation variable's
 * tractionId, with the scope's context at each step, and answers false after logging whenever that
 * chain throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Latest_Published extends BooleanTag {
    public PageNameOperation_TractionId_Latest_Published(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
                return scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).isPublished(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Default answer for a failed lookup, so to the caller missing data looks the same as a
        // latest object that is not published.
        return false;
    }
}
