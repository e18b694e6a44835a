package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return boolean value of SDL tag requiresConfirmation.
 *
 */

public final class CustomLabelAction_requiresConfirmation extends com.bralatix.sdk.sdl.BooleanTag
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
            // A missing action throws NullPointerException here instead of returning.
            return ((com.bralatix.sdk.CustomLabelAction)scope.getVariable("current.CustomLabelAction", com.bralatix.sdk.CustomLabelAction.class)).requiresConfirmation();
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
        // This is reached only after a caught exception, so callers cannot tell a failed
        // evaluation from a genuine false.
        return false;
    }

}
