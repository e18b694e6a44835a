/*
 * A boolean tag that reports whether the current journal request's list is ordered. The context is
 * passed to the check, and false is the fallback argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_List_Ordered extends BooleanTag {

    public CJournalRequest_List_Ordered(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final boolean isTrue(final Scope pScope) {
        return isTrueWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getList().isOrdered(pScope.getContext()),
            false);
    }
}
