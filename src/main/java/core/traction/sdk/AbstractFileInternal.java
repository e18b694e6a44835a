package core.traction.sdk;

import com.google.common.annotations.Beta;
import com.google.common.base.Suppliers;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FilePermissions;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.AbstractIconFile;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AbstractFileType;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.security.DescribeFilePermission;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.view.FileViewMetadataManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import tsi.sdk.Context_;
import tsi.view.URLgen;

/**
 * Abstract base class that manages file implementation.
 */
public abstract class AbstractFileInternal
extends AbstractFile {
    /**
     * Get the project associated with {@code p}.
     */
    public static final Project_
    getProjectFromFilePath(final String p, StringBuilder fileFileName) {
        // Paths under any prefix other than the three below yield null rather than a project.
        if (p==null)
            return null;
        // Share paths resolve only a project; entry and attachment ids come only from
        // "/db/attachments/" paths.
        return
            p.startsWith("/db/attachments/")
                ? getProject(p.substring("/db/attachments/".length()), fileFileName)
            : p.startsWith("/db/share/")
                ? getProject(p.substring("/db/share/".length()), fileFileName)
            : p.startsWith("/share/")
                ? getProject(p.substring("/share/".length()), fileFileName)
            : null;
    }

    /**
     * Returns the journal entry HexId prefix component from the specified URL
     * or null if it does not represent any type of attachment URL.
     */
    public static final TractionId_
    getEntryIdFromFilePath(final String p) {
        if (p==null)
            return null;
        if (p.startsWith("/db/attachments/")) {
            return getEntry(p.substring("/db/attachments/".length()));
        }
        return null;
    }

    /**
     * Get the attachment ID associated with {@code fileurl}.
     */
    public static final TractionId_
    getAttachmentIdFromAttachmentPath(final String fileurl) {
        if (fileurl!=null && fileurl.startsWith("/db/attachments/")) {
            return getAttachmentId(fileurl.substring("/db/attachments/".length()));
        }
        return null;
    }

    /**
     * Returns the TractionId associated with the specified string.
     */
    public static final TractionId_
    getTractionIdFromFilePath(final String p, StringBuilder fileFileName) {
        if (p==null)
            return null;
        if (p.startsWith("/db/attachments/")) {
            return getTractionId(p.substring("/db/attachments/".length()), fileFileName);
        }
        return null;
    }

    /**
     * Get the {@code Project} associated with {@code urlPathPart}.
     */
    public static final Project_
    getProject(final String urlPathPart) {
        return getProject(urlPathPart, null);
    }

    /**
     * Get the {@code Project} associated with {@code urlPathPart}.
     */
    public static final Project_
    getProject(final String urlPathPart, StringBuilder fileFileName) {
        final String projectNameOrId;
        // With no slash the whole part is the project name or id. Otherwise fileFileName receives
        // the rest with its leading slash, e.g. "proj/a/b.txt" gives "proj" and appends
        // "/a/b.txt".
        final int firstSlash = urlPathPart.indexOf('/');
        if (firstSlash!=-1) {
            projectNameOrId = urlPathPart.substring(0, firstSlash);
            if (fileFileName!=null)
                fileFileName.append(urlPathPart.substring(firstSlash));
        } else
            projectNameOrId = urlPathPart;
        return Engine.atoms.getProjectFromIdOrName(projectNameOrId);
    }


    public static final TractionId_
    getEntry(final String urlPathPart) {
        final TractionId_ ret = getTractionId(urlPathPart, null);
        // Drops any attachment component, so an attachment path still yields the id of its entry.
        return (ret==null) ? null : ret.entryIdOnly();
    }

    public static final TractionId_
    getAttachmentId(final String urlPathPart) {
        TractionId_ ret = getTractionId(urlPathPart, null);
        if (ret==null)
            return null;
        // type 2 is an attachment
        if (ret.getType()!=2)
            ret = null;
        return ret;
    }

    public static final TractionId_
    getTractionId(final String urlPathPart, StringBuilder fileFileName) {
        /*
         * TODO: Defer extracting elements of the path until as necessary in order to optimize
         * TODO: Do this as some sort of parsing class
         */
        final int firstSlash = urlPathPart.indexOf('/');
        if (firstSlash==-1)
            return null;

        int secondSlash = urlPathPart.indexOf('/', firstSlash+1);
        // With no second slash the entry number runs to the end, and the third-slash search below
        // starts past the end and returns -1.
        if (secondSlash==-1)
            secondSlash = urlPathPart.length();

        final int thirdSlash = urlPathPart.indexOf('/', secondSlash+1);

        final String projectNameOrId   = urlPathPart.substring(0, firstSlash);
        final String entryIdSpec       = urlPathPart.substring(firstSlash+1, secondSlash);
        // The attachment number runs to the next slash or to the end, so "proj/12/3" is attachment 3.
        final String attachmentIdSpec  = (thirdSlash!=-1) ? urlPathPart.substring(secondSlash+1, thirdSlash)
                : (secondSlash<urlPathPart.length()) ? urlPathPart.substring(secondSlash+1) : "";

        // A non-numeric or missing entry number rejects the whole path.
        final int entry = NativeTypeConversion.string2int(entryIdSpec, -1);
        if (entry==-1) {
            return null;
        }
        Project_ proj = Engine.atoms.getProjectFromIdOrName(projectNameOrId);
        // An unknown project must still return an object here, since isValid is called on it
        // without a null check.
        if (!proj.isValid())
            return null;

        final int id = NativeTypeConversion.string2int(attachmentIdSpec, -1);
        // A non-numeric segment after the entry names a folder of the entry, such as its share
        // folder; the path below that folder is appended, e.g. "proj/12/share/a.txt" gives entry
        // 12 and appends "/a.txt" (the share-relative path that AttachmentType puts in a share
        // file's document id).
        if (id==-1) {
            if (fileFileName!=null && thirdSlash!=-1) {
                String rem = urlPathPart.substring(thirdSlash);
                // A bare trailing slash adds no file name.
                if (!rem.equals("/")) {
                    fileFileName.append(rem);
                }
            }
            return proj.getEntryId(entry);
        }

        // A file name follows only when a third slash exists.
        if (fileFileName!=null && thirdSlash!=-1) {
            String rem = urlPathPart.substring(thirdSlash);
            if (!rem.equals("/")) {
                fileFileName.append(urlPathPart.substring(thirdSlash));
            }
        }

        // E.g. "proj/12/3/a.png" gives attachment 3 of entry 12 and appends "/a.png".
        return proj.getAttachmentId(entry, id);
    }

    /**
     * Returns the current {@code Status}es of the specified attachment ID.
     */
    public static final Set<Status>
    getCurrentAttachmentStatuses(final CJournalRequest jrequest, final TractionId attachmentId) {
        if (attachmentId==null) {
            Debug.logWarning(Debug.sdk, new NullPointerException("attachment ID"), "No attachment ID specified for getAttachmentStatuses");
            return EnumSet.noneOf(Status.class);
        }
        if (!attachmentId.isValid()) {
            Debug.logWarning(Debug.sdk, new IllegalArgumentException("invalid ID"), "Invalid attachment ID specified for getAttachmentStatuses");
            return EnumSet.noneOf(Status.class);
        }
        // Only type 2 ids are attachments.
        if (attachmentId.getType()!=2) {
            Debug.logWarning(Debug.sdk, new IllegalArgumentException(attachmentId.getType()+"!=2"), "The ID must represent an attachment");
            return EnumSet.noneOf(Status.class);
        }
        // Statuses are read from the owning entry, so the attachment id is reduced to that entry's
        // id.
        final TractionId entryId = attachmentId.removeItem().getOriginal();
        final int attachmentNumber = attachmentId.getId();

        final Entry entry;
        try {
            // Load the entry assuming the attachment is either in whatever version of the entry is currently public
            // or in the current draft version.
            entry = jrequest.getContext().getJournal().getEntry(entryId, jrequest);
        } catch (final Exception ex) {
            Debug.logWarning(Debug.sdk, ex, "Problem loading "+entryId);
            return EnumSet.noneOf(Status.class);
        }
        // An attachment absent from the loaded version gets an empty set instead of the entry's
        // statuses.
        if (entry.hasAttachment(attachmentNumber)) {
            return getCurrentFileStatuses(entry);
        }

        return EnumSet.noneOf(Status.class);
    }

    /**
     * Returns the current {@code Status}es of the specified entry ID.
     */
    public static final Set<Status>
    getCurrentFileStatuses(final CJournalRequest jrequest, final TractionId owningEntryId) {
        if (owningEntryId==null) {
            Debug.logWarning(Debug.sdk, new NullPointerException("owning entry ID"), "No owning entry ID specified for getCurrentFileStatuses");
            return EnumSet.noneOf(Status.class);
        }
        if (!owningEntryId.isValid()) {
            Debug.logWarning(Debug.sdk, new IllegalArgumentException("invalid ID"), "Invalid owning entry ID for getCurrentFileStatuses");
            return EnumSet.noneOf(Status.class);
        }

        final Entry entry;
        try {
            entry = jrequest.getContext().getJournal().getEntry(owningEntryId.getOriginal(), jrequest);
        } catch (final AuthenticationException | DraftNotVisibleException ex) {
            Debug.logInfo(Debug.sdk, ex, "Not allowed to load "+owningEntryId);
            return EnumSet.of(Status.CURRENT);
        } catch (final JournalException ex) {
            Debug.logWarning(Debug.sdk, ex, "Problem loading "+owningEntryId);
            return EnumSet.of(Status.CURRENT);
        }

        return getCurrentFileStatuses(entry);
    }

    /**
     * Returns the current statuses of the specified entry.
     */
    private static final Set<Status>
    getCurrentFileStatuses(final Entry entry) {
        final Set<Status> statuses = EnumSet.noneOf(Status.class);

        // Visible and Hidden tags
        if (entry.isCurrentPublished()) {
            statuses.add(Status.PUBLISHED);
            statuses.add(Status.VISIBLE);
        } else if (entry.isCurrentDraft()) {
            statuses.add(Status.DRAFT);
            statuses.add(Status.VISIBLE);
        } else if (entry.isHidden()) {
            statuses.add(Status.HIDDEN);
        }

        if (entry.isCurrent())
            statuses.add(Status.CURRENT);

        statuses.add(entry.isLocked() ? Status.LOCKED : Status.UNLOCKED);

        /*/
         * TODO: deleted
         * TODO: outofdate - setting the file's version to -LATEST could be interpreted as out of date...
         */
        return statuses;
    }

    /*
     * FIXME: ??? it's not clear what this is... looks like draft version would be the thing to compare with
     * FIXME: but there's this "published is not draft" comparison shortcut going on
     */
    private static final boolean
    isAssociatedWithDraftVersion(File file, Entry associatedEntry) {
        if (file instanceof Attachment) {
            final Attachment attachment = (Attachment)file;

            // When the draft cannot be loaded, the check falls back to whatever version was passed
            // in.
            if (associatedEntry.isCurrentDraft()) {
                // No need to check the draft version - they're the same
            } else try {
                // Make sure this attachment is in the entry's draft version
                associatedEntry = associatedEntry.getDraftVersion(null);
            } catch (Exception ex) {
                Debug.logWarning(Debug.file, ex, "Unable to retrieve draft version of "+associatedEntry);
            }

            // The attachment is matched by number only, within whichever entry version is now
            // held.
            return associatedEntry.hasAttachment(attachment.getTractionId().getId());
        } else {
            // Not an attachment
            return true;
        }
    }

    private final Supplier<TractionId> descriptionEntryId;

    /**
     * The current {@code DirectoryListingJSONRenderRequest} governing the display of this file if it's a directory.
     */
    private FileViewMetadataManager.DirectoryListingJSONRenderRequest currentListingJSONRenderRequest;

    public AbstractFileInternal(final Context_ ctx, final SearchResult<?> searchResult, final boolean searchActive) {
        super(ctx, searchResult, searchActive);
        // The description entry id is resolved once, on first use, and cached with the object,
        // including a null result from a failed lookup.
        this.descriptionEntryId = Suppliers.memoize(this::loadDescriptionEntryId);
    }

    protected final Context_
    ctx() {
        return (Context_)getContext();
    }

    @Override
    public final String
    getDocumentId() {
        return AbstractFileType.getDocumentIdForAnyFile(this).getId();
    }

    @Override 
    public String getDocumentIdForRequest(Document.RequestMode reqMode){
	return AbstractFileType.getDocumentIdForRequest(this, reqMode).getId();
	
    }
    
    
    @Override
    public String getDocumentIdForRequest(){
	return AbstractFileType.getDocumentIdForRequest(this).getId();
    }
    
    
    
    @Override
    public final String
    getDocumentIdForSearchIndex() {
        return AbstractFileType.getDocumentIdForSearchIndex(this).getId();
    }

    @Override
    public final String 
    getDocumentIdForSearchIndex(boolean draftMode) {
        return AbstractFileType.getDocumentIdForSearchIndex(this, draftMode).getId();
    }

    
    @Override
    public final String
    getDocumentDisplayId() {
        return AbstractFileType.getDocumentIdForAnyFile(this).getDisplayId(this.ctx());
    }


    @Override
    public final boolean
    hasDescriptionEntry() {
        // NOTE: this does not need to do permissions checking
        return (getDescriptionEntryId()!=null);
    }

    @Override
    public final Entry
    getDescriptionEntry(final CJournalRequest jrequest)
    throws AuthenticationException, JournalException {
        final TractionId descriptionEntryId = getDescriptionEntryId();
        if (descriptionEntryId==null)
            return null;

        return this.getContext().getJournal().getEntry(descriptionEntryId, jrequest);
    }

    @Override
    public final void
    writeMetadataJSON(final PrintWriter writer)
    throws IOException {
        FileViewMetadataManager.getInstance().writeJSON(this, writer);
    }

    @Override
    public final Map<String,Object>
    getMetadata() {
        return FileViewMetadataManager.getInstance().getMetadata(this);
    }

    @Override
    protected final boolean
    checkDescribeQ() {
        return DescribeFilePermission.checkQ(this.ctx(), this);
    }

    protected final TractionId
    getDescriptionEntryId() {
        return this.descriptionEntryId.get();
    }

    @Override
    public final String getLocalURL() {
        // Local file URLs are exposed only when the context allows them; otherwise the call throws
        // instead of returning null.
        if (ctx().canUseLocalFileUrls()) {
            return getLocalUrlImpl();
        }
        throw new ForbiddenException();
    }

    protected abstract String getLocalUrlImpl();

    @Override
    @Beta
    public final boolean
    hasPublished() {
        final Entry entry = getOwningEntry();
        // With no owning entry, including when loading it failed, this reports true so the check
        // reduces to permissions.
        if (entry==null) {
            /*
             * Abusing this a little: even though it doesn't really make
             * sense in a publish/draft sort of sense for this to return
             * "true" when there's no entry associated with the file,
             * this basically makes it so that this check just gets
             * reduced to a simple permissions check when there's no
             * entry.
             */
            return true;
        }
        // An entry that was never published makes this false even for a non-attachment file.
        if (entry.hasPublished()) {
            return isAssociatedWithPublishedVersion(this, entry);
        } else {
            return false;
        }
    }

    @Override
    @Beta
    public final boolean
    hasDraft() {
        final Entry entry = getOwningEntry();
        // Unlike hasPublished, no owning entry means no draft.
        if (entry==null) {
            return false;
        }
        if (entry.hasDraft()) {
            return isAssociatedWithDraftVersion(this, entry);
        } else {
            return false;
        }
    }

    public final Icon
    getImageWithoutLoadingIfPossible(final CJournalRequest jrequest, final Dimensions<Integer> preferredDimensions) {
        // Without preferred dimensions the normal, possibly loading, image path is used.
        return
            (preferredDimensions==null)
            ? getImage(jrequest)
            : createNoLoadingIconFile(preferredDimensions).getImage(jrequest);
    }

    protected Entry
    getOwningEntry() {
        try {
            // Failures, including runtime ones, are logged and reported as no entry, which changes
            // hasPublished and hasDraft accordingly.
            return getOwningEntry(this.ctx().createCleanJournalRequest());
        } catch (final AuthenticationException | JournalException | RuntimeException ex) {
            Debug.logWarning(Debug.sdk, ex, "Failed to load entry for "+this);
            return null;
        }
    }

    public final void
    setCurrentDirectoryListingJSONRenderRequest(final FileViewMetadataManager.DirectoryListingJSONRenderRequest currentListingJSONRenderRequest) {
        this.currentListingJSONRenderRequest = currentListingJSONRenderRequest;
    }

    public final FileViewMetadataManager.DirectoryListingJSONRenderRequest
    getCurrentDirectoryListingJSONRenderRequest() {
        return this.currentListingJSONRenderRequest;
    }

    /**
     * Indicates whether the metadata cache for this file should be used to maximize performance for each of this file's children.
     */
    public boolean
    shouldUseFileMetadataCacheForChildren() {
        return false;
    }

    public final FilePermissions
    getPermissionsForMetadata(boolean detailed) {
        // Without detail, metadata shows only the default permissions rather than the file's own
        // computed permissions.
        if (detailed) {
            return getPermissions();
        } else {
            return FilePermission.forSet(getDefaultPermissions(false));
        }
    }

    public String
    getBaseDisplayURL() {
        if (this.isDirectory()) {
            return getDisplayURL(null);
        }
        return null;
    }

    public String
    getBaseDetailsURL() {
        if (this.isDirectory()) {
            // %%% TODO: see if the base dir url can be computed using baseIntra mode instead
            final TractionUrlGenerator urlgen = this.getContext().getCurrentScope().getCurrentUrlGenerator().setFullyQualifyMode(0);
            return urlgen.fileDetails(this);
        }
        else {
            return null;
        }
    }

    public String
    getBaseChildURL() {
        if (this.isDirectory()) {
            // %%% TODO: see if the base dir url can be computed using baseIntra mode instead
            final URLgen urlgen = (URLgen)this.getContext().getCurrentScope().getCurrentUrlGenerator().setFullyQualifyMode(0);
            return urlgen.getBaseChildURL(this);
        }
        return null;
    }

    public String
    getBaseSubdirectoryURL() {
        if (this.isDirectory()) {
            // %%% TODO: see if the base dir url can be computed using baseIntra mode instead
            final URLgen urlgen = (URLgen)this.getContext().getCurrentScope().getCurrentUrlGenerator().setFullyQualifyMode(0);
            return urlgen.file(this);
        }
        return null;
    }

    protected IconFile
    createNoLoadingIconFile(final Dimensions<Integer> preferredDimensions) {
        return new NoLoadingIconFile(preferredDimensions);
    }

    private final class
    NoLoadingIconFile
    extends AbstractIconFile {
        public
        NoLoadingIconFile(final Dimensions<Integer> preferredDimensions) {
            super(preferredDimensions);
        }

        @Override
        public final boolean
        equals(final Object that) {
            // Equality and hashing follow only the wrapped file, so two wrappers with different
            // preferred dimensions are equal.
            return (that instanceof NoLoadingIconFile) && this.file().equals(((NoLoadingIconFile)that).file());
        }

        @Override
        public final int
        hashCode() {
            return Objects.hash(this.file());
        }

        @Override
        protected final boolean
        isUnderlyingFileValid() {
            return file().isValid();
        }

        @Override
        protected final Dimensions<Integer>
        getInitDimensions() {
            // Only the preferred dimensions given to the constructor are known.
            return null;
        }

        @Override
        public final String
        getURL(final TractionUrlGenerator urlGenerator) {
            return file().getEmbeddingURL(urlGenerator);
        }

        @Override
        public final String
        getDirectURL(final TractionUrlGenerator urlGenerator) {
            return file().getDirectURL(urlGenerator);
        }

        @Override
        public final String
        getEmbeddingURL(final TractionUrlGenerator urlGenerator) {
            return file().getEmbeddingURL(urlGenerator);
        }

        @Override
        public final Icon.ImageResourceType
        getImageResourceType() {
            return Icon.ImageResourceType.CONTENT;
        }

        @Override
        public final String
        toDebugString() {
            final StringBuilder ret = new StringBuilder();
            ret.append(this.getClass().getSimpleName());
            ret.append(":{");
            ret.append(AbstractFileInternal.this);
            final Dimensions<Integer> originalDimensions = this.getOriginalDimensions();
            if (originalDimensions!=null) {
                ret.append(" (");
                ret.append(originalDimensions);
                ret.append(")");
            }
            ret.append("}");
            return ret.toString();
        }

        @Override
        public final InputStream
        getInputStream()
        throws IOException {
            return this.file().getInputStream();
        }

        @Override
        public final String
        getFilename() {
            return this.file().getFilename();
        }

        @Override
        public final String
        getContentType() {
            return this.file().getContentType();
        }

        @Override
        public final long
        getByteSize() {
            return this.file().getByteSize();
        }

        @Override
        public final Date
        getLastModified() {
            return this.file().getLastModified();
        }

        @Override
        public final String
        getLocalURL() {
            return this.file().getLocalURL();
        }

        private final AbstractFileInternal
        file() {
            return AbstractFileInternal.this;
        }
    }

    /**
     * Look up the current entry id for this file that contains the description
     */
    private final TractionId
    loadDescriptionEntryId() {
        // Any failure is logged and stored as null, and because of the memoizing supplier it is
        // not retried for this object.
        try {
            return ProxyEntryUtil.getDescriptionEntryId(this);
        } catch (final Exception ex) {
            Debug.logError(ex, "Failed to load description entry ID for "+this);
            return null;
        }
    }

    private final boolean
    isAssociatedWithPublishedVersion(File file, Entry associatedEntry) {
        if (file instanceof Attachment) {
            final Attachment attachment = (Attachment)file;

            // When the published version cannot be loaded, the check falls back to the version
            // passed in.
            if (associatedEntry.isCurrentPublished()) {
                // No need to check the published version - they're the same
            } else try {
                // Make sure this attachment was displayed in the entry's last published version
                associatedEntry = associatedEntry.getPublishedVersion(null);
            } catch (Exception ex) {
                Debug.logWarning(Debug.file, ex, "Unable to retrieve current published version of "+associatedEntry);
            }

            return associatedEntry.hasAttachment(attachment.getTractionId().getId());
        } else {
            // Not an attachment
            return true;
        }
    }
}
