package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Family.
 *
 */

public final class DocumentType_Family extends com.bralatix.sdk.sdl.Tag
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
            // The cast expects getVariable to return a DocumentType. A mismatch throws
            // ClassCastException, which the RuntimeException handler logs.
            write_if_not_null(output, (((com.bralatix.sdk.search.DocumentType)scope.getVariable("current.DocumentType", com.bralatix.sdk.search.DocumentType.class)).getFamily()));
        }
        catch (NullPointerException ex) {
            // A missing document type is logged as a missing object, and eval returns normally.
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
