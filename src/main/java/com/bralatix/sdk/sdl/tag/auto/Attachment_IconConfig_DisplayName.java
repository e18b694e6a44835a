/*
 * Writes the display name from the IconConfig of the scope's current attachment. A missing
 * attachment or config is logged as a missing-object warning, and other runtime failures as an
 * unexpected evaluation error, without rethrowing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the IconConfig display name for the current context's
 * attachment.
 */
public final class Attachment_IconConfig_DisplayName extends Tag
{
    public Attachment_IconConfig_DisplayName(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The attachment is read from the scope on every call, so the output follows whichever
            // attachment the scope holds at evaluation time.
            write_if_not_null(out,
                scope.getCurrentAttachment().
                    getIconConfig().
                    getDisplayName());
        } // try
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
	} // eval
} // Attachment_IconConfig_DisplayName
