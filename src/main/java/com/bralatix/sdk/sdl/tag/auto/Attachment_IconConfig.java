/*
 * Writes the current attachment's IconConfig, converted to text, to the output. If the attachment
 * is missing or another runtime failure occurs, a warning is logged and the exception does not
 * propagate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the string form of the IconConfig for the current context's
 * attachment.
 */
public final class Attachment_IconConfig extends Tag
{
    public Attachment_IconConfig(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf turns a null IconConfig into the text "null", so only a missing
            // attachment raises NullPointerException here.
            write_if_not_null(out,
                String.valueOf(scope.getCurrentAttachment().
                    getIconConfig()));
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
} // Attachment_IconConfig
