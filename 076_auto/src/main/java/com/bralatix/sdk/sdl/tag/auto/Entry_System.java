package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {@literal
 * true if the workflow.system bit is set.
 *         }
 * <br><i>Value Type:</i> BooleanTag
 * <br><i>Weakpoint:</i> Task
 */
public final class Entry_System extends BooleanTag {

    /**
     * Check whether the workflow.system bit is set.
     *
     * @param scope The current scope
     * @return <code>true</code> if the workflow.system bit is set,
     * <code>false</code> otherwise, or if there is missing data or an error.
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            // A null entry throws here and is caught below.
            return scope.getCurrentEntry().isSystem();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a caught exception; missing data reads as false.
        return false;
    }

}
