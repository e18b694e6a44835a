package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/***
 * Outputs the formatted byte size of the attachment at the current scope.
 */
public final class Attachment_FormattedByteSize extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // A null result is skipped and a missing attachment is logged. Only IOException from
            // the writer propagates to the caller.
            write_if_not_null(out,
                scope.getCurrentAttachment().getFormattedByteSize());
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
} // Attachment_FormattedByteSize
