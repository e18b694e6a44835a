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
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@SDL(tag = "file")
public interface File extends FileInfo, Comparable<File>, Document {

  /**
   * Path segments used to build the repository URL constants below. The project share and entry
   * share roots are both "share".
   */
  String URL_PATH_COMPONENT_JOURNAL_FILE_REPOSITORY_ROOT = "db";
  String URL_PATH_COMPONENT_ATTACHMENTS_REPOSITORY_ROOT = "attachments";
  String URL_PATH_COMPONENT_PROJECT_SHARE_REPOSITORY_ROOT = "share";
  String URL_PATH_COMPONENT_TEMP_ROOT = "drafts";
  String URL_PATH_COMPONENT_HISTORY_REPOSITORY_ROOT = "history";
  String URL_PATH_COMPONENT_ARCHIVE_REPOSITORY_ROOT = "archive";
  String URL_PATH_COMPONENT_ENTRY_SHARE_REPOSITORY_ROOT = "share";
  /**
   * Derived paths: "/db" for the file form and "/db/" for the directory form. The attachments root
   * becomes "/db/attachments" and "/db/attachments/".
   */
  String URL_PATH_JOURNAL_FILE_REPOSITORY_FILE = '/' + URL_PATH_COMPONENT_JOURNAL_FILE_REPOSITORY_ROOT;
  String URL_PATH_JOURNAL_FILE_REPOSITORY_DIRECTORY = URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + '/';
  String URL_PATH_ATTACHMENTS_REPOSITORY_FILE = URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + '/' + URL_PATH_COMPONENT_ATTACHMENTS_REPOSITORY_ROOT;
  String URL_PATH_ATTACHMENTS_REPOSITORY_DIRECTORY = URL_PATH_ATTACHMENTS_REPOSITORY_FILE + '/';
  /**
   * Project share under the journal repository: "/db/share" and "/db/share/".
   */
  String URL_PATH_PROJECT_SHARE_REPOSITORY_FILE = URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + '/' + URL_PATH_COMPONENT_PROJECT_SHARE_REPOSITORY_ROOT;
  String URL_PATH_PROJECT_SHARE_REPOSITORY_DIRECTORY = URL_PATH_PROJECT_SHARE_REPOSITORY_FILE + '/';
  /**
   * Drafts root: "/db/drafts" and "/db/drafts/".
   */
  String URL_PATH_TEMP_FILE = URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + '/' + URL_PATH_COMPONENT_TEMP_ROOT;
  String URL_PATH_TEMP_DIRECTORY = URL_PATH_TEMP_FILE + '/';
  /**
   * File-system project share sits at the top level as "/share", not under "/db".
   */
  String URL_PATH_FS_PROJECT_SHARE_REPOSITORY_FILE = "/share";
  String URL_PATH_FS_PROJECT_SHARE_REPOSITORY_DIRECTORY = URL_PATH_FS_PROJECT_SHARE_REPOSITORY_FILE + '/';

  /**
   * History root "/db/history/" and archive root "/db/archive/". Each pair differs only by the
   * trailing slash that marks the directory form.
   */
  String URL_PATH_HISTORY_FILE = URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + '/' + URL_PATH_COMPONENT_HISTORY_REPOSITORY_ROOT;
  String URL_PATH_HISTORY_DIRECTORY = URL_PATH_HISTORY_FILE + '/';
  String URL_PATH_ARCHIVE_FILE = URL_PATH_JOURNAL_FILE_REPOSITORY_FILE + '/' + URL_PATH_COMPONENT_ARCHIVE_REPOSITORY_ROOT;
  String URL_PATH_ARCHIVE_DIRECTORY = URL_PATH_ARCHIVE_FILE + '/';

  @Override
  Context getContext();

  /**
   * By default nothing is a root; only implementations that override this report true.
   */
  default boolean isRoot() {
    return false;
  }

  @SDL(ignore=true)
  default boolean isFile() {
    // Anything that is not a directory counts as a file, so the two are always exact opposites.
    return !isDirectory();
  }

  /**
   * Gets the contents of this file, assuming that this file is a directory.
   *
   * @see File#getChildren(FileRequest)
   */
  default FileIterator getChildren() throws FileLoadFailedException {
    // Uses a plain request bound to this file's context.
    return getChildren(new SimpleFileRequest(getContext()));
  }

  FileIterator getChildren(FileRequest<File> request) throws FileLoadFailedException;

  /**
   * For files that are versions of other files (historic versions),
   * this accesses the parent (current version).
   */
  @SDL(recurse=false)
  File getParent() throws AuthenticationException, DocumentLoadFailedException;

  @SDL(recurse=false)
  default Entry getEntry(CJournalRequest jrequest, @SDL(argumentFormula = "attribute:type") String type) throws AuthenticationException, JournalException {
    // The "case null" label lets a null type select the owning entry instead of throwing. Any
    // unknown type does the same.
    return switch (type) {
      case "description", "desc" -> getDescriptionEntry(jrequest);
      case null, default -> getOwningEntry(jrequest);
    };
  }

  @SDL(recurse=false)
  default Entry getOwningEntry(CJournalRequest jrequest) throws AuthenticationException, JournalException {
    // Files with no owning entry return null without calling the journal.
    TractionId id = getEntryTractionId();
    if (id == null) {
      return null;
    }
    return getContext().getJournal().getEntry(id, jrequest);
  }

  @SDL(tag = "hasdescriptionentry")
  boolean hasDescriptionEntry();

  @SDL(recurse=false)
  Entry getDescriptionEntry(CJournalRequest jrequest) throws AuthenticationException, JournalException;

  Project getProject();

  /**
   * @return true if this file represents a File that actually exists (or will exist on check-in).
   * SDK implementers can use this to indicate whether this is an actual representation
   * or whether the Value of this interface should be considered null.
   */
  @Override
  boolean isValid();

  @Override
  String getFilename();

  /**
   * Returns the filename that will be used upon upload.
   * This may be different from getFilename in file creation/upload form updates.
   *
   * @return filename
   */
  default String getUploadFilename() {
    return getFilename();
  }

  @Override
  String getDescription();

  default User getOwner() {
    return null;
  }

  @Override
  Date getLastModified();

  @Override
  @SDL(ignore=true)
  default Date getDateCreated() {
    // Without a separate creation date, the creation date reports the last-modified date.
    return getLastModified();
  }

  @Override
  @SDL(ignore=true)
  default Date getDateLastModified() {
    return getLastModified();
  }

  default User getLastModifiedBy() {
    return null;
  }

  default User getCreatedBy() {
    return null;
  }

  /**
   * @see com.bralatix.sdk.File#getDisplayURL(com.bralatix.sdk.TractionUrlGenerator)
   */
  @Override
  default String getURL(TractionUrlGenerator urlgen) {
    // A null generator falls back to the direct URL rather than failing.
    if (urlgen == null) {
      return getDirectURL(null);
    }
    return urlgen.file(this);
  }

  @Override
  default String getEmbeddingURL(TractionUrlGenerator urlgen) {
    return getDirectURL(urlgen);
  }

  /**
   * Gets an URL to this File that can be displayed to a user.
   * If the file is a ZIP file, this will generate your configured
   * file unzip URL.
   */
  String getDisplayURL(TractionUrlGenerator urlgen);

  /**
   * Gets an URL that directly points to this file in the file system.
   * This URL is not generally something that a user could open in the browser,
   * but something that can be consumed by HTTP clients.
   */
  @Override
  String getDirectURL(TractionUrlGenerator urlgen);

  default String getDownloadURL(TractionUrlGenerator urlgen) {
    // The direct URL is built with a null generator, so the form URL stays unqualified.
    // fullyQualify then applies urlgen once to the whole string, giving form action +
    // "?type=downloadfile&url=" + direct URL.
    String url = TractionUrlGenerator.getReadOnlyFormAction(null)
        + "?type=downloadfile"
        + "&url=" + getDirectURL(null);
    return TractionUrlGenerator.fullyQualify(urlgen, url);
  }

  @Override
  default String getDataUrl() {
    // Directories have no data URL and yield null.
    if (isDirectory()) {
      return null;
    }
    return UrlUtil.getDataUrl(this);
  }

  /**
   * Generates a URL for viewing details about this file.
   */
  default String getDetailsUrl(TractionUrlGenerator urlgen) {
    // A null generator is replaced by the current scope's generator, so this always returns the
    // generator's details URL.
    if (urlgen == null) {
      urlgen = getContext().getCurrentScope().getCurrentUrlGenerator();
    }
    return urlgen.fileDetails(this);
  }

  /**
   * If the user can read this file's history,
   * generates a URL that allows them to view the file's history.
   * Otherwise, returns null.
   */
  default String getHistoryUrl(TractionUrlGenerator urlgen) {
    // The permission is checked before any generator is resolved. Users without history access get
    // null, and the scope is never consulted.
    if (getPermissions().canReadHistory()) {
      if (urlgen == null) {
        urlgen = getContext().getCurrentScope().getCurrentUrlGenerator();
      }
      return urlgen.fileHistory(this);
    }
    return null;
  }

  @Override
  String getPath();

  /**
   * Gets the icon configuration for this Folder or Attachment.
   * SDL applications should use getIcon*() methods instead of this one.
   */

  @SDL(ignore=true)
  default ConfiguredElement getIconConfig() {
    // Folders share one icon configuration; attachments pick theirs by filename.
    if (isDirectory()) {
      return ServerConfiguration.getInstance().getServer().getFolderIconConfig();
    } else {
      return ServerConfiguration.getInstance().getServer().getAttachmentIconConfig(getFilename());
    }
  }
  
  /**
   * This replaces image based icons. An SDL application could render an icon using either a Icon12   or Icon methods below, or using the
   * font-awesome icon classes.
   * The lighter weight method is to use the stylename to add the appropriate icon class to the page HTML. For this to work, the ServerConfiguration 
   * for each given  attachment type must be configured with a propery named 'fa-icon' eg
   * 
Image.Folder.12 = folder
Image.Folder.28 = folder
Image.shortcutext = url-link-alt

Image.FILE_PDF.12 = file-pdf
Image.FILE_PDF.28 = file-pdf

Image.FILE_DOCS.12 = file-word
Image.FILE_DOCS.28 = file-word
Image.FILE_DOC.12 = file-word
Image.FILE_DOC.28 = file-word
Image.FILE_DOCX.12 = file-word
Image.FILE_DOCX.28 = file-word
Image.FILE_DOT.12 = file-word
Image.FILE_DOT.28 = file-word

Image.FILE_XLS.12 = file-excel
Image.FILE_XLS.28 = file-excel
Image.FILE_XLS.12 = file-excel
Image.FILE_XLS.28 = file-excel
Image.FILE_XLSX.12 = file-excel
Image.FILE_XLSX.28 = file-excel
Image.FILE_CSV.12 = file-excel
Image.FILE_CSV.28 = file-excel
Image.FILE_TSV.12 = file-excel
Image.FILE_TSV.28 = file-excel
Image.FILE_JMP.12 = file-excel
Image.FILE_JMP.28 = file-excel

Image.FILE_PPT.12 = file-powerpoint
Image.FILE_PPT.28 = file-powerpoint
Image.FILE_PPTX.12 = file-powerpoint
Image.FILE_PPTX.28 = file-powerpoint

Image.FILE_TXT.12 = file-code
Image.FILE_TXT.28 = file-code
Image.FILE_TEXT.12 = file-code
Image.FILE_TEXT.28 = file-code
Image.FILE_JS.12 = file-code
Image.FILE_JS.28 = file-code
Image.FILE_CSS.12 = file-code
Image.FILE_CSS.28 = file-code


Image.WMVVIDEO.12 = file-video
Image.WMVVIDEO.28 = file-video
Image.MPGVIDEO.12 = file-video
Image.MPGVIDEO.28 = file-video
Image.MOVVIDEO.12 = file-video
Image.MOVVIDEO.28 = file-video
Image.AVI.12 = file-video
Image.AVI.28 = file-video

Image.ZIP.12 = file-archive
Image.ZIP.28 = file-archive
Image.ZIPHD.12 = file-archive
Image.ZIPHD.28 = file-archive



   **/
  @SDL(tag="icon.stylename")
  @Beta
  default String getIconStyleName() {
    // Reads the "fa-icon" property from the icon configuration described above.
    return getIconConfig().getConfiguration().getProperty("fa-icon"); 
  }

  @SDL(tag="icon.html.image", tagNamespace="icon")
  default Icon getIcon(CJournalRequest jrequest) {
    if (isDirectory()) {
      // The maximum dimensions come from the request and size the returned icon.
      return ServerConfiguration.getInstance().getServer().getFolderIcon(CJournalRequest.getMaximumDimensions(jrequest));
    } else {
      return ServerConfiguration.getInstance().getServer().getAttachmentIcon(getFilename(), CJournalRequest.getMaximumDimensions(jrequest));
    }
  }

  @SDL(tag="icon12.html.image", tagNamespace="icon12")
  default Icon getIcon12() {
    if (isDirectory()) {
      return ServerConfiguration.getInstance().getServer().getFolderIcon12();
    } else {
      return ServerConfiguration.getInstance().getServer().getAttachmentIcon12(getFilename());
    }
  }

  @SDL(tag="iconthumbnail.html.image", tagNamespace="iconthumbnail")
  default Icon getIconThumbnail(CJournalRequest jrequest) {
    if (isDirectory()) {
      return ServerConfiguration.getInstance().getServer().getFolderThumbnail(CJournalRequest.getMaximumDimensions(jrequest));
    } else {
      return ServerConfiguration.getInstance().getServer().getAttachmentThumbnail(getFilename(), CJournalRequest.getMaximumDimensions(jrequest));
    }
  }

  @SDL(tag="thumbnail.html.image", tagNamespace="thumbnail")
  default Icon getThumbnail(CJournalRequest jrequest) {
    if (isDirectory()) {
      return ServerConfiguration.getInstance().getServer().getFolderThumbnail(CJournalRequest.getMaximumDimensions(jrequest));
    }
    // Images use their own content as the thumbnail; other files fall back to the configured
    // attachment thumbnail.
    if (isImage()) {
      return getImage(jrequest);
    }
    return ServerConfiguration.getInstance().getServer().getAttachmentThumbnail(getFilename(), CJournalRequest.getMaximumDimensions(jrequest));
  }

  default String getStyleName() {
    if (isDirectory()) {
      return ServerConfiguration.getInstance().getServer().getFolderStyleName();
    } else {
      return ServerConfiguration.getInstance().getServer().getAttachmentStyleName(getFilename());
    }
  }

  /**
   * Defaults for unversioned files: version 1, empty history, no locks, no check-out.
   */
  default int getVersion() {
    return 1;
  }

  @Override
  long getByteSize();
  
  @Override
  @SDL(ignore=true)
  default long getApproximateByteSize() {
    return getByteSize();
  }

  @Override
  String getFormattedSize();

  @Override
  default String getFormattedByteSize() {
    // The raw byte count formatted as a number, unlike getFormattedSize.
    return i18n.getFormattedNumber(getByteSize());
  }

  @SDL(includePaths = "file")
  FileCollectionStats getDirectorySize();

  /**
   * Gets the MIME type associated with this item's file extension.
   * 
   * @return The MIME type or null if this file is a directory.
   */
  default String getMimetype() {
    // Directories have no MIME type; files are looked up by extension only.
    if (isDirectory()) {
      return null;
    } else {
      return ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(getExtension());
    }
  }

  @Override
  default String getContentType() {
    return getMimetype();
  }

  default boolean isWebDAV() {
    return false;
  }

  default boolean isVersioned() {
    return false;
  }

  default FileIterator getHistory() throws AuthenticationException, FileLoadFailedException {
    return FileIterator.EMPTY;
  }

  default boolean isLockSupported() {
    return false;
  }

  default boolean isLocked() {
    return false;
  }

  default Iterable<? extends Lock> getLocks() {
    return Collections.emptyList();
  }

  default boolean isVersionControlled() {
    return false;
  }

  default String getVersionComment() {
    return null;
  }

  default boolean isCheckOutSupported() {
    return false;
  }

  default boolean isVersionControlSupported() {
    return false;
  }

  default boolean isCheckedOut() {
    return false;
  }

  default User getCheckOutOwner() {
    return null;
  }

  @SDL(recurse=false)
  default TractionId getTractionId() {
    return null;
  }

  @SDL(tag = "hasentry")
  default boolean hasEntry() {
    // A file has an entry exactly when it carries an entry id.
    return getEntryTractionId() != null;
  }

  @SDL(recurse=false)
  TractionId getEntryTractionId();

  /**
   * Shorthand for {@code hasStatus(Status.DRAFT)}.
   */
  default boolean isDraft() {
    return hasStatus(Status.DRAFT);
  }

  /**
   * Shorthand for {@code hasStatus(Status.PUBLISHED)}.
   */
  default boolean isPublished() {
    return hasStatus(Status.PUBLISHED);
  }

  default boolean isHidden() {
    return hasStatus(Status.HIDDEN);
  }

  default boolean isVisible() {
    return !isHidden();
  }

  default boolean isEntryLocked() {
    return hasStatus(Status.LOCKED);
  }

  default boolean isEntryUnlocked() {
    return !isEntryLocked();
  }

  default boolean isHistoric() {
    return hasStatus(Status.HISTORIC);
  }

  default boolean isCurrent() {
    return !isHistoric();
  }

  @SDL(ignore=true)
  default boolean hasStatus(Status status) {
    // The status is a bitmask, so several statuses can hold at once. A file is "hidden" when that
    // bit is set, whatever other bits are set.
    int status_mask = getStatus();
    return ((status_mask & status.getBitmask()) != 0);
  }

  int getStatus();

  default Set<Status> getStatuses() {
    return Status.statusMaskToStatuses(getStatus());
  }

  default String getStatusDisplayName() {
    return Status.getDisplayName(getStatus());
  }

  @Override
  String getDocumentId();

  @Override
  String getDocumentDisplayId();

  @Override
  DocumentType getDocumentType();

  default Proxy getProxy() {
    // The proxy is derived from the document id, so files with equal document ids map to the same
    // proxy.
    return Proxy.fromProxyId(getContext(), TractionProxyType.getProxyIdForTractionDocumentId(getDocumentId()));
  }

  FilePermissions getPermissions();

  default FileRef getFileRef() throws AuthenticationException {
    // The file ref is resolved from the display URL, not the direct URL.
    return getContext().getJournal().getFileRef(getDisplayURL(null), getContext());
  }

  @SDL(tag="isentrysharefolder", excludePaths="attachment.isentrysharefolder")
  default boolean isEntryShareFolder() {
    TractionId fileEntryId = getEntryTractionId();
    if (fileEntryId == null) {
      return false;
    }
    // The share URL is always given a trailing slash, but the direct URL gets one only when this
    // is a directory. So only the folder "/db/share/x/" can match, never a plain file at
    // "/db/share/x".
    String shareUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(fileEntryId.getShareURL(null), () -> true);
    String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
    if (shareUrl.equals(directUrl)) {
      return true;
    }
    return false;
  }

  @SDL(tag="isinentrysharefolder", excludePaths="attachment.isinentrysharefolder")
  default boolean isInEntryShareFolder() {
    TractionId fileEntryId = getEntryTractionId();
    if (fileEntryId == null) {
      return false;
    }
    String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
    // Strict descendant: the share folder itself is excluded here. The "isOrIs" variant below
    // includes it.
    if (UrlUtil.isDescendantPath(fileEntryId.getShareURL(null), directUrl)) {
      return true;
    }
    return false;
  }

  @SDL(tag="isorisinentrysharefolder", excludePaths="attachment.isorisinentrysharefolder")
  default boolean isOrIsInEntryShareFolder() {
    TractionId fileEntryId = getEntryTractionId();
    if (fileEntryId == null) {
      return false;
    }
    String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
    // True for the entry share folder itself and for anything beneath it.
    if (UrlUtil.isOrIsDescendantPath(fileEntryId.getShareURL(null), directUrl)) {
      return true;
    }
    return false;
  }

  @SDL(tag="isprojectsharefolder", excludePaths="attachment.isprojectsharefolder")
  default boolean isProjectShareFolder() {
    Project project = getProject();
    if (project == null) {
      return false;
    }
    // Same matching as the entry share check, against the project's share URL.
    String shareUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(project.getShareURL(null), () -> true);
    String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
    if (shareUrl.equals(directUrl)) {
      return true;
    }
    return false;
  }

  @SDL(tag="isinprojectsharefolder", excludePaths="attachment.isinprojectsharefolder")
  default boolean isInProjectShareFolder() {
    Project project = getProject();
    if (project == null) {
      return false;
    }
    String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
    // Strict descendant of the project share folder; the folder itself is excluded.
    if (UrlUtil.isDescendantPath(project.getShareURL(null), directUrl)) {
      return true;
    }
    return false;
  }

  @SDL(tag="isorisinprojectsharefolder", excludePaths="attachment.isorisinprojectsharefolder")
  default boolean isOrIsInProjectShareFolder() {
    Project project = getProject();
    if (project == null) {
      return false;
    }
    String directUrl = UrlUtil.ensureTrailingSlashIfDirectoryPath(getDirectURL(null), this::isDirectory);
    // True for the project share folder itself and for anything beneath it.
    if (UrlUtil.isOrIsDescendantPath(project.getShareURL(null), directUrl)) {
      return true;
    }
    return false;
  }

  @SDL(ignore=true)
  default boolean isDescriptionSupported() {
    // descriptions only supported for project files that aren't the entry share folder.
    if (getProject() != null && (!isEntryShareFolder())) {
      return true;
    } else {
      return false;
    }
  }

  @SDL(ignore=true)
  default User getLockOwner() {
    // Returns only the first lock's owner, or null when there are no locks.
    for (Lock lock : getLocks()) {
      return lock.getOwner();
    }
    return null;
  }

  @Override
  @SDL(ignore=true)
  default Project getContainingProject() {
    return getProject();
  }

  default String getCurrentRequestUrl(TractionUrlGenerator urlgen) {
    // Once this file has been sent inline, links point at the embedded content id instead of
    // fetching it again.
    if (getContext().getIncludeManager().hasBeenIncludedInResponse(this)) {
      return UrlUtil.getContentIdUrl(getContentId());
    } else {
      return getURL(urlgen);
    }
  }

  @Override
  @SDL(ignore=true)
  default boolean isVersionOfSameDocument(Document other) {
    // Non-file documents are never versions of a file.
    if (other instanceof File) {
      if (isVersionOfSameFile((File) other)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this file is the same file as another file,
   * including file versions.
   * 
   * This is different from comparing this file to the other one with Object.equals:
   * Object.equals returns true if both files have the same dbid,
   * so that two different history versions of a single file (with the same dbid) are equal according to Object.equals.
   * This method will return true for if both versions represent the same file,
   * and false for two equal File versions of two different files.
   */
  @SDL(ignore=true)
  default boolean isVersionOfSameFile(File other) {
    if (other == null) {
      return false;
    }
    if (equals(other)) {
      return true;
    }
    // The history is walked only when the other file is historic and this one is version
    // controlled. If the history cannot be loaded, the failure is logged and the versions are
    // treated as non-matching.
    if (other.isHistoric() && this.isVersionControlled()) {
      try {
        FileIterator versions = getHistory();
        while (versions.hasNext()) {
          if (other.equals(versions.next())) {
            return true;
          }
        }
      }
      catch (AuthenticationException | FileLoadFailedException e) {
        Debug.logWarning(Debug.sdk, e, "Unable to retrieve version history for " + this);
      }
    }
    // always returns false.
    return equals(other);
  }

  @SDL(ignore=true)
  @Beta
  default boolean fileNameMatches(Pattern pattern) {
    // A null pattern accepts every filename. Otherwise the whole filename must match, not just a
    // part of it.
    if (pattern == null) {
      return true;
    } else {
      return pattern.matcher(getFilename()).matches();
    }
  }

  @SDL(tag = "metadata.json", newScope = true, attributesAsNewScopeVariables = true)
  void writeMetadataJSON(PrintWriter out) throws IOException;

  @SDL(ignore=true)
  Map<String, Object> getMetadata();

  @Override
  @SDL(ignore=true)
  @Beta
  UnifiedSearchResult<? extends File> getUnifiedSearchResult();

  @Override
  @SDL(ignore=true)
  @Beta
  boolean isSearchActive();

  @Override
  @SDL(ignore=true)
  @Beta
  boolean isSearchHit();

  /**
   * Registers this file with the containing response to be sent inline
   * with the response.
   */
  @SDL(tag = "send")
  default void send() {
    // Registers this file with the response so that getCurrentRequestUrl switches to the
    // content-id URL.
    getContext().getIncludeManager().registerFileInResponse(this);
  }

  @SDL(recurse=false, includePaths = "file")
  default Attachment getAttachment() {
    // Returns null for files that are not attachments, such as folders.
    if (this instanceof Attachment) {
      return (Attachment) this;
    }
    return null;
  }

  /**
   * Result of a file load. Each subclass below wraps either the loaded file or the reason the load
   * failed.
   */
  interface FileLoadAttempt extends DocumentLoadAttempt<File> {
    @Override
    File get() throws AuthenticationException, DocumentLoadFailedException;
  }

  /**
   * Successful result from attempting to load a file.
   */
  final class SuccessfulFileLoadAttempt
  extends SuccessfulDocumentLoadAttempt<File>
  implements FileLoadAttempt {
    public SuccessfulFileLoadAttempt(File file) {
      super(file);
    }
  }

  /**
   * Unsuccessful result from attempting to load file due to a user not having permission to access the file.
   */
  final class NotAllowedFileLoadAttempt
  extends NotAllowedDocumentLoadAttempt<File>
  implements FileLoadAttempt {
    public NotAllowedFileLoadAttempt(AuthenticationException e) {
      super(e);
    }
  }

  /**
   * Unsuccessful result from attempting to load a file
   * due to a {@link DocumentLoadFailedException}.
   */
  final class FailedFileLoadAttempt
  extends FailedDocumentLoadAttempt<File>
  implements FileLoadAttempt {
    public FailedFileLoadAttempt(DocumentLoadFailedException e) {
      super(e);
    }
  }

  /**
   * Unsuccessful result from attempting to load a file
   * due to another (runtime) exception.
   */
  final class ErrorFileLoadAttempt
  extends ErrorDocumentLoadAttempt<File>
  implements FileLoadAttempt {
    public ErrorFileLoadAttempt(RuntimeException e) {
      super(e);
    }
  }

}
