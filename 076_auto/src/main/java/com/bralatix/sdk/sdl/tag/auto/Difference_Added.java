package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return boolean value of SDL tag Difference.added.
 *
 */

public final class Difference_Added extends com.bralatix.sdk.sdl.BooleanTag
{

    /* *** PUBLIC METHODS ****************************************************** */

    /**
     * Boolean check for this tag.
     *
     * @return                      The tag's value, or false if it could not be evaluated.
     */
    public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
    {
        try {
            // If "current.Difference" is unset in the scope, the dereference throws and the
            // failure is logged below.
            return ((com.bralatix.sdk.util.Difference)scope.getVariable("current.Difference", com.bralatix.sdk.util.Difference.class)).isAdded();
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
        // Any failure yields false, so callers see "not added" rather than an error.
        return false;
    }

}
