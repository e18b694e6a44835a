package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getLatestComment(CJournalRequest)}.
 */
public final class Entry_LatestComment extends AbstractNormalEntryTag {
    
    public Entry_LatestComment(Configuration config) {
        super(config);
    }

    @Override
	protected final Entry getSingleEntry(Scope scope, CJournalRequest entryRequest, final CJournalRequest commentRequest) {
        // Only commentRequest is passed on to getLatestComment; it is final so the lambda can
        // capture it. null is the fallback argument.
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLatestComment(commentRequest), null);
    }

}
