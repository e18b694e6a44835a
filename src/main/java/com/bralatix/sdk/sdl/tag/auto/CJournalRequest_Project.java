/*
 * Supplies the project of the scope's current journal request to the inherited project-tag
 * machinery.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class CJournalRequest_Project extends AbstractProjectTag {

    public CJournalRequest_Project(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    protected final Project getProject(final Scope pScope) {
        // Null is the fallback object, so a failed lookup yields null to the base class.
        return getObjectWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getProject(),
            null);
    }
}
