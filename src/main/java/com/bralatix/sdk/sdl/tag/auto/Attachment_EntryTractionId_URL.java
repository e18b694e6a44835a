package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/***
 * Outputs the URL of the entry containing the attachment at the current
 * scope.  Returns blank on error.
 */
public final class Attachment_EntryTractionId_URL extends Tag
{
    public Attachment_EntryTractionId_URL(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // The entry URL is built with the scope's current URL generator. A missing attachment
            // or tractionId element throws and is logged below.
            write_if_not_null(out, scope.getCurrentAttachment().
                getEntryTractionId().
                getURL(scope.getCurrentUrlGenerator()));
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
} // Attachment_EntryTractionId_URL
