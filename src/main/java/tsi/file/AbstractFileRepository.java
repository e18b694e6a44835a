package tsi.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.FileRepository;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.LocalFile;
import core.traction.sdk.PreviewTracker;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.file.FileRefImpl;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.Servlet;

import tsi.file.webdav.slide.SlideClientFile;
import tsi.file.webdav.slide.SlideContext;
import tsi.file.webdav.slide.SlideFileRef;
import tsi.sdk.Context_;

public abstract class AbstractFileRepository extends FileRepository {

    /**
     * Generic method to construct a specific {@link FileRefImpl} instance for a given
     * file URI.
     * @param fileURI the full URI of the file, e.g., "/guide/project/wiki/PageName/Attachments/thing.jpg"
     * @param ctx the context to use
     * @return FileRef a FileRef instance for the given URI
     */
    public static final FileRefImpl getFileRefImpl(String fileURI,
                                                   Context_ ctx)
    throws TractionRuntimeException {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(fileURI, "URI");
        
        // clean the string
        fileURI = UrlUtil.stripServer(fileURI);
        
        if (!fileURI.startsWith("/"))
            throw new MessageException("The requested URI (" + fileURI + ") is not valid (must start with /).");
        
        // Slide paths are served by the WebDAV-backed ref and every other path by the local file
        // ref; the URI must already be server-stripped and rooted, or the check would see a full
        // URL.
        return SlideContext.isSlideFile(fileURI)
            ? SlideFileRef.getInstance(ctx, fileURI)
            : FileRef_.getInstance(ctx, fileURI);
    }

    /**
     * Generic method to construct a specific {@link FileRefImpl} instance for a given
     * file URI with special permissions.
     * 
     * @param fileURI the full URI of the file, e.g., "/guide/project/wiki/PageName/Attachments/thing.jpg"
     * @param ctx the context to use
     * @param specialPermissions the special permissions to apply
     * @return FileRef a FileRef instance for the given URI
     */
    public static final FileRefImpl getFileRefImpl(String fileURI,
                                                   Context_ ctx,
                                                   Set<FilePermission> specialPermissions)
    throws TractionRuntimeException {
        Objects.requireNonNull(ctx, "Context");
        Objects.requireNonNull(fileURI, "URI");
        Objects.requireNonNull(specialPermissions, "special permissions");
        
        // clean the string
        fileURI = UrlUtil.stripServer(fileURI);
        
        if (!fileURI.startsWith("/"))
            throw new MessageException("The requested URI (" + fileURI + ") is not valid (must start with /).");
        
        // Same dispatch as the overload above, with the special permissions handed on to whichever
        // ref type is chosen.
        return SlideContext.isSlideFile(fileURI)
            ? SlideFileRef.getInstance(ctx, fileURI, specialPermissions)
            : FileRef_.getInstance(ctx, fileURI, specialPermissions);
    }
    
    /**
     * A simple test to determine whether or not a new file/entry should be saved.
     * True if no original ID is supplied or the IDs are the same, false if they are
     * different.
     * 
     * @param current  the current version's ID
     * @param original the original version's ID (or null)
     * @return true for save new, false for save edit
     */
    private static final boolean shouldSaveNew(TractionId current,
                                               TractionId original) {
        // A null original means the entry is brand new; an original equal to the current ID also
        // counts as new, so only a differing original ID is treated as an edit.
        return original == null || original.equals(current);
    }
    
    private static final boolean shouldAutomaticallyCreateEntryShareFolder(TractionId id) {
        try {
            // The boolean argument is passed through as given; a missing entry is logged and
            // reported as false, so a lookup failure never stops the save.
            return shouldAutomaticallyCreateEntryShareFolder(Engine.meta.getEntryInfo(id.getFqid(), true));
        } catch (EntryOutOfRangeException e) {
            Debug.logError(e, "Failed to retrieve entry info for " + id);
            return false;
        }
    }
    
    private static final boolean shouldAutomaticallyCreateEntryShareFolder(EntryInfo<?,?,?,?,?,?,?> entryInfo) {
        // Templates never get a share folder, whatever their entry class says.
        if (entryInfo.isTemplate())
            return false;
        
        if (
            entryInfo.getEntryClass().shouldAutomaticallyCreateEntryShareFolder()
        ) {
            return true;
        }
        
        return false;
    }
    
    private static final boolean createEntryShareFolder(Context_ ctx,
                                                        TractionId_ id) {
        // The ref is closed by try-with-resources once mkdirs returns; any failure, including a
        // bad share URL, is logged and reported as false rather than thrown.
        try (
            final FileRefImpl shareFolderRef = getFileRefImpl(id.getShareURL(null), ctx)
        ) {
            shareFolderRef.mkdirs();
            return true;
        } catch (Exception e) {
            Debug.logError(e, "Failed to automatically create the entry share folder for " + id);
            return false;
        }
    }
    
    public AbstractFileRepository(Configuration config) {
        super(config);
    }

    /**
     * Gets the servlet for handling file requests if this file implementation
     * should receive file requests directly. Otherwise, this method will
     * return null.
     *
     * @return the servlet (or null)
     */
    @Override
    public Class<? extends Servlet> getServlet() {
        return null;
    }
    
    @Override
    public boolean isWebDAV() {
        return false;
    }
    
    /**
     * @see com.bralatix.sdk.file.FileRepository#getAttachmentInfo(com.bralatix.sdk.Context, com.bralatix.sdk.TractionId)
     */
    @Override
    public final AttachmentInfo getAttachmentInfo(Context context, TractionId attachmentId)
    throws AuthenticationException, DocumentLoadFailedException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(attachmentId, "attachment ID");
        
        TractionId originalAttachmentId = attachmentId.getOriginal();
        // A preview ID is first resolved through the preview tracker; only when no temporary
        // version exists and the preview points at its own entry is null returned, without any
        // read check.
        if (attachmentId.isPreview()) {
            AttachmentInfo previewInfo = PreviewTracker.getAttachmentInfo(context, attachmentId);
            if (previewInfo != null)
                return previewInfo;
            
            // If the preview attachment does not have a corresponding temporary version, then this
            // is a bit odd.  The original attachment will usually, although not always exist.
            // Yet when it doesn't, then the preview attachment must not exist.
            if (originalAttachmentId.isSameEntry(attachmentId))
                return null;
        }
        
        Context_ ctx = (Context_) context;
        // The read check runs against the original attachment ID, not the preview ID, so preview
        // access follows the permissions of the persisted entry.
        ctx.security().checkReadX(
            originalAttachmentId,
            PermissionsTestModerationMode.PERMISSION
        );
        
        // type 2 identifies an attachment
        if (attachmentId.getType() == 2)
            return getAttachmentInfoImpl(ctx, (TractionId_) originalAttachmentId);
        else
            throw new IllegalArgumentException();
    }

    /**
     * @see com.bralatix.sdk.file.FileRepository#getAttachmentInfo(com.bralatix.sdk.Context, com.bralatix.sdk.TractionId)
     */
    protected abstract AttachmentInfo getAttachmentInfoImpl(Context_ ctx, TractionId_ attachmentId)
    throws DocumentLoadFailedException;

    /**
     * @see com.bralatix.sdk.file.FileRepository#load(com.bralatix.sdk.Entry)
     */
    @Override
    public final List<? extends AttachmentInfo> load(Entry entry) {
        return ((AbstractEntry) entry).getEntryInfo().getAttachmentInfos();
    }

    /**
     * @see com.bralatix.sdk.file.FileRepository#load(com.bralatix.sdk.edit.NewEdit)
     */
    @Override
    public final List<FileData> load(NewEdit edit) {
        NewEdit_ editImpl = (NewEdit_) edit;
        return editImpl.getUpdateEntryInfo().getAttachmentFileDatas(editImpl.getCtx());
    }
    
    /**
     * @see com.bralatix.sdk.file.FileRepository#save(com.bralatix.sdk.Context, com.bralatix.sdk.TractionId, com.bralatix.sdk.TractionId, java.util.List)
     */
    @Override
    public final void save(Context context,
                           TractionId current,
                           TractionId original,
                           List<FileData> attachments) {
        // Null or empty attachment lists skip saving, but the share-folder step below still runs
        // for new entries.
        if (!CollectionsUtil.isNullOrEmpty(attachments))
            saveImpl((Context_) context, (TractionId_) current, (TractionId_) original, attachments);
        
        // Only new entries get a share folder; edits keep whatever folder already exists.
        if (
            shouldSaveNew(current, original) &&
            shouldAutomaticallyCreateEntryShareFolder(current)
        ) {
            // automatically create the entry share folder for this new entry
            createEntryShareFolder((Context_) context, (TractionId_) current);
        }
    }
    
    private final void saveImpl(Context_ ctx,
                                TractionId_ current,
                                TractionId_ original,
                                List<FileData> attachments) {
        // verify people don't do crap
        for (FileData attachment : attachments)
            if (attachment == null)
                Debug.logWarning("null FileData object supplied as an attachment to be saved.");
        
        if (shouldSaveNew(current, original))
            saveForNew(ctx, current, attachments);
        else
            saveForEdit(ctx, current, original, attachments);
    }

    /**
     * Saves a related set of attachments to a newly created journal entry. Each
     * instance of {@link FileData} indicates either a new file being persisted
     * or else a pre-existing file being linked as the attachment of another
     * entry.
     *
     * @param ctx         the context to use
     * @param entryId     the entry ID of the new entry
     * @param attachments the list of attachments to save
     */
    protected final void saveForNew(Context_ ctx,
                                    TractionId_ entryId,
                                    List<FileData> attachments) {
        for (FileData file : attachments)
            saveAttachment(ctx, entryId.project(), entryId.getEntry(), file);
    }

    /**
     * Saves a related set of attachments to a journal entry in response to an
     * edit of the entry. Each instance of {@link FileData} indicates either
     * a new file being persisted or else a pre-existing file being linked as
     * the attachment of another entry.
     *
     * @param ctx         the context to use
     * @param entryId     the entry ID of the new entry version
     * @param originalId  the entry ID prior to the edit
     * @param attachments the list of attachments to save
     */
    protected final void saveForEdit(Context_ ctx,
                                     TractionId_ entryId,
                                     TractionId_ originalId,
                                     List<FileData> attachments) {
        // Attachments stay filed under the entry number from before the edit, so all versions
        // share one attachment directory.
        int originalEntryNumber = originalId.getEntry();
        for (FileData file : attachments) {
            if (file == null) continue;
            // On edit, only files not yet persisted are written, and they are stored under the
            // original entry number; every file, new or old, then gets a link from the new
            // version.
            if (!file.isReferenceToPersistedFile())
                saveAttachment(ctx, entryId.project(), originalEntryNumber, file);
            
            saveAttachmentLink(entryId, originalId, file);
        }
    }

    /**
     * Saves a single attachment. This is regardless of the type of file,
     * whether it is an attachment of a new file being persisted or else
     * a pre-existing file being linked as the attachment of another
     * entry.
     * 
     * @param ctx
     * @param project
     * @param entryNumber original for edits, new for new
     * @param attachment
     */
    protected abstract void saveAttachment(Context_ ctx,
                                           Project_ project,
                                           int entryNumber,
                                           FileData attachment);
    
    /**
     * Add an attachment link from the new entry to the original,
     * persisted entry.
     *
     * @param entryId    the id of the updated entry
     * @param originalId the id of the original entry
     * @param file       the attachment to link
     */
    protected abstract void saveAttachmentLink(TractionId_ entryId,
                                               TractionId_ originalId,
                                               FileData file);

    /**
     * @see com.bralatix.sdk.file.FileRepository#getFile(com.bralatix.sdk.CJournalRequest, java.lang.String, com.bralatix.sdk.search.SearchResult, boolean)
     */
    @Override
    public final File getFile(CJournalRequest jrequest,
                              String uri,
                              SearchResult<?> searchResult,
                              boolean searchActive)
    throws AuthenticationException, DocumentLoadFailedException {
        Objects.requireNonNull(jrequest, "journal request");
        
        Context context = jrequest.getContext();
        
        // The read check with a null file runs before the throw, so an unauthorised caller gets an
        // authentication failure rather than the missing-URI message.
        if (uri == null) {
            context.getSecurityManager().checkFileX(null, Permission.READ);
            throw new TractionRuntimeException("No file URI was specified.");
        }
        
        // clean up the URI string
        uri = UrlUtil.stripServer(uri);
        
        // See whether or not the requested file URI corresponds to an attachment
        final AttachmentInfo attachmentInfo = getAttachmentInfo(context, uri);
        // URIs that do not resolve to attachment metadata are served as plain files.
        if (attachmentInfo == null) {
            return getNonAttachmentFile(jrequest, uri, searchResult, searchActive);
        } else {
            return getAttachment(jrequest, attachmentInfo, null, searchResult, searchActive);
        }
    }

    /**
     * Return a FileRef instance that offers access to some section of
     * a file repository.
     * 
     * @param context the context to use
     * @param fileURI a URI identifying the file to load
     */
    @Override
    public final FileRef getFileRef(Context context,
                                    String fileURI)
    throws AuthenticationException, MessageException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(fileURI, "URI");
        
        final Context_ ctx = (Context_) context;
        
        // clean the string
        fileURI = UrlUtil.stripServer(fileURI);
        
        if (!fileURI.startsWith("/"))
            throw new MessageException("The requested URI (" + fileURI + ") is not valid (must start with /).");
        
        return SlideContext.isSlideFile(fileURI)
            ? SlideFileRef.getWebdavFileRef(ctx, fileURI)
            : FileRef_.getFileRef(ctx, fileURI);
    }

    /**
     * Return a FileRef instance that offers access to some section of
     * a file repository.
     * 
     * @param context the context to use
     * @param fileURI a URI identifying the file to load
     * @param specialPermissions the special permissions to apply
     */
    public final FileRef getFileRefWithSpecialPermissions(Context context,
                                                          String fileURI,
                                                          Set<FilePermission> specialPermissions)
    throws AuthenticationException, MessageException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(fileURI, "URI");
        
        final Context_ ctx = (Context_) context;
        
        // clean the string
        fileURI = UrlUtil.stripServer(fileURI);
        
        if (!fileURI.startsWith("/"))
            throw new MessageException("The requested URI (" + fileURI + ") is not valid (must start with /).");
        
        return SlideContext.isSlideFile(fileURI)
            ? SlideFileRef.getWebdavFileRef(ctx, fileURI, specialPermissions)
            : FileRef_.getFileRef(ctx, fileURI, specialPermissions);
    }

    /**
     * Get attachments by URI (non-null). Null is returned if the URI does not reference
     * attachment metadata. A security check is done here to be sure that the user
     * has visibility of the discussion/entry.
     *
     * @param context the context to use
     * @param uri     the URI of the attachment to load
     *
     * @return an {@link AttachmentInfo} instance or null if the URI doesn't appear to be for an attachment
     */
    private final AttachmentInfo getAttachmentInfo(Context context, String uri)
    throws DocumentLoadFailedException, AuthenticationException {
        StringBuilder remainder = new StringBuilder();
        TractionId id = AbstractFileInternal.getTractionIdFromFilePath(uri, remainder);
        // Only type 2 IDs are attachments; a path ending in "/" with nothing left after the ID
        // names the attachment directory, not a file, and so yields null.
        return (
            id != null &&
            id.getType() == 2 &&
            (!remainder.isEmpty() ||
            !uri.endsWith("/"))
        )
            ? getAttachmentInfo(context, id)
            : null;
    }
    
    protected File getNonAttachmentFile(CJournalRequest jrequest,
                                        String filePath,
                                        SearchResult<?> searchResult,
                                        boolean searchActive)
    throws AuthenticationException {
        final Context_ ctx = (Context_) jrequest.getContext();
        // Slide files need the project and entry from the path to decide draft-preview mode; local
        // files take it from the request.
        if (SlideContext.isSlideFile(filePath)) {
            Project project = AbstractFileInternal.getProjectFromFilePath(filePath, null);
            TractionId tractionId = AbstractFileInternal.getEntryIdFromFilePath(filePath);
            return SlideClientFile.createInstance(
                ctx, filePath, jrequest.isDraftPreviewMode(project, tractionId), searchResult, searchActive
            );
        } else {
            return LocalFile.createInstance(jrequest, filePath, searchResult, searchActive);
        }
    }
    
}
