package com.bralatix.sdk.sdl.tag.auto;

/**
 *
 * Generated - do not modify.  Return value of SDL tag Description.
 *
 */

public final class DocumentType_Description extends com.bralatix.sdk.sdl.Tag
{
    public DocumentType_Description(com.bralatix.sdk.Configuration configuration) {
        super(configuration);
    }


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
            // A missing or null "current.DocumentType" variable throws NullPointerException here,
            // and the tag writes nothing.
            write_if_not_null(output, (scope.getVariable("current.DocumentType", com.bralatix.sdk.search.DocumentType.class).getDescription()));
        }
        catch (NullPointerException ex) {
            logMissingObjectWarning(scope, ex);
        }
        catch (RuntimeException ex) {
            // IOException from the writer is checked and still propagates. Only runtime failures
            // are swallowed.
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        }
    }

}
