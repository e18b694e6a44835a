/*
 * Answers whether draft publishing is enabled on the current journal request's project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** {@code [?current-journal-request/project/<b>draft-publish-enabled</b>]} */
public final class CJournalRequest_Project_DraftPublishEnabled extends BooleanTag
{
    @Override
    public final boolean isTrue (Scope scope)
    {
        try {
            return scope.getCurrentJournalRequest().getProject().isDraftPublishEnabled();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a logged failure, so a missing request or project reads the same as a
        // disabled flag.
        return false;
    }
}
