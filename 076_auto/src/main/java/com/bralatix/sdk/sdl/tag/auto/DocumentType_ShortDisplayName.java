package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag ShortDisplayName.
 *
 */

public final class DocumentType_ShortDisplayName extends com.bralatix.sdk.sdl.Tag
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
            // Only the document type is dereferenced, so a NullPointerException means it is absent
            // or getShortDisplayName threw one.
            write_if_not_null(output, (((com.bralatix.sdk.search.DocumentType)scope.getVariable("current.DocumentType", com.bralatix.sdk.search.DocumentType.class)).getShortDisplayName()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // Evaluation continues past this tag after the warning. IOException is not caught.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
