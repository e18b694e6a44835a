/*
 * Supplies the members of the current journal request's project to the inherited user-set tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

public final class CJournalRequest_Project_Members extends AbstractUserSetTag {

    public CJournalRequest_Project_Members(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    protected final UserSet getUserSet(final Scope pScope) {
        // The members are fetched with the scope's context, and null is returned as the fallback
        // when the lookup fails.
        return getObjectWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getProject().getMembers(pScope.getContext()),
            null);
    }
}
