/*
 * Wraps an attachment loaded from the journal and, on first use of most accessors, checks whether
 * it still refers to a valid file, swapping in a recovered attachment when it does not. Recovery
 * tries three sources in order. First it tries the file name recorded in filedata metadata, then a
 * file in the same folder that looks like a renamed copy, and last a local-file attachment built
 * from the original info. Accessors routed through getVerifiedAttachment trigger this check; those
 * routed through getWrappedAttachment read whatever object is currently held without triggering
 * it. The wrapped and verified fields hold the outcome, so the check runs at most once per
 * instance.
 */
package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.AttachmentInfo;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.file.SimpleAttachmentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.file.webdav.slide.SlideAttachment;
import tsi.sdk.Context_;

public final class JournalOrFileDataAttachment extends AbstractFileInternal implements Attachment {

    private final CJournalRequest jrequest;

    private final UnifiedSearchResult<? extends Attachment> unifiedSearchResult;

    /**
     * Starts as the journal's attachment and may be replaced once by getVerifiedAttachment. Every
     * delegating method reads this field, so after a replacement even the unverified accessors see
     * the substitute.
     */
    private Attachment wrapped;

    /**
     * Set to true after the first verification attempt, even one that throws, so recovery is never
     * retried on this instance.
     */
    private boolean verified;

    public JournalOrFileDataAttachment(final CJournalRequest jrequest, final Attachment fromJournal, final SearchResult<?> searchResult, final boolean searchActive) {
        super((Context_)jrequest.getContext(), searchResult, searchActive);
        this.jrequest = jrequest;
        this.wrapped = fromJournal;
        this.verified = false;
        // Runs last, after jrequest and wrapped are assigned, because it receives this object
        // while construction is still under way.
        this.unifiedSearchResult = DocumentUnifiedSearchResultUtil.createAttachmentResultForCurrentFind(jrequest, this);
    }

    @Override
    public String getIdentifierString() {
        // Uses the held object's toString directly, so identifying or logging this object never
        // triggers verification.
        return "wrapping " + this.wrapped.toString();
    }

    /**
     * DON'T USE ME WITHOUT A GOOD REASON--generally you should use #getVerifiedAttachment().
     * 
     * @return the wrapped object
     */
    @VisibleForTesting
    final Attachment getWrappedAttachment() {
        return this.wrapped;
    }

    @Override
    public final Entry getOwningEntryIfAlreadyLoaded() {
        // Owning-entry lookups skip verification, so they never start recovery lookups.
        return this.wrapped.getOwningEntryIfAlreadyLoaded();
    }

    @Override
    public final Entry getOwningEntry() {
        return this.wrapped.getOwningEntry();
    }

    private final Attachment getVerifiedAttachment() {
        // The try/finally marks the check done even if isValid() or a recovery step throws. That
        // exception reaches the caller of this first accessor, and later calls return wrapped
        // unchanged.
        if (!this.verified) {
            try {
                if (!this.wrapped.isValid()) {
                    this.wrapped = tryToLoadAttachmentFromAlternativeSources();
                }
            } finally {
                this.verified = true;
            }
        }

        return this.wrapped;
    }

    /**
     * Each step returns null to mean "try the next one"; the last step builds a new object, so
     * this method returns a non-null attachment or throws.
     */
    private final Attachment tryToLoadAttachmentFromAlternativeSources() {
        final Attachment fromFileData = tryToLoadAttachmentFromFileData();
        if (fromFileData != null) {
            return fromFileData;
        }

        final Attachment fromAttachmentDirectory = tryToLoadFirstLikelyFileFromAttachmentDirectory();
        if (fromAttachmentDirectory != null) {
            return fromAttachmentDirectory;
        }

        return invalidFileAttachment();
    }

    private final Attachment tryToLoadAttachmentFromFileData() {

        final FileDataDotText rawFileData = tryToLoadRawFileData();
        if (rawFileData == null) {
            return null;
        }

        // Keeps the journal's TractionId but takes the file name from filedata, so the store is
        // asked for the same attachment under its recorded name.
        final SimpleAttachmentInfo infoFromFileData = new SimpleAttachmentInfo(this.wrapped.getTractionId(), rawFileData.getFilename());
        try {
            final Attachment attachmentFromFileData = getAttachmentStore().getUnwrappedAttachment(this.jrequest, infoFromFileData, this.wrapped.getOwningEntry(), getSearchResult(), isSearchActive());
            // A missing or invalid result falls through to the directory search.
            if (attachmentFromFileData == null || !attachmentFromFileData.isValid()) {
                Debug.logWarning("Unable to retrieve attachment " + infoFromFileData + ".");
                return null;
            }
            
            // A matching name means filedata agrees with the journal's name, which has already
            // failed isValid(), so nothing new was found and null lets the directory search run.
            if (this.wrapped.getFilename().equals(attachmentFromFileData.getFilename())) {
                return null;
            }

            Debug.logWarning("Retrieved attachment file name " + rawFileData.getFilename() + " from filedata.txt file; the file name originally supplied from the journal did not seem to refer to a valid file.");
            return attachmentFromFileData;
        } catch (AuthenticationException | DocumentLoadFailedException e) {
            Debug.logWarning(Debug.file, e, "Unable to retrieve attachment for " + infoFromFileData);
            return null;
        }
    }

    private final FileDataDotText tryToLoadRawFileData() {

        // A LocalFileAttachment carries its own filedata. Any other kind is looked up in the file
        // repository, where the cast requires a TractionId_ id.
        if (this.wrapped instanceof LocalFileAttachment) {
            return ((LocalFileAttachment)this.wrapped).fileData();
        }

        return FileRepositoryUtil.findAttachmentMetadata((TractionId_)this.wrapped.getTractionId());
    }

    private final Attachment tryToLoadFirstLikelyFileFromAttachmentDirectory() {

        final File candidate = getFirstLikelyCandidateFromAttachmentDirectory();
        if (candidate == null) {
            return null;
        }

        final SimpleAttachmentInfo infoForSlide = new SimpleAttachmentInfo(this.wrapped.getTractionId(), candidate.getFilename());
        // The new attachment receives the owning entry only if it is already loaded, so no entry
        // load happens here; the request decides draft preview mode for this attachment's id.
        return SlideAttachment.createInstance(this.ctx(), infoForSlide, getOwningEntryIfAlreadyLoaded(), this.jrequest.isDraftPreviewMode(null, infoForSlide.getTractionId()), getSearchResult(), isSearchActive());
    }

    private final File getFirstLikelyCandidateFromAttachmentDirectory() {
        try {
            final File parent = this.wrapped.getParent();
            // A null or invalid parent means the containing folder is gone, so there is nothing to
            // search.
            if (parent == null || !parent.isValid()) {
                Debug.file.println("Unable to load parent folder for attachment " + this.wrapped + "; the containing directory may have been deleted.");
                return null;
            }

            final String ext = this.wrapped.getExtension();
            File bestCandidate = null;
            final FileIterator children = parent.getChildren();
            // Children are scanned in iterator order. The first regular file whose extension
            // matches the held one, ignoring case, is returned at once; otherwise the first
            // regular file seen is kept as a fallback. Example: for report.pdf with children
            // docs/, notes.txt and report-v2.PDF, docs/ is skipped, notes.txt becomes the
            // fallback, and report-v2.PDF is returned.
            while (children.hasNext()) {
                final File f = children.next();
                if (f.isDirectory()) {
                    continue;
                }

                // StringUtils.equalsIgnoreCase treats two null extensions as equal, so an
                // attachment without an extension matches the first file without one.
                if (StringUtils.equalsIgnoreCase(f.getExtension(), ext)) {
                    Debug.file.println("Likely renamed attachment identified: " + f);
                    return f;
                }

                if (bestCandidate == null) {
                    bestCandidate = f;
                }
            }

            if (bestCandidate == null) {
                Debug.file.println("Unable to find an alternative candidate for attachment " + this.wrapped + "; this file may have been deleted.");
                return null;
            }

            Debug.file.println("Using most likely renamed attachment " + bestCandidate);
            return bestCandidate;
        } catch (AuthenticationException | DocumentLoadFailedException e) {
            Debug.logWarning(Debug.file, e, "Unable to retrieve children of " + this.wrapped + " to find likely renamed attachment");
            return null;
        }
    }

    private final Attachment invalidFileAttachment() {
        // The cast throws ClassCastException unless the held object is an AttachmentInfoWrapper.
        // The result reuses that original info, not any name found during recovery.
        final AttachmentInfo info = ((AttachmentInfoWrapper)this.wrapped).getAttachmentInfo();
        return new LocalFileAttachment(ctx(), info, getOwningEntry(), this.jrequest.isDraftPreviewMode(null, info.getTractionId()), getSearchResult(), isSearchActive());
    }

    private final BasicFileRepository getAttachmentStore() {
        // The cast is needed for getUnwrappedAttachment, which only the filedata step uses.
        return (BasicFileRepository)ServerAdmin.getJournalInfo().getFileRepository();
    }

    // **********************
    // Methods from interface File

    @Override
    public final boolean isDirectory() {
        // Always false, without asking the wrapped object; getDirectorySize below refuses
        // outright.
        return false;
    }

    @Override
    public final FileIterator getChildren() throws FileLoadFailedException {
        return getVerifiedAttachment().getChildren();
    }

    @Override
    public final FileIterator getChildren(final FileRequest<File> request) throws FileLoadFailedException {
        return getVerifiedAttachment().getChildren(request);
    }

    @Override
    public final File getParent() throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException {
        // Parent, project, upload name, extension, URLs, flags, status and id below go through
        // getWrappedAttachment, so reading them never starts recovery. They still reflect a
        // substitute if verification ran earlier.
        return getWrappedAttachment().getParent();
    }

    @Override
    public final Project getProject() {
        return getWrappedAttachment().getProject();
    }

    // **********************
    // Methods from interface Attachment

    @Override
    public final boolean isValid() {
        // Reports the validity of whatever verification left in place, which may still be false
        // when every recovery step failed.
        return getVerifiedAttachment().isValid();
    }

    @Override
    public final String getFilename() {
        // Unlike getUploadFilename and getExtension, the file name comes from the verified object,
        // so it can differ from the name the journal held.
        return getVerifiedAttachment().getFilename();
    }

    @Override
    public final String getUploadFilename() {
        return getWrappedAttachment().getUploadFilename();
    }

    @Override
    public final String getExtension() {
        return getWrappedAttachment().getExtension();
    }

    @Override
    public final String getDescription() {
        return getVerifiedAttachment().getDescription();
    }

    @Override
    public final User getOwner() {
        return getVerifiedAttachment().getOwner();
    }

    @Override
    public final Date getLastModified() {
        return getVerifiedAttachment().getLastModified();
    }

    @Override
    public final User getLastModifiedBy() {
        return getVerifiedAttachment().getLastModifiedBy();
    }

    @Override
    public final User getCreatedBy() {
        return getVerifiedAttachment().getCreatedBy();
    }

    @Override
    public final String getURL(final TractionUrlGenerator urlgen) {
        return getWrappedAttachment().getURL(urlgen);
    }

    @Override
    public final String getEmbeddingURL(final TractionUrlGenerator urlgen) {
        return getWrappedAttachment().getEmbeddingURL(urlgen);
    }

    @Override
    public final String getDisplayURL(final TractionUrlGenerator urlgen) {
        return getVerifiedAttachment().getDisplayURL(urlgen);
    }

    @Override
    public final String getDirectURL(final TractionUrlGenerator urlgen) {
        return getVerifiedAttachment().getDirectURL(urlgen);
    }

    @Override
    public final String getPath() {
        return getWrappedAttachment().getPath();
    }

    @Override
    public final Icon getIcon(final CJournalRequest jrequest) {
        return getVerifiedAttachment().getIcon(jrequest);
    }

    @Override
    public final Icon getIcon12() {
        return getVerifiedAttachment().getIcon12();
    }

    @Override
    public final Icon getThumbnail(final CJournalRequest jreq) {
        return getVerifiedAttachment().getThumbnail(jreq);
    }

    @Override
    public final String getStyleName() {
        return getWrappedAttachment().getStyleName();
    }

    @Override
    public final boolean isImage() {
        return getWrappedAttachment().isImage();
    }

    @Override
    public final int getVersion() {
        return getVerifiedAttachment().getVersion();
    }

    @Override
    public final long getByteSize() {
        return getVerifiedAttachment().getByteSize();
    }

    @Override
    public final String getFormattedSize() {
        return getVerifiedAttachment().getFormattedSize();
    }

    @Override
    public final String getFormattedByteSize() {
        return getVerifiedAttachment().getFormattedByteSize();
    }

    @Override
    public final FileCollectionStats getDirectorySize() {
        // Throws for every call, matching isDirectory() returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public final String getMimetype() {
        return getVerifiedAttachment().getMimetype();
    }

    @Override
    public final boolean isWebDAV() {
        return getWrappedAttachment().isWebDAV();
    }

    @Override
    public final boolean isVersioned() {
        return getVerifiedAttachment().isVersioned();
    }

    @Override
    public final FileIterator getHistory() throws AuthenticationException, FileLoadFailedException {
        return getVerifiedAttachment().getHistory();
    }

    @Override
    public final boolean isLockSupported() {
        return getWrappedAttachment().isLockSupported();
    }

    @Override
    public final boolean isLocked() {
        return getVerifiedAttachment().isLocked();
    }

    @Override
    public final Iterable<? extends Lock> getLocks() {
        return getVerifiedAttachment().getLocks();
    }

    @Override
    public final boolean isVersionControlled() {
        return getVerifiedAttachment().isVersionControlled();
    }

    @Override
    public final String getVersionComment() {
        return getVerifiedAttachment().getVersionComment();
    }

    @Override
    public final boolean isCheckOutSupported() {
        return getWrappedAttachment().isCheckOutSupported();
    }

    @Override
    public final boolean isVersionControlSupported() {
        return getWrappedAttachment().isVersionControlSupported();
    }

    @Override
    public final boolean isCheckedOut() {
        return getVerifiedAttachment().isCheckedOut();
    }

    @Override
    public final User getCheckOutOwner() {
        return getVerifiedAttachment().getCheckOutOwner();
    }

    @Override
    public final TractionId getEntryTractionId() {
        return getWrappedAttachment().getEntryTractionId();
    }

    @Override
    public final boolean isDraft() {
        return getWrappedAttachment().isDraft();
    }

    @Override
    public final boolean isPublished() {
        return getWrappedAttachment().isPublished();
    }

    @Override
    public final boolean isHidden() {
        return getWrappedAttachment().isHidden();
    }

    @Override
    public final boolean isVisible() {
        return getWrappedAttachment().isVisible();
    }

    @Override
    public final boolean isEntryLocked() {
        return getWrappedAttachment().isEntryLocked();
    }

    @Override
    public final boolean isEntryUnlocked() {
        return getWrappedAttachment().isEntryUnlocked();
    }

    @Override
    public final boolean isHistoric() {
        return getWrappedAttachment().isHistoric();
    }

    @Override
    public final boolean isCurrent() {
        return getWrappedAttachment().isCurrent();
    }

    @Override
    public final int getStatus() {
        return getWrappedAttachment().getStatus();
    }

    @Override
    public final Set<Status> getStatuses() {
        return getWrappedAttachment().getStatuses();
    }

    @Override
    public final String getStatusDisplayName() {
        return getWrappedAttachment().getStatusDisplayName();
    }

    // **********************
    // Methods from interface TractionObject

    @Override
    public final TractionId getTractionId() {
        return getWrappedAttachment().getTractionId();
    }

    // **********************
    // Methods from interface DataBasedObject

    @Override
    public final FileData getFileData() {
        // Metadata comes from the verified object. Its content location is then overwritten in
        // place with the one recorded in filedata, when filedata exists for the currently held
        // object. The filedata lookup repeats on each call.
        final FileData metadata = getVerifiedAttachment().getFileData();
        final FileDataDotText rawFileData = tryToLoadRawFileData();
        if (rawFileData != null) {
            metadata.setContentLocation(rawFileData.getContentLocation());
        }

        return metadata;
    }

    // **********************
    // Methods from interface SimpleCopyable

    @Override
    public final InputStream getInputStream() throws IOException {
        // Content is read from the verified object, so opening a stream can trigger the one-time
        // recovery.
        return getVerifiedAttachment().getInputStream();
    }

    @Override
    public final UnifiedSearchResult<? extends Attachment> getUnifiedSearchResult() {
        // Built once in the constructor and returned as is.
        return this.unifiedSearchResult;
    }

    @Override
    protected final String getLocalUrlImpl() {
        // The local URL also goes through verification, so it refers to the recovered file when
        // one was found.
        return getVerifiedAttachment().getLocalURL();
    }

}
