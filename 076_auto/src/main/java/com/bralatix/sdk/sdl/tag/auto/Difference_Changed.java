package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return boolean value of SDL tag Difference.changed.
 *
 */

public final class Difference_Changed extends com.bralatix.sdk.sdl.BooleanTag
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
            // This reads the same "current.Difference" variable as the other Difference tags. A
            // missing one ends in the catch below.
            return ((com.bralatix.sdk.util.Difference)scope.getVariable("current.Difference", com.bralatix.sdk.util.Difference.class)).isChanged();
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
        // This is reached only after a logged exception, and callers cannot tell it from a false
        // returned by isChanged.
        return false;
    }

}
