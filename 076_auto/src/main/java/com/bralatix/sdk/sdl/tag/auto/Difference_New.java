package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Difference.new.
 *
 */

public final class Difference_New extends com.bralatix.sdk.sdl.Tag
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
            // getNew returns an object here, and String.valueOf turns a null one into the text
            // "null". That text is written rather than skipped.
            write_if_not_null(output, (String.valueOf(((com.bralatix.sdk.util.Difference)scope.getVariable("current.Difference", com.bralatix.sdk.util.Difference.class)).getNew())));
        }
        catch (NullPointerException ex) {
            // Only a missing difference reaches this handler, because a null new side does not
            // throw.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
