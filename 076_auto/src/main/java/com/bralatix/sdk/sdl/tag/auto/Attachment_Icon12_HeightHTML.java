package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/*** 
 * Height property valid for use in html 'style' attribute
 * for the current context's attachment, or blank if the
 * icon does not exist.
 */
public final class Attachment_Icon12_HeightHTML extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The value is written as returned, for use inside a style attribute. A null icon
            // throws and is logged, leaving the attribute empty.
            write_if_not_null(out,
                scope.getCurrentAttachment().getIcon12().getHeightHTML());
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
} // Attachment_Icon12_HeightHTML
