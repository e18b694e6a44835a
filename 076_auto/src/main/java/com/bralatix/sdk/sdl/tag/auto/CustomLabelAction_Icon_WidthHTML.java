package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Icon.WidthHTML.
 *
 */

public final class CustomLabelAction_Icon_WidthHTML extends com.bralatix.sdk.sdl.Tag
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
            // A null action or icon throws below. The result itself goes to write_if_not_null
            // unconverted, without String.valueOf.
            write_if_not_null(output, (((com.bralatix.sdk.CustomLabelAction)scope.getVariable("current.CustomLabelAction", com.bralatix.sdk.CustomLabelAction.class)).getIcon().getWidthHTML()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // Any other runtime failure is logged and swallowed, and eval returns normally so
            // evaluation continues past this tag.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
