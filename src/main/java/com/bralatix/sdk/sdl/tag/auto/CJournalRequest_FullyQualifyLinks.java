/*
 * A boolean tag that reports the fully-qualify-links flag of the scope's current journal request.
 * The lookup runs inside the inherited helper, with false passed as the fallback.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class CJournalRequest_FullyQualifyLinks extends BooleanTag {

    public CJournalRequest_FullyQualifyLinks(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final boolean isTrue(final Scope pScope) {
        return isTrueWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getFullyQualifyLinks(),
            false);
    }
}
