/*
 * Answers a boolean tag by taking the scope's current entry, reading its previous version id and
 * calling isCurrent with the scope's context. Any runtime failure along that chain is logged, and
 * the tag then answers false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_Current extends BooleanTag {
    public Entry_PreviousVersionId_Current(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().isCurrent(scope.getContext());
        } catch (NullPointerException npe) {
            // A null anywhere in the chain ends up here, such as no current entry or no previous
            // version id, and is logged as a missing object.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
