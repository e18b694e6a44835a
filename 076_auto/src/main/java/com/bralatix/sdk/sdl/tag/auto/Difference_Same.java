package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return boolean value of SDL tag Difference.same.
 *
 */

public final class Difference_Same extends com.bralatix.sdk.sdl.BooleanTag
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
            // The result of isSame is returned directly, and a missing difference throws instead.
            return ((com.bralatix.sdk.util.Difference)scope.getVariable("current.Difference", com.bralatix.sdk.util.Difference.class)).isSame();
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
        // This is reached only after a caught exception, so failure and "not same" look alike to
        // callers.
        return false;
    }

}
