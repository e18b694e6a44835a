package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      DirectoryCount (
 *          This value provides the total number of directories in this directory
 *          tree.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_DirectoryCount extends Tag
{
    public Attachment_DirectorySize_DirectoryCount(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the number of directories in the tree as text.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // The value passes through String.valueOf, which never gives null, so zero prints as
            // "0". A missing attachment or DirectorySize is caught as a null dereference.
            write_if_not_null(writer, String.valueOf(context.getCurrentAttachment().getDirectorySize().getDirectoryCount()));
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            // Other runtime errors are logged and nothing is written.
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
