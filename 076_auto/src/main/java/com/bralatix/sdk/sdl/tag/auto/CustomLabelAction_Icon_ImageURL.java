package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Icon.ImageURL.
 *
 */

public final class CustomLabelAction_Icon_ImageURL extends com.bralatix.sdk.sdl.Tag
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
            // A missing "current.CustomLabelAction" variable or a null icon throws
            // NullPointerException before anything is written, so the tag outputs nothing.
            write_if_not_null(output, (((com.bralatix.sdk.CustomLabelAction)scope.getVariable("current.CustomLabelAction", com.bralatix.sdk.CustomLabelAction.class)).getIcon().getImageURL(scope.getCurrentUrlGenerator())));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // IOException from the writer is checked, not a RuntimeException, so it still reaches
            // the caller.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
