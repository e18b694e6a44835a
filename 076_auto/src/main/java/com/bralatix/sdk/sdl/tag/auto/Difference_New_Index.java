package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Difference.new.Index.
 *
 */

public final class Difference_New_Index extends com.bralatix.sdk.sdl.Tag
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
            // Both the difference and its new side are dereferenced, so a missing variable or a
            // null new side lands in the NullPointerException handler.
            write_if_not_null(output, (String.valueOf(((com.bralatix.sdk.util.Difference)scope.getVariable("current.Difference", com.bralatix.sdk.util.Difference.class)).getNew().getIndex())));
        }
        catch (NullPointerException ex) {
            // Nothing is written in that case. The warning is logged and eval returns normally.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
