package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Width property valid for use in html 'style' attribute
 * for the current context's attachment, or blank if the
 * icon does not exist.
 */
public final class Attachment_Icon12_WidthHTML extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // Written unchanged for use in a style attribute. A null icon throws, is logged below,
            // and leaves the output blank.
            write_if_not_null(out,
                scope.getCurrentAttachment().getIcon12().getWidthHTML());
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
} // Attachment_Icon12_WidthHTML
