package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      FormattedFileCount (
 *          This (String) value provides the total number of files in this directory tree
 *          formatted as a string value.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_FormattedFileCount extends Tag
{
    public Attachment_DirectorySize_FormattedFileCount(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the file count as formatted by DirectorySize. It is passed through unchanged, so a
     * null result is possible.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            write_if_not_null(writer, context.getCurrentAttachment().getDirectorySize().getFormattedFileCount());
        }
        catch (NullPointerException ex)
        {
            // A missing attachment or DirectorySize lands here. The order ahead of the
            // RuntimeException catch is required.
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
