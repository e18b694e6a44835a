/*
 * Supplies the last modification date of the current journal request's project to the inherited
 * date tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class CJournalRequest_Project_LastModificationDate extends DateTag {

    public CJournalRequest_Project_LastModificationDate(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    protected final Date getDate(final Scope pScope) {
        // The date is looked up with the scope's context, and null is the fallback value.
        return getObjectWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getProject().getLastModificationDate(pScope.getContext()),
            null);
    }
}
