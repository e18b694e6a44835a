package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 *  Auto generated class from SDL definition
 *      FileCount (
 *          This value provides the total number of files in this directory tree.
 *          Property of Attachment.DirectorySize )
 *
 */
public final class Attachment_DirectorySize_FileCount extends Tag
{
    public Attachment_DirectorySize_FileCount(Configuration configuration) {
        super(configuration);
    }

    /**
     * Writes the number of files in the tree as text.
     */
    public final void eval(Scope context, PrintWriter writer) throws IOException
    {
        try
        {
            // String.valueOf never returns null here, so the written value is always present when
            // the chain succeeds, zero included.
            write_if_not_null(writer, String.valueOf(context.getCurrentAttachment().getDirectorySize().getFileCount()));
        }
        catch (NullPointerException ex)
        {
            logMissingObjectWarning(context, ex);
        }
        catch (RuntimeException ex)
        {
            // Runtime errors other than a null dereference are logged and nothing is written.
            logWarning(context, ex, "Unexpected SDL tag evaluation error");
        }

    }
}
