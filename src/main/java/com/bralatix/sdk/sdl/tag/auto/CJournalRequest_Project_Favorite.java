/*
 * A boolean tag that reports whether the current journal request's project is a favorite. The
 * check takes the scope's context as an argument, and false is the fallback.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_Project_Favorite extends BooleanTag {

    public CJournalRequest_Project_Favorite(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final boolean isTrue(final Scope pScope) {
        return isTrueWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getProject().isFavorite(pScope.getContext()),
            false);
    }
}
