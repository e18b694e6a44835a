package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Outputs the formatted size of the attachment at the current scope.
 */
public final class Attachment_FormattedSize extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // Only the writer's IOException leaves this method; every runtime failure from the
            // attachment is logged and produces empty output.
            write_if_not_null(out,
                scope.getCurrentAttachment().getFormattedSize());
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
} // Attachment_FormattedSize
