package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag age.
 *
 */

public final class Entry_Age extends com.bralatix.sdk.sdl.Tag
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
            // The age is computed with the scope's context. A null current entry throws
            // NullPointerException before any output.
            write_if_not_null(output, (String.valueOf(scope.getCurrentEntry().getAge(scope.getContext()))));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // Other runtime failures are logged and swallowed, and IOException from the writer
            // propagates.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
