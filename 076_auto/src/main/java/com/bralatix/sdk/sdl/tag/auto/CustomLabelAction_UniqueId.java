package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag UniqueId.
 *
 */

public final class CustomLabelAction_UniqueId extends com.bralatix.sdk.sdl.Tag
{

    /* *** PUBLIC METHODS ****************************************************** */

    /**
     * Master evaluate method for this tag.
     *
     * @param   scope               The current evaluation context.
     * @param   output              Target output writer.
     *
     * @exception                   IOException
     */
    public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter output) throws java.io.IOException
    {
        try {
            // If getVariable yields something that is not a CustomLabelAction, the cast throws
            // ClassCastException and the RuntimeException handler takes it.
            write_if_not_null(output, (((com.bralatix.sdk.CustomLabelAction)scope.getVariable("current.CustomLabelAction", com.bralatix.sdk.CustomLabelAction.class)).getUniqueId()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // This catches everything unchecked except the NullPointerException above. IOException
            // from the writer still propagates.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
