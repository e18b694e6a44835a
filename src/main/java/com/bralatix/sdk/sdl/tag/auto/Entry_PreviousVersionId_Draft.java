/*
 * Answers a boolean tag by asking the current entry's previous version id whether it is a draft in
 * the scope's context. Null or other runtime failures are logged and give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_Draft extends BooleanTag {
    public Entry_PreviousVersionId_Draft(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().isDraft(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // This default is reached only after one of the two catches has run.
        return false;
    }

}
