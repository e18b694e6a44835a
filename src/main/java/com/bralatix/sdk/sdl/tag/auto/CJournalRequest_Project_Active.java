/*
 * A boolean tag that reports whether the project of the scope's current journal request is active.
 * The check is deferred in a lambda, and false is the fallback argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_Project_Active extends BooleanTag {

    public CJournalRequest_Project_Active(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final boolean isTrue(final Scope pScope) {
        return isTrueWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getProject().isActive(),
            false);
    }
}
