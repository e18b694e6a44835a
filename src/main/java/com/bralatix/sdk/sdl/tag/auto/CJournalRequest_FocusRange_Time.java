/*
 * A boolean tag that reports whether the focus range of the scope's current journal request has a
 * time part. The lookup sits in a lambda, and false is the fallback argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_FocusRange_Time extends BooleanTag {

    public CJournalRequest_FocusRange_Time(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final boolean isTrue(final Scope pScope) {
        return isTrueWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getFocusRange().hasTime(),
            false);
    }
}
