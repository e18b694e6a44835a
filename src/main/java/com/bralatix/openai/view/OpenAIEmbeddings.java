/*
 * Serves the OpenAI embeddings responses for a blog entry or text file to server administrators as
 * JSON. generate checks admin rights, then looks for a main entry and, failing that, a main file,
 * and passes it to the matching dumpEmbeddings overload. Both overloads build a lazy text supplier
 * and end up in the context-based one, which fetches the responses through OpenAIUtil and prints
 * each on its own line. A non-text file, or a request with neither an entry nor a file, ends in a
 * MessageException.
 */
package com.bralatix.openai.view;

import com.google.common.net.MediaType;
import com.bralatix.openai.OpenAIUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.io.function.IOSupplier;

/**
 * Views a blog entry or text file's OpenAI embeddings response.
 * 
 */
public final class OpenAIEmbeddings extends TractionView
{
    /**
     * Dumps the embeddings to context's writer for the entry.
     * 
     * @param entry Entry
     */
    public static final void dumpEmbeddings(final Entry entry)
    {
        dumpEmbeddings(
                entry.getContext(),
                OpenAIUtil.getParagraphsForEmbeddings(entry));
    }
    
    public static final void dumpEmbeddings(final File file)
    {
        // Only text files have a line iterator to read, so other files are rejected before any
        // request is made.
        if ( file.isText() )
        {
            dumpEmbeddings(
                    file.getContext(),
                    ((FileInfo) file)::getLineIterator);
        }
        else
        {
            throw new MessageException(file + " is not a text document.");
        }
    }
    
    /**
     * Dumps the embeddings response to the context writer.
     * 
     * @param context Context
     * @param text Input
     */
    public static final void dumpEmbeddings(
            final Context context,
            final IOSupplier<? extends Iterator<String>> text)
    {
        // Set before anything is written so it can still take effect.
        context.getResponse().setContentType(MediaType.JSON_UTF_8.toString());
        final PrintWriter out = context.getWriter();
        
        try
        {
            // All chunk responses are fetched before the first is printed, so a failure partway
            // through leaves nothing written by this loop.
            for ( final Object res : OpenAIUtil.getEmbeddings(context, text) )
            {
                out.println(res);
            }
        }
        catch ( final IOException | RuntimeException e )
        {
            // Read failures and runtime failures from the requests are logged and then wrapped
            // unchecked, because this method declares no exceptions.
            Debug.logError(e, "Embeddings retrieval failed");
            throw new TractionRuntimeException(e);
        }
        
        out.flush();
    }
    
    /**
     * Constructor.
     * 
     * @param assembly Assembly
     */
    public OpenAIEmbeddings(final ViewAssembly assembly)
    {
        super(assembly);
    }

    @Override public final void generate() throws IOException
    {
        try
        {
            context.getSecurityManager().checkServerAdminX();
        }
        catch ( final AuthenticationException e )
        {
            // Non-admins get the failure response from bail, and ViewCompleteException ends the
            // view before any embeddings are fetched.
            e.bail(context);
            throw new ViewCompleteException();
        }
        
        // An entry takes precedence, and a main file is looked up only when no main entry is
        // loaded.
        final Entry entry = loadExpectedMainEntry();
        if ( entry != null )
        {
            dumpEmbeddings(entry);
        }
        else
        {
            final File file = loadExpectedMainFile();
            if ( file != null )
            {
                dumpEmbeddings(file);
            }
            else
            {
                throw new MessageException("No target?");
            }
        }
    }

    @Override public final int getVolumeIndex()
    {
        return 0;
    }
}
