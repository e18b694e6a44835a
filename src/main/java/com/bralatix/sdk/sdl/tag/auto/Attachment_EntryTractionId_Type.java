package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/***
 * Outputs the value of the type attribute of the tractionId element of the
 * entry containing the attachment at the current scope.  Returns blank on
 * error, or if the element is missing.
 */
public final class Attachment_EntryTractionId_Type extends Tag
{
    public Attachment_EntryTractionId_Type(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // If getType returns a null object reference, String.valueOf gives the text "null",
            // which is then written. A missing attachment or element still throws first.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().
                getEntryTractionId().
                getType()));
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
} // Attachment_EntryTractionId_Type
