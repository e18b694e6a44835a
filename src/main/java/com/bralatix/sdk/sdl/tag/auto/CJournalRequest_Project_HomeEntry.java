/*
 * Supplies the home entry of the current journal request's project as the single entry for the
 * inherited entry-tag logic.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_Project_HomeEntry extends AbstractNormalEntryTag {

    public CJournalRequest_Project_HomeEntry(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    protected final Entry getSingleEntry(
        final Scope pScope,
        final CJournalRequest pBaseJournalRequest,
        final CJournalRequest pJournalRequest) throws AuthenticationException, JournalException {
        // The project comes from the scope's current journal request, while pJournalRequest is
        // handed to getHomeEntry, so the two requests play different roles. The checked exceptions
        // in the signature can leave the method, and other failures are routed through the loader
        // helper.
        return applyLoaderWithDefaultUnexpectedErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getProject().getHomeEntry(pJournalRequest));
    }
}
