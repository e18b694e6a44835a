package com.bralatix.sdk.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.search.SearchResult;

import java.util.List;
import java.util.Objects;

import javax.servlet.Servlet;

/**
 * A base-class for file repositories. A repository provides access to attachments,
 * files and file metadata, and names the servlet class that serves its contents.
 */
public abstract class FileRepository extends ConfiguredElement 
{
    /**
     * Build the {@link FileRepository} from configuration data.
     * 
     * @param config    configuration data
     */
    public FileRepository(final Configuration config)
    {
        super(config);
    }

    /**
     * Initialize this {@link FileRepository} with any local state.
     * <p>
     * The default is to do nothing, but subclasses can override this to perform
     * specific initialization required.
     */
    public void init()
    { }
    
    /**
     * @return the servlet class associated with this repository
     */
    public abstract Class<? extends Servlet> getServlet();
   
    /**
     * Get the {@link AttachmentInfo} for the attachment specified.
     * @param context    the context
     * @param id    the id of the attachment
     * @return the attachment info
     * @throws AuthenticationException
     * @throws DocumentLoadFailedException
     */
    public abstract AttachmentInfo getAttachmentInfo(final Context context, final TractionId id) throws AuthenticationException, DocumentLoadFailedException;
    
    /**
     * Convenience overload that resolves the attachment info from the request's context and then
     * loads it with no entry, no search result and without requiring content. The request must not
     * be null; the id is passed through unchecked.
     */
    public final Attachment getAttachment(CJournalRequest jrequest, final TractionId id) throws AuthenticationException, DocumentLoadFailedException {
        
        // Fails fast with a named message, since the next line dereferences the request to get its
        // context.
        Objects.requireNonNull(jrequest, "journal request");  
        return getAttachment(jrequest, getAttachmentInfo(jrequest.getContext(), id), null, null, false);
    }
    
    /**
     * @param jrequest
     * @param attInfo
     * @param entry
     * @param sresult
     * @param needsContent
     * @return
     * @throws AuthenticationException
     * @throws DocumentLoadFailedException
     */
    public abstract Attachment getAttachment(final CJournalRequest jrequest, final AttachmentInfo attInfo, final Entry entry, final SearchResult<?> sresult, final boolean needsContent) throws AuthenticationException, DocumentLoadFailedException;
    
    /**
     * Loads a File based on its path (not its ID).
     *
     * @param jrequest
     * @param path
     * @param sresult
     * @param ensureImage
     * @return
     * @throws AuthenticationException
     * @throws DocumentLoadFailedException
     */
    public abstract File getFile(final CJournalRequest jrequest, final String path, final SearchResult<?> sresult, final boolean ensureImage) throws AuthenticationException, DocumentLoadFailedException;
    
    /**
     * Returns a reference to the file at the given path, resolved in the given context.
     */
    public abstract FileRef getFileRef(final Context context, final String path) throws AuthenticationException;
    
    /**
     * Tells callers whether file references from this repository support WebDAV operations.
     */
    public abstract boolean isWebDAV();

    /**
     * Stores the given file data against the entry and file ids.
     */
    public abstract void save(final Context context, final TractionId entryId, final TractionId fileId,
            final List<FileData> filedata);
    
    /**
     * Returns the attachment info for each file stored with the entry.
     */
    public abstract List<? extends AttachmentInfo> load(Entry entry);
    
    /**
     * Returns the file data held by a pending edit.
     */
    public abstract List<FileData> load(NewEdit newEdit);

    /**
     * Builds file info for one piece of file data in the scope of the request.
     */
    public abstract FileInfo getFileInfo(CJournalRequest jrequest, FileData fd) throws AuthenticationException,
            DocumentLoadFailedException;

}
