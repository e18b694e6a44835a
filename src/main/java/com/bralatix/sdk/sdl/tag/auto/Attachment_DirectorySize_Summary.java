package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      Summary (
 *          This (String) value provides a summary of the size of this directory
 *          or directory tree.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_Summary extends Tag
{
    public Attachment_DirectorySize_Summary(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the size summary of the directory tree. Failures are logged and the output stays
     * empty.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDirectorySize().getSummary());
        }
        catch (NullPointerException ex)
        {
            // Catches a missing attachment or DirectorySize. It must be ordered before the
            // RuntimeException catch.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
