package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {@literal
 * true when the document has exactly one classification.
 *         }
 * <br><i>Value Type:</i> BooleanTag
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_SingleReclassification extends BooleanTag {

    /**
     * Check whether the document has exactly one classification.
     *
     * @param scope The current scope
     * @return <code>true</code> if the document has exactly one classification,
     *         <code>false</code> otherwise, or if there is missing data or an
     *         error.
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            // A null entry throws here and is caught below.
            return scope.getCurrentEntry().isSingleReclassification();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a caught exception; missing data reads as false.
        return false;
    }

}
