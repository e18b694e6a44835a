/*
 * Follows the scope's current attachment to its IconConfig and writes that config's description. A
 * null link anywhere in the chain ends evaluation with a missing-object warning and no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the IconConfig description for the current context's
 * attachment 
 */
public final class Attachment_IconConfig_Description extends Tag
{
    public Attachment_IconConfig_Description(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out,
                scope.getCurrentAttachment().
                    getIconConfig().
                    getDescription());
        } // try
        catch (NullPointerException ex)
        {
            // This handler must come before the RuntimeException handler because
            // NullPointerException is its subclass; reversing the order would not compile.
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
	} // eval
} // Attachment_IconConfig_Description
