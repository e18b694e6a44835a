package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/***
 * Outputs the value of the status attribute of the tractionId element of the
 * entry containing the attachment at the current scope.  Returns blank on
 * error, or if the element is missing.
 */
public final class Attachment_EntryTractionId_Status extends Tag
{
    public Attachment_EntryTractionId_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf runs only after the chain resolves, so a missing attachment or
            // element still throws and writes nothing. The status is read against the scope's
            // context.
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().
                getEntryTractionId().
                getStatus(scope.getContext())));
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
} // Attachment_EntryTractionId_Status
