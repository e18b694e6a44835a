package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Icon.Width.
 *
 */

public final class CustomLabelAction_Icon_Width extends com.bralatix.sdk.sdl.Tag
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
            // String.valueOf always hands write_if_not_null a non-null string, so the width is
            // printed whenever the action and icon exist.
            write_if_not_null(output, (String.valueOf(((com.bralatix.sdk.CustomLabelAction)scope.getVariable("current.CustomLabelAction", com.bralatix.sdk.CustomLabelAction.class)).getIcon().getWidth())));
        }
        catch (NullPointerException ex) {
            // This catch must stay before the RuntimeException one. It is a subclass, so swapping
            // them would not compile.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
