package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/***
 * Outputs the value of the shareURL attribute of the project reference of the
 * tractionId element of the entry containing the attachment at the current 
 * scope.  Returns blank on error, or if the attribute is missing.
 */
public final class Attachment_EntryTractionId_Project_ShareURL extends Tag
{
    public Attachment_EntryTractionId_Project_ShareURL(Configuration configuration) {
        super(configuration);
    }

    /**
     * IOException from the writer is not caught here; it reaches the caller.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(out, scope.getCurrentAttachment().
                getEntryTractionId().
                getProject().
                getShareURL(scope.getCurrentUrlGenerator()));
        } // try
        catch (NullPointerException ex)
        {
            // This catch must come before the RuntimeException one, which would otherwise make it
            // unreachable. Any null link in the chain lands here.
            logMissingObjectWarning(scope, ex);
        } // catch
        catch (RuntimeException ex)
        {
            logWarning(scope, ex, "Unexpected SDL tag evaluation error");
        } // catch
	} // eval
} // Attachment_EntryTractionId_Project_ShareURL
