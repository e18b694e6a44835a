/*
 * Supplies AbstractProjectTag with the project of the latest object resolved from the current
 * attachment's entry traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Attachment_EntryTractionId_Latest_Project
    extends AbstractProjectTag
{
    public Attachment_EntryTractionId_Latest_Project(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final Project getProject(final Scope scope)
    {
        try {
            return scope.getCurrentAttachment().getEntryTractionId().getLatest(scope.getContext()).getProject();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // Null after a logged exception, so the base tag receives no project when the attachment,
        // id or latest object is missing.
        return null;
    }
}
