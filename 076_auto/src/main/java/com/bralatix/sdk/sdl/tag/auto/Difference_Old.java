package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Difference.old.
 *
 */

public final class Difference_Old extends com.bralatix.sdk.sdl.Tag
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
            // String.valueOf turns a null old side into the text "null", so that text is written
            // instead of nothing.
            write_if_not_null(output, (String.valueOf(((com.bralatix.sdk.util.Difference)scope.getVariable("current.Difference", com.bralatix.sdk.util.Difference.class)).getOld())));
        }
        catch (NullPointerException ex) {
            // Only a missing "current.Difference" reaches this handler. A null old side does not
            // throw here.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
