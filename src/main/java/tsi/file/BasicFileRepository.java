package tsi.file;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.PreviewTracker;
import core.traction.sdk.file.SimpleAttachmentInfo;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.Objects;

import tsi.sdk.Context_;

public class BasicFileRepository extends AbstractFileRepository {
	
	public static final String FILE_DATA_FILE_NAME = "filedata.txt";
	
	public BasicFileRepository(Configuration config) {
		super(config);
	}
	
	/**
	 * Looks up the attachment metadata from its {@link #FILE_DATA_FILE_NAME filedata.txt}
	 * file, falling back to the attachment infos of the entry if that lookup fails.
	 */
	@Override
    protected AttachmentInfo getAttachmentInfoImpl(Context_ context,
                                                   TractionId_ attachmentId)
    throws DocumentLoadFailedException {
        // The filedata.txt metadata is tried first; the entry's attachment list is only a fallback
        // when that file is absent.
        FileDataDotText fd = FileRepositoryUtil.findAttachmentMetadata(attachmentId);
        if (fd != null) {
            return new SimpleAttachmentInfo(
                attachmentId,
                fd.getFilename()
            );
        } else {
            try {
                // The boolean argument is passed through as given; an entry that loads but lists
                // no matching attachment is reported as not found, while an entry that cannot load
                // at all is a load failure.
                for (AttachmentInfo info : Engine.meta.getEntryInfo(attachmentId.getFqid(), true).getAttachmentInfos()) {
                    if (info.getTractionId().equals(attachmentId)) {
                        Debug.file.println(
                            "Found AttachmentInfo for ", attachmentId,
                            " in EntryInfo instead since ", FILE_DATA_FILE_NAME,
                            " lookup failed"
                        );
                        
                        return info;
                    }
                }
                
                // no such attachment
                throw new FileNotFoundException("Attachment " + attachmentId + " not found.");
            } catch (EntryOutOfRangeException e) {
                Debug.logWarning(Debug.file,
                    e, "Failed to load EntryInfo for " + attachmentId +
                    " to retrieve attachment info"
                );
                throw new FileLoadFailedException("The attachment " + attachmentId + " could not be located (no metadata could be loaded).");
            }
        }
    }
	
	/**
	 * @see com.bralatix.sdk.file.FileRepository#getAttachment(com.bralatix.sdk.CJournalRequest, com.bralatix.sdk.file.AttachmentInfo, com.bralatix.sdk.Entry, com.bralatix.sdk.search.SearchResult, boolean)
	 */
	@Override
    public final Attachment getAttachment(CJournalRequest jrequest,
                                          AttachmentInfo attachmentInfo,
                                          Entry entry,
                                          SearchResult<?> searchResult,
                                          boolean searchActive)
    throws AuthenticationException, DocumentLoadFailedException {
        Objects.requireNonNull(jrequest, "journal request");
        Objects.requireNonNull(attachmentInfo, "attachment info");
        
        // Handle a couple pre-checks that are common to all attachment lookups before forwarding to the implementation.
        final Context_ ctx = (Context_) jrequest.getContext();
        final TractionId attachmentTractionId = attachmentInfo.getTractionId();
        
        // Preview attachments are resolved through the preview tracker; a preview whose original
        // is itself and which has no temporary copy yields null.
        if (attachmentTractionId.isPreview()) {
            Attachment previewAttachment = PreviewTracker.getAttachment(ctx, attachmentTractionId);
            if (previewAttachment != null) {
                return previewAttachment;
            } else if (attachmentTractionId.getOriginal().equals(attachmentTractionId)) {
                return null;
            }
        }
        
        Attachment unwrappedAttachment = getUnwrappedAttachment(jrequest, attachmentInfo, entry, searchResult, searchActive);
        // Subclasses that turn off wrapping get the bare attachment and lose any relinking the
        // wrapper would trigger.
        if (requiresWrappedAttachment())
            return wrapAttachment(jrequest, unwrappedAttachment, searchResult, searchActive);
        else
            return unwrappedAttachment;
    }
    
    /**
     * The implementation version.
     *
     * @see com.bralatix.sdk.file.FileRepository#save(com.bralatix.sdk.Context, com.bralatix.sdk.TractionId, com.bralatix.sdk.TractionId, java.util.List)
     *
     * @param ctx         the context to use
     * @param project     the project of the entry
     * @param entryNumber the entry number the attachment is stored under
     * @param file        the attachment to save
     */
    @Override
    protected void saveAttachment(Context_ ctx,
                                  Project_ project,
                                  int entryNumber,
                                  FileData file) {
        // The timer resource is closed when the save ends, so the metered time covers only the
        // metadata write and file move.
        try (Resource runningTimer = Meter.sdkAttachmentSave.getTimer().start()) {
            BasicFileRepositoryUtil.saveAttachment(project, entryNumber, FileDataDotText.createInstance(file));
        }
    }
    
    /**
     * Add an attachment link from the new entry to the original,
     * persisted entry.
     *
     * @param entryId    the id of the updated entry
     * @param originalId the id of the original entry
     * @param file       the attachment to link
     */
    @Override
    protected void saveAttachmentLink(TractionId_ entryId,
                                      TractionId_ originalId,
                                      FileData file) {
        // The link joins the new entry and file number to the original entry number, where
        // saveForEdit stored the file.
        FileRepositoryUtil.saveAttachmentLink(
            entryId.project(), entryId.getEntry(),
            file.getNumber(),
            originalId.getEntry(), file.getFilename()
        );
    }
    
    /**
     * Returns the file info built from the metadata of the supplied file data.
     */
    @Override
    public FileInfo getFileInfo(CJournalRequest context,
                                FileData filedata)
    throws AuthenticationException, DocumentLoadFailedException {
        return FileDataDotText.createInstance(filedata).asFileInfo();
    }
    
    /**
     * Get the attachment provided an attachment info instance. This call performs a security
     * check to the entry checking read permissions. The entry context is for prefetched
     * contexts, which is rarely useful.
     *
     * @param jrequest the journal request
     * @param info the metadata about the attachment
     * @param entry the entry (can be null)
     * @param searchResult the search result to use
     * @param searchActive true if the search is active
     *
     * @return the Attachment instance
     * @throws AuthenticationException if the entry or discussion is not viewable by the user
     * @throws DocumentLoadFailedException if the supplied attachment info cannot be located (or loaded)
     */
    public final Attachment getUnwrappedAttachment(CJournalRequest jrequest,
                                                   AttachmentInfo info,
                                                   Entry entry,
                                                   SearchResult<?> searchResult,
                                                   boolean searchActive)
    throws AuthenticationException, DocumentLoadFailedException {
        // If the attachment info is null, then just return it as null.  Otherwise, we operate on it.
        if (info == null)
            return null;
        
        // Check read permissions on the entry the attachment belongs to before creating it.
        final Context_ ctx = (Context_) jrequest.getContext();
        // removeItem strips the attachment part, so the read check is made on the owning entry
        // rather than the attachment itself.
        final TractionId entryTractionId = info.getTractionId().removeItem();
        ctx.security().checkReadX(
            entryTractionId,
            PermissionsTestModerationMode.PERMISSION
        );
        
        // Draft-preview mode is looked up with no project, only the entry ID.
        return createAttachment(ctx, info, entry, jrequest.isDraftPreviewMode(null, entryTractionId), searchResult, searchActive);
    }

    /**
     * Wraps an attachment with an object which can trigger relinking as required.
     * Those implementations which override {@link #requiresWrappedAttachment()} so
     * as to return false must not rely on any side-effects of calling this method.
     *
     * @param jrequest the journal request
     * @param internalAttachment the core attachment
     * @return a wrapped version of that attachment
     */
    protected Attachment wrapAttachment(CJournalRequest jrequest,
                                        Attachment internalAttachment,
                                        SearchResult<?> searchResult,
                                        boolean searchActive) {
        return new JournalOrFileDataAttachment(jrequest, internalAttachment, searchResult, searchActive);
    }

    /**
     * Indicates whether or not wrapping of attachments is required or not. The default
     * implementation is to return true indicating that attachments will be wrapped.
     *
     * @return true (the default)
     */
    protected boolean requiresWrappedAttachment() {
        return true;
    }

    /**
     * Constructs a concrete instance of a file attachment that directly references
     * the attachment files persisted on a hard disk. The supplied {@link AttachmentInfo}
     * parameter instance is directly contained within the created attachment.
     * @param ctx the attachment's context
     * @param info the corresponding attachment info instance
     * @param entry the corresponding entry to which this attachment is attached
     * @return the constructed attachment
     * @throws DocumentLoadFailedException if the file cannot be found or loaded
     */
    protected Attachment createAttachment(Context_ ctx,
                                          AttachmentInfo info,
                                          Entry entry,
                                          boolean previewQueryMode,
                                          SearchResult<?> searchResult,
                                          boolean searchActive)
    throws DocumentLoadFailedException {
        return new LocalFileAttachment(ctx, info, entry, previewQueryMode, searchResult, searchActive);
    }
    
}
