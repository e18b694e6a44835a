/*
 * Describes a file or folder in a journal's repository as a searchable Document, with most
 * behaviour given as default methods built on a few abstract accessors such as isDirectory,
 * getFilename, getDirectURL, getStatus, getEntryTractionId, getProject and getContext. Whether the
 * object is a directory decides its icons, thumbnails, style, mime type and data URL. Life-cycle
 * checks such as draft, hidden or historic are bit tests on the single getStatus() mask.
 * Share-folder checks compare the trailing-slash-normalised direct URL with the owning entry's or
 * project's share URL. The nested load-attempt types carry the outcome of loading a File: success,
 * refusal, failure or runtime error.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.TractionProxyType;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@SDL(tag="file")
public interface File
    extends FileInfo, Comparable<File>, Document
  {
    /**
     * Single path segments for each repository root; the project-share and entry-share segments
     * both have the value "share".
     */
    final String URL_PATH_COMPONENT_JOURNAL_FILE_REPOSITORY_ROOT = "db", URL_PATH_COMPONENT_ATTACHMENTS_REPOSITORY_ROOT = "attachments",
                 URL_PATH_COMPONENT_PROJECT_SHARE_REPOSITORY_ROOT = "share", URL_PATH_COMPONENT_TEMP_ROOT = "drafts",
                 URL_PATH_COMPONENT_HISTORY_REPOSITORY_ROOT = "history", URL_PATH_COMPONENT_ARCHIVE_REPOSITORY_ROOT = "archive",
                 URL_PATH_COMPONENT_ENTRY_SHARE_REPOSITORY_ROOT = "share";

    /**
     * Full paths built from the segments: each _FILE constant has no trailing slash and its
     * _DIRECTORY twin adds '/', e.g. "/db/attachments" and "/db/attachments/"; all sit under "/db"
     * except the FS project-share pair, which is "/share" and "/share/".
     */
    final String URL_PATH_JOURNAL_FILE_REPOSITORY_FILE = "/" + File.URL_PATH_COMPONENT_JOURNAL_FILE_REPOSITORY_ROOT,
                 URL_PATH_JOURNAL_FILE_REPOSITORY_DIRECTORY = File.URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + '/',
                 URL_PATH_ATTACHMENTS_REPOSITORY_FILE = File.URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + "/" + File.URL_PATH_COMPONENT_ATTACHMENTS_REPOSITORY_ROOT,
                 URL_PATH_ATTACHMENTS_REPOSITORY_DIRECTORY = File.URL_PATH_ATTACHMENTS_REPOSITORY_FILE + '/',
                 URL_PATH_PROJECT_SHARE_REPOSITORY_FILE = File.URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + "/" + File.URL_PATH_COMPONENT_PROJECT_SHARE_REPOSITORY_ROOT,
                 URL_PATH_PROJECT_SHARE_REPOSITORY_DIRECTORY = File.URL_PATH_PROJECT_SHARE_REPOSITORY_FILE + '/',
                 URL_PATH_TEMP_FILE = File.URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + "/" + File.URL_PATH_COMPONENT_TEMP_ROOT,
                 URL_PATH_TEMP_DIRECTORY = File.URL_PATH_TEMP_FILE + '/',
                 URL_PATH_FS_PROJECT_SHARE_REPOSITORY_FILE = "/" + File.URL_PATH_COMPONENT_PROJECT_SHARE_REPOSITORY_ROOT,
                 URL_PATH_FS_PROJECT_SHARE_REPOSITORY_DIRECTORY = File.URL_PATH_FS_PROJECT_SHARE_REPOSITORY_FILE + '/',
                 URL_PATH_HISTORY_FILE = File.URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + "/" + File.URL_PATH_COMPONENT_HISTORY_REPOSITORY_ROOT,
                 URL_PATH_HISTORY_DIRECTORY = File.URL_PATH_HISTORY_FILE + '/',
                 URL_PATH_ARCHIVE_FILE = File.URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + "/" + File.URL_PATH_COMPONENT_ARCHIVE_REPOSITORY_ROOT,
                 URL_PATH_ARCHIVE_DIRECTORY = File.URL_PATH_ARCHIVE_FILE + '/';

    /**
     * Property key that getIconStyleName reads from the icon configuration.
     */
    final String ICON_CONFIGURATION_PROP_NAME_FONT_AWESOME_ICON = "fa-icon";


    /**
     * Outcome of trying to load a File; get() narrows the generic result to File and declares the
     * authentication and load failures it may throw.
     */
    interface FileLoadAttempt
        extends DocumentLoadAttempt<File>
      {
        @Override
        public File get()
          throws AuthenticationException, DocumentLoadFailedException;
      }

    /**
     * Success outcome typed for File, so it can be handed out as a FileLoadAttempt.
     */
    static final class SuccessfulFileLoadAttempt
        extends SuccessfulDocumentLoadAttempt<File>
        implements FileLoadAttempt
      {
        public SuccessfulFileLoadAttempt(File f)
          {
            super(f);
          }
      }

    /**
     * Outcome holding the AuthenticationException raised when loading the file was not permitted.
     */
    static final class NotAllowedFileLoadAttempt
        extends NotAllowedDocumentLoadAttempt<File>
        implements FileLoadAttempt
      {
        public NotAllowedFileLoadAttempt(AuthenticationException e)
          {
            super(e);
          }
      }

    /**
     * Outcome holding the DocumentLoadFailedException raised when the load failed.
     */
    static final class FailedFileLoadAttempt
        extends FailedDocumentLoadAttempt<File>
        implements FileLoadAttempt
      {
        public FailedFileLoadAttempt(DocumentLoadFailedException e)
          {
            super(e);
          }
      }

    /**
     * Outcome holding an unexpected RuntimeException raised during the load.
     */
    static final class ErrorFileLoadAttempt
        extends ErrorDocumentLoadAttempt<File>
        implements FileLoadAttempt
      {
        public ErrorFileLoadAttempt(RuntimeException e)
          {
            super(e);
          }
      }


    /**
     * The execution context.
     */
    @Override
    public Context getContext();

    /**
     * Defaults to false; only an implementation that overrides this reports itself as a root.
     */
    public default boolean isRoot() { return false; }

    @SDL(ignore=true)
    public default boolean isFile()
      {
        // Defined as the complement of isDirectory, so an object is always exactly one of file or
        // directory.
        return !isDirectory();
      }

    public default FileIterator getChildren()
      throws FileLoadFailedException
      {
        // Lists children using the context's default journal request wrapped in a
        // SimpleFileRequest.
        return getChildren(new SimpleFileRequest(getContext().getDefaultJournalRequest()));
      }

    public FileIterator getChildren(FileRequest<File> freq)
      throws FileLoadFailedException;

    @SDL(recurse=false)
    public File getParent()
      throws AuthenticationException, DocumentLoadFailedException;

    @SDL(recurse=false)
    public default Entry getEntry(CJournalRequest jrequest, @SDL(argumentFormula="attribute:type") String type)
      throws AuthenticationException, JournalException
      {
        // Null is handled before the switch because switching on a null String throws
        // NullPointerException.
        if (type == null)
          return getOwningEntry(jrequest);

        // "description" and "desc" select the description entry; any other value, like null, falls
        // back to the owning entry.
        switch (type)
          {
            case "description": case "desc": return getDescriptionEntry(jrequest);
            default: return getOwningEntry(jrequest);
          }
      }

    @SDL(recurse=false)
    public default Entry getOwningEntry(CJournalRequest jrequest)
      throws AuthenticationException, JournalException
      {
        // A file not tied to an entry has no id, so null is returned without querying the journal.
        final TractionId id = getEntryTractionId();
        return id == null ? null : getContext().getJournal().getEntry(id, jrequest);
      }

    @SDL(tag="hasdescriptionentry")
    public boolean hasDescriptionEntry();

    @SDL(recurse=false)
    public Entry getDescriptionEntry(CJournalRequest jrequest)
      throws AuthenticationException, JournalException;

    public Project getProject();

    @Override
    public boolean isValid();

    @Override
    public String getFilename();

    /**
     * Defaults to the stored filename unless an implementation keeps a separate upload name.
     */
    public default String getUploadFilename() { return getFilename(); }

    /**
     * Gets the file description.
     *
     * @return The file description.
     */
    @Override
    public String getDescription();

    /**
     * Ownership and the creator and modifier below default to null when an implementation does not
     * track them.
     */
    public default User getOwner()
      {
        return null;
      }

    @Override
    public Date getLastModified();

    @Override
    @SDL(ignore=true)
    public default Date getDateCreated()
      {
        // Creation and modification dates both default to getLastModified, so defaults cannot tell
        // them apart.
        return getLastModified();
      }

    @Override
    @SDL(ignore=true)
    public default Date getDateLastModified()
      {
        return getLastModified();
      }

    public default User getLastModifiedBy()
      {
        return null;
      }

    public default User getCreatedBy()
      {
        return null;
      }

    @Override
    public default String getURL(TractionUrlGenerator urlgen)
      {
        // Without a generator the direct URL is used; otherwise the generator builds the file
        // link.
        return urlgen == null ? getDirectURL(null) : urlgen.file(this);
      }

    public String getDisplayURL(TractionUrlGenerator urlgen);

    @Override
    public String getDirectURL(TractionUrlGenerator urlgen);

    public default String getDownloadURL(TractionUrlGenerator urlgen)
      {
        // Builds the read-only form action with type=downloadfile and the direct URL appended as
        // is after url=, then fully qualifies it with urlgen.
        final String url = TractionUrlGenerator.getReadOnlyFormAction(null)
                            + "?type=downloadfile&url="
                            + getDirectURL(null);
        return TractionUrlGenerator.fullyQualify(urlgen, url);
      }

    @Override
    public default String getDataUrl()
      {
        // Directories have no data to serve, so they get no data URL.
        if (isDirectory())
          return null;
        return FileInfo.super.getDataUrl();
      }

    public default String getDetailsUrl(TractionUrlGenerator urlgen)
      {
        // A null generator is replaced by the current scope's generator, so callers may pass null.
        if (urlgen == null)
          urlgen = getContext().getCurrentScope().getCurrentUrlGenerator();
        return urlgen.fileDetails(this);
      }

    public default String getHistoryUrl(TractionUrlGenerator urlgen)
      {
        // Permission is checked first, so a user without history read access gets null rather than
        // a link.
        if (!getPermissions().canReadHistory())
          return null;
        if (urlgen == null)
          urlgen = getContext().getCurrentScope().getCurrentUrlGenerator();
        return urlgen.fileHistory(this);
      }

    @Override
    public String getPath();

    @SDL(ignore=true)
    public default ConfiguredElement getIconConfig()
      {
        // All directories share one folder icon configuration; files pick theirs by filename.
        if (isDirectory())
          return ServerConfiguration.getInstance().getServer().getFolderIconConfig();
        return ServerConfiguration.getInstance().getServer().getAttachmentIconConfig(getFilename());
      }

    @SDL(tag="icon.stylename")
    public default String getIconStyleName()
      {
        // Reads the "fa-icon" property of the configuration chosen by getIconConfig.
        return getIconConfig().getConfiguration().getProperty(ICON_CONFIGURATION_PROP_NAME_FONT_AWESOME_ICON);
      }

    @SDL(tag="icon.html.image", tagNamespace="icon")
    public default Icon getIcon(CJournalRequest jrequest)
      {
        // The icon is sized within the request's maximum dimensions; folders and files come from
        // separate server lookups.
        if (isDirectory())
          return ServerConfiguration.getInstance().getServer().getFolderIcon(CJournalRequest.getMaximumDimensions(jrequest));
        return ServerConfiguration.getInstance().getServer().getAttachmentIcon(
                                                            getFilename(), CJournalRequest.getMaximumDimensions(jrequest));
      }

    @SDL(tag="icon12.html.image", tagNamespace="icon12")
    public default Icon getIcon12()
      {
        if (isDirectory())
          return ServerConfiguration.getInstance().getServer().getFolderIcon12();
        return ServerConfiguration.getInstance().getServer().getAttachmentIcon12(getFilename());
      }

    @SDL(tag="iconthumbnail.html.image", tagNamespace="iconthumbnail")
    public default Icon getIconThumbnail(CJournalRequest jrequest)
      {
        if (isDirectory())
          return ServerConfiguration.getInstance().getServer().getFolderThumbnail(CJournalRequest.getMaximumDimensions(jrequest));
        return ServerConfiguration.getInstance().getServer().getAttachmentThumbnail(
                                                                getFilename(), CJournalRequest.getMaximumDimensions(jrequest));
      }


    @SDL(tag="thumbnail.html.image", tagNamespace="thumbnail")
    public default Icon getThumbnail(CJournalRequest jrequest)
      {
        // Directories are checked first; images then show their own image from getImage, and other
        // files get a generic thumbnail chosen by filename.
        if (isDirectory())
          return ServerConfiguration.getInstance().getServer().getFolderThumbnail(CJournalRequest.getMaximumDimensions(jrequest));
        else if (isImage())
          return getImage(jrequest);
        else
          return ServerConfiguration.getInstance().getServer().getAttachmentThumbnail(
                                                                getFilename(), CJournalRequest.getMaximumDimensions(jrequest));
      }

    public default String getStyleName()
      {
        // Style name comes from server configuration: one for folders, per-filename for files.
        if (isDirectory())
          return ServerConfiguration.getInstance().getServer().getFolderStyleName();
        return ServerConfiguration.getInstance().getServer().getAttachmentStyleName(getFilename());
      }

    /**
     * The version of this file.
     *
     * @return The version.
     */
    public default int getVersion()
      {
        // Defaults to 1 for implementations without versioning.
        return 1;
      }

    @Override
    public long getByteSize();

    @Override
    @SDL(ignore=true)
    public default long getApproximateByteSize()
      {
        // Defaults to the exact size when no cheaper estimate exists.
        return getByteSize();
      }

    @Override
    public String getFormattedSize();

    /**
     * Formats the raw byte count as a localised number via i18n, unlike getFormattedSize which
     * implementations define.
     */
    @Override
    public default String getFormattedByteSize() { return i18n.getFormattedNumber(getByteSize()); }

    @SDL(includePaths="file")
    public FileCollectionStats getDirectorySize();

    /**
     * Returns null if this file is a directory.
     */
    public default String getMimetype()
      {
        // The type is looked up from the file extension only, not the content.
        if (isDirectory())
          return null;
        return ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(getExtension());
      }

    @Override
    public default String getContentType()
      {
        // Mirrors getMimetype, so it is also null for directories.
        return getMimetype();
      }

    /**
     * Indicates if the file is in a WebDAV capable folder.
     *
     * @return True if the file is in a WebDAV capable folder.
     */
    public default boolean isWebDAV()
      {
        // Versioning, locking and check-out features below all default to unsupported, with empty
        // or null results.
        return false;
      }

    public default boolean isVersioned()
      {
        return false;
      }

    public default FileIterator getHistory()
      throws AuthenticationException, FileLoadFailedException
      {
        return FileIterator.EMPTY;
      }

    public default boolean isLockSupported()
      {
        return false;
      }

    public default boolean isLocked()
      {
        return false;
      }

    // The locks held on this file; empty if there are none.
    public default List<? extends Lock> getLocks()
      {
        // Returns an empty list rather than null, so getLockOwner can loop without a null check.
        return Collections.emptyList();
      }

    public default Lock getFirstLock()
      {
        return null;
      }

    public default boolean isVersionControlled()
      {
        return false;
      }

    public default String getVersionComment()
      {
        return null;
      }

    public default boolean isCheckOutSupported()
      {
        return false;
      }

    public default boolean isVersionControlSupported()
      {
        return false;
      }

    public default boolean isCheckedOut()
      {
        return false;
      }

    /**
     * The user that caused this file to be in the current
     * checked out state.
     *
     * @return The owning user or null.
     */
    public default User getCheckOutOwner()
      {
        return null;
      }

    /**
     * Returns the file's TractionId or null if not applicable.
     *
     * @return The file's TractionId or null if not applicable.
     */
    @SDL(recurse=false)
    public default TractionId getTractionId()
      {
        // Defaults to null; this is distinct from getEntryTractionId, which names the owning
        // entry.
        return null;
      }

    @SDL(tag="hasentry")
    public default boolean hasEntry()
      {
        // A file has an entry exactly when it carries an entry id.
        return getEntryTractionId() != null;
      }

    @SDL(recurse=false)
    public TractionId getEntryTractionId();

    /**
     * Has the same life cycle as a document.
     *
     * @return is Draft
     */
    public default boolean isDraft()
      {
        // Each life-cycle check is one bit of the status mask, so several, such as draft and
        // hidden, can hold at once.
        return hasStatus(Status.DRAFT);
      }

    /**
     * Has the same life cycle as a document.
     *
     * @return is Published
     */
    public default boolean isPublished()
      {
        return hasStatus(Status.PUBLISHED);
      }

    /**
     * Has the same life cycle as a document.
     *
     * @return is Hidden
     */
    public default boolean isHidden()
      {
        return hasStatus(Status.HIDDEN);
      }

    /**
     * Has the same life cycle as a document.
     *
     * @return isVisible
     */
    public default boolean isVisible()
      {
        // Visibility is just the negation of the hidden bit; no other status affects it.
        return !isHidden();
      }

    /**
     * Has the same life cycle as a document.
     *
     * @return is Entry Locked
     */
    public default boolean isEntryLocked()
      {
        return hasStatus(Status.LOCKED);
      }

    /**
     * Has the same life cycle as a document.
     *
     * @return is Entry Unlocked
     */
    public default boolean isEntryUnlocked()
      {
        // Negation of the locked bit; unrelated to the file locks returned by getLocks.
        return !isEntryLocked();
      }

    /**
     * Has the same life cycle as a document.
     *
     * @return is Historic
     */
    public default boolean isHistoric()
      {
        return hasStatus(Status.HISTORIC);
      }

    /**
     * Has the same life cycle as a document.
     *
     * @return isCurrent
     */
    public default boolean isCurrent()
      {
        // Negation of the historic bit.
        return !isHistoric();
      }

    /**
     * Whether the file's status mask includes the given status.
     *
     * @return true if the status is set
     */
    @SDL(ignore=true)
    public default boolean hasStatus(Status status) { return (0 != (getStatus() & status.getBitmask())); }

    public int getStatus();

    public default Set<Status> getStatuses()
      {
        // Expands the same mask into the set of statuses whose bits are set.
        return Status.statusMaskToStatuses(getStatus());
      }

    public default String getStatusDisplayName() { return Status.getDisplayName(getStatus()); }

    @Override
    public String getDocumentId();

    @Override
    public String getDocumentDisplayId();

    @Override
    public DocumentType getDocumentType();

    public default Proxy getProxy()
      {
        // Maps the document id to a proxy id, then resolves that id in this context.
        return Proxy.fromProxyId(getContext(), TractionProxyType.getProxyIdForTractionDocumentId(getDocumentId()));
      }

    public FilePermissions getPermissions();

    public default FileRef getFileRef()
      throws AuthenticationException
      {
        // Looks the file up by its display URL, not its direct URL.
        return getContext().getJournal().getFileRef(getDisplayURL(null));
      }

    @SDL(tag="isentrysharefolder", excludePaths="attachment.isentrysharefolder")
    public default boolean isEntryShareFolder()
      {
        // Without an owning entry there is no share folder to compare against.
        final TractionId fileEntryId = getEntryTractionId();
        if (fileEntryId == null)
          return false;
        // The share URL is always treated as a directory, while the direct URL gets a slash only
        // if isDirectory() is true; the two strings must then match exactly.
        final String shareUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(fileEntryId.getShareURL(null), () -> true);
        final String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
        return shareUrl.equals(directUrl);
      }

    @SDL(tag="isinentrysharefolder", excludePaths="attachment.isinentrysharefolder")
    public default boolean isInEntryShareFolder()
      {
        final TractionId fileEntryId = getEntryTractionId();
        if (fileEntryId == null)
          return false;
        final String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
        // True only for paths strictly below the entry's share URL, not the folder itself.
        return UrlUtil.isDescendantPath(fileEntryId.getShareURL(null), directUrl);
      }

    @SDL(tag="isorisinentrysharefolder", excludePaths="attachment.isorisinentrysharefolder")
    public default boolean isOrIsInEntryShareFolder()
      {
        final TractionId fileEntryId = getEntryTractionId();
        if (fileEntryId == null)
          return false;
        final String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
        // Like isInEntryShareFolder but also true for the share folder itself.
        return UrlUtil.isOrIsDescendantPath(fileEntryId.getShareURL(null), directUrl);
      }

    @SDL(tag="isprojectsharefolder", excludePaths="attachment.isprojectsharefolder")
    public default boolean isProjectShareFolder()
      {
        final Project project = getProject();
        // Files outside any project cannot be in a project share folder; the project checks below
        // mirror the entry checks.
        if (project == null)
          return false;
        final String shareUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(project.getShareURL(null), () -> true);
        final String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
        return shareUrl.equals(directUrl);
      }

    @SDL(tag="isinprojectsharefolder", excludePaths="attachment.isinprojectsharefolder")
    public default boolean isInProjectShareFolder()
      {
        final Project project = getProject();
        if (project == null)
          return false;
        final String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
        return UrlUtil.isDescendantPath(project.getShareURL(null), directUrl);
      }

    @SDL(tag="isorisinprojectsharefolder", excludePaths="attachment.isorisinprojectsharefolder")
    public default boolean isOrIsInProjectShareFolder()
      {
        final Project project = getProject();
        if (project == null)
          return false;
        final String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
        return UrlUtil.isOrIsDescendantPath(project.getShareURL(null), directUrl);
      }

    @SDL(ignore=true)
    public default boolean isDescriptionSupported()
      {
        // Descriptions need a project, and are not offered on an entry's own share folder.
        return getProject() != null && !isEntryShareFolder();
      }

    @SDL(ignore=true)
    public default User getLockOwner()
      {
        // Returns the owner of the first lock in list order, or null when there are none.
        for (Lock lock: getLocks())
          return lock.getOwner();
        return null;
      }

    @Override
    @SDL(ignore=true)
    public default Project getContainingProject()
      {
        // The containing project is simply this file's project.
        return getProject();
      }


    public default String getCurrentRequestUrl(TractionUrlGenerator urlgen)
      {
        // Once this file has been included in the response it is referred to by content-id URL
        // instead of its normal link.
        if (getContext().getIncludeManager().hasBeenIncludedInResponse(this))
          return UrlUtil.getContentIdUrl(getContentId());

        return getURL(urlgen);
      }


    @Override
    @SDL(ignore=true)
    public default boolean isVersionOfSameDocument(Document that)
      {
        // Only another File can be a version of this file.
        return that instanceof File && isVersionOfSameFile((File) that);
      }

    /**
     * Whether two File objects refer to the same file, where one of them may be a historic version of the other.
     *
     * @param that The other file.
     * @return true if they are the same file, even though they may be different versions of that file.
     */
    @SDL(ignore=true)
    public default boolean isVersionOfSameFile(File that)
      {
        // Null is never the same file.
        if (that == null)
          return false;

        this_is_the_same_file_check:
          {
            // Equal objects are the same file; breaking out of the block returns true.
            if (this.equals(that))
              break this_is_the_same_file_check;

            // Only this file's history is searched, and only when the other is historic, so
            // argument order matters: a.isVersionOfSameFile(b) may differ from
            // b.isVersionOfSameFile(a).
            if (that.isHistoric() && this.isVersionControlled())
              try
                {
                  for (FileIterator versions = this.getHistory(); versions.hasNext(); )
                    if (that.equals(versions.next()))
                      break this_is_the_same_file_check;

                  // History exhausted without a match means a different file.
                  return false;
                }
              catch (AuthenticationException | FileLoadFailedException e)
                {
                  // If the history cannot be loaded, the warning is logged and the method falls
                  // through to the equality test.
                  Debug.logWarning(Debug.sdk, e, "Unable to retrieve version history for " + this);
                }

            // Reached when the history scan did not run or failed; since equality was already
            // false above, this returns false.
            return this.equals(that);
          }

        return true;
      }

    /**
     * Does the file's name match a pattern?
     *
     * @param pattern The pattern to match against. If null, return true
     * @return true if the name matches the pattern
     */
    @SDL(ignore=true)
    @Beta
    public default boolean fileNameMatches(Pattern pattern)
      {
        // A null pattern accepts every name.
        if (pattern == null)
          return true;
        // matches() needs the whole filename to match, so ".*\\.pdf" accepts "report.pdf" but
        // "pdf" does not.
        return pattern.matcher(getFilename()).matches();
      }


    @SDL(tag="metadata.json", newScope=true, attributesAsNewScopeVariables=true)
    public void writeMetadataJSON(PrintWriter out)
      throws IOException;


    @SDL(ignore=true)
    public Map<String, Object> getMetadata();


    @Override
    @SDL(ignore=true)
    @Beta
    public UnifiedSearchResult<? extends File> getUnifiedSearchResult();


    @Override
    @SDL(ignore=true)
    @Beta
    public boolean isSearchActive();


    @Override
    @SDL(ignore=true)
    @Beta
    public boolean isSearchHit();

    @SDL(tag="send")
    public default void send()
      {
        // Registers this file with the include manager, the same manager getCurrentRequestUrl asks
        // whether the file is already included.
        getContext().getIncludeManager().registerFileInResponse(this);
      }

    @SDL(recurse=false, includePaths="file")
    public default Attachment getAttachment()
      {
        // Returns this object cast to Attachment when it is one, otherwise null.
        return this instanceof Attachment ? (Attachment) this : null;
      }

    @SDL(tag = "include", includePaths = "file,attachment",
        aliases = "file.include:file.print;attachment.include:attachment.print")
    @Beta
    public default void print(@SDL(argumentFormula = "attribute:charset") Charset charset,
        @SDL(argumentFormula = "attribute:maxAge") Duration maxAge, PrintWriter out)
        throws IOException
      {
        // Delegates output to the include manager with the given charset and cache age; the
        // aliases tie the include and print tag names for both file and attachment paths.
        getContext().getIncludeManager().printFile(this, charset, maxAge, out);
      }
  }
