/*
 * Models one file or directory on a Slide WebDAV store, answering most metadata (directory flag,
 * size, dates, locks, version and named properties) from the wrapped WebDAV resource and deriving
 * name, project, parent and entry id from the stored path. When a remote server is set it prefixes
 * absolute paths in URLs and identifiers, and the parent is fetched through the journal's file
 * repository; otherwise the parent comes from the context's journal. The parent is resolved lazily
 * and kept in a Parent holder that also memoizes whether children may use the file metadata cache.
 * Child listing streams the wrapped child resources, narrows them with a predicate built from the
 * request's search expression by the nested builder, and leaves any part of the search that
 * predicate cannot express to the request's own filter. History is read with a WebDAV report, then
 * sorted and numbered by modification date.
 */
package tsi.file.webdav.slide;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.file.FileFilterBuilder;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.iter.CollectionFileIterator;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterProcessor;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.FileSort;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AbstractFileType;

import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.util.IconUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * Children produced by getChildren are always built as SlideClientFile, whatever the concrete
 * subclass of the listing file.
 */
public abstract class AbstractSlideClientFile extends AbstractFileInternal {
   public static final String INITIAL_VERSION_COMMENT = "INITIAL VERSION.";
   public static final String AUTO_VERSION_COMMENT = "CREATED BY AUTO-VERSIONING.";
   /**
    * Names of WebDAV properties read through the resource wrapper; the getters below pass the same
    * strings as literals, so any rename here must be matched there.
    */
   public static final String PROP_NAME_COMMENT = "comment";
   public static final String PROP_NAME_UPLOAD_FILENAME = "uploadname";
   public static final String PROP_NAME_DESCRIPTION = "description";
   public static final String PROP_NAME_OWNER = "owner";
   public static final String PROP_NAME_CREATOR = "creationuser";
   public static final String PROP_NAME_MODIFIER = "modificationuser";
   public static final String PROP_NAME_AUTO_VERSION = "auto-version";
   public static final String PROP_NAME_CHECKED_OUT = "checked-out";
   public static final String PROP_NAME_VERSION_HISTORY = "version-history";
   /**
    * Null for a file on the local store; otherwise a prefix joined to absolute paths and used for
    * the parent lookup, and it makes getEntryTractionId return null.
    */
   private final String remoteServer;
   /**
    * Server-relative path, never null; "/" is the root, and directory paths may end in "/".
    */
   private final String filePath;
   private final WebdavResourceWrapper resourceWrapper;
   /**
    * Carried into the journal requests for the remote parent lookup and for status, and handed on
    * to every child created by getChildren.
    */
   protected final boolean draftModeRequested;
   /**
    * Null until first needed unless the constructor got a parent; once set, a Parent holding a
    * null file stands for "no parent" so the lookup is not repeated.
    */
   private Parent parent;

   /**
    * Reads the server property on every call; self-induced contexts bypass it through
    * shouldUseChildrenCache.
    */
   public static final boolean useChildrenCache() {
      return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults().getBooleanProperty("webdav_directory_listing_cache");
   }

   private static final boolean useFileMetadataCacheForChildren() {
      return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults().getBooleanProperty("file_metadata_cache");
   }

   /**
    * A trailing slash is dropped before the path is stripped, so a directory path "/a/b/" is
    * treated like "/a/b"; the root "/" has no name and yields null.
    */
   protected static final String getFilenameFromPath(final String filePath) {
      if (filePath.equals("/")) {
         return null;
      } else {
         return filePath.charAt(filePath.length() - 1) == '/'
                ? JavaFileUtil.stripPath(filePath.substring(0, filePath.length() - 1))
                : JavaFileUtil.stripPath(filePath);
      }
   }

   /**
    * Appends "/" only when the path is non-null, lacks one, and the resource reports a directory;
    * for a directory at "/a/b" this gives "/a/b/", while null and file paths come back unchanged.
    */
   private static final String ensureTrailingSlashForDirectory(
      final String path,
      final WebdavResourceWrapper resource
   ) {
      return path != null && !path.endsWith("/") && resource.isDirectory() ? path + "/" : path;
   }

   /**
    * Package-private; a null parent defers the parent lookup to getParentWrapper, and most methods
    * dereference resourceWrapper without a null check.
    */
   AbstractSlideClientFile(
      final Context_ ctx,
      final String filePath,
      final String remoteServer,
      final WebdavResourceWrapper resourceWrapper,
      final File parent,
      final boolean draftModeRequested,
      final SearchResult<?> searchResult,
      final boolean searchActive
   ) {
      super(ctx, searchResult, searchActive);
      // getFilename, getParentRelativeUrl, slideUrl and getIdentifierString all dereference the
      // path, so a null is rejected here rather than later.
      Objects.requireNonNull(filePath, "file path");
      this.remoteServer = remoteServer;
      this.filePath = filePath;
      this.resourceWrapper = resourceWrapper;
      // A supplied parent is wrapped directly so getParent needs no journal lookup.
      if (parent != null) {
         this.parent = new Parent(parent);
      }

      this.draftModeRequested = draftModeRequested;
   }

   @Override
   public final DocumentType getDocumentType() {
      return AbstractFileType.getDocumentIdForAnyFile(this).getType();
   }

   @Override
   public boolean isDirectory() {
      return this.resourceWrapper.isDirectory();
   }

   @Override
   public File getParent() throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException {
      return this.getParentWrapper().getFile();
   }

   /**
    * Memoizes the Parent on first call; later calls, including those that resolved to no parent,
    * reuse it.
    */
   private final Parent getParentWrapper() throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException {
      if (this.parent == null) {
         this.parent = this.getParentImpl();
      }

      return this.parent;
   }

   private final Parent getParentImpl() throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException {
      // Null only for the root path, which has no parent.
      String parentUrl = this.getParentRelativeUrl();
      if (parentUrl == null) {
         return new Parent(null);
      } else {
         Context context = this.getContext();
         File parentFile;
         // Remote files look the parent up by the fully qualified URL with draft preview mode
         // applied; local files use the context journal with a clean request and do not set draft
         // mode.
         if (this.remoteServer != null) {
            JournalRequest jrequest = context.createCleanJournalRequest();
            jrequest.setDraftPreviewMode(this.draftModeRequested);
            parentFile = ServerAdmin.getJournalInfo().getFileRepository().getFile(jrequest, this.remoteServer + parentUrl, null, false);
         } else {
            parentFile = context.getJournal().getFile(parentUrl, context.createCleanJournalRequest());
         }

         return new Parent(parentFile);
      }
   }

   @Override
   public boolean isValid() {
      return this.resourceWrapper.isValid();
   }

   final WebdavResourceWrapper getResourceWrapper() {
      return this.resourceWrapper;
   }

   @Override
   public Project getProject() {
      // The project is derived from the path alone, and an invalid project becomes null.
      return HasBasicProperties.invalidToNull(getProjectFromFilePath(this.filePath, null));
   }

   @Override
   public String getFilename() {
      return getFilenameFromPath(this.filePath);
   }

   @Override
   public String getUploadFilename() {
      // Falls back to the path-derived filename when the uploadname property is null, empty or
      // whitespace.
      return (String)StringUtils.defaultIfBlank(this.getProperty("uploadname"), this.getFilename());
   }

   @Override
   public String getDescription() {
      return this.getProperty("description");
   }

   @Override
   public User getOwner() {
      // The owner property is converted to a user, and an invalid user becomes null.
      return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(this.getProperty("owner")));
   }

   @Override
   public Date getLastModified() {
      // An invalid resource reports the epoch instead of asking the wrapper for a timestamp.
      if (this.isValid()) {
         return new Date(this.resourceWrapper.getLastModified());
      } else {
         return new Date(0L);
      }
   }

   @Override
   public User getLastModifiedBy() {
      return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(this.getProperty("modificationuser")));
   }

   @Override
   public User getCreatedBy() {
      return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(this.getProperty("creationuser")));
   }

   @Override
   public String getPath() {
      return this.filePath;
   }

   @Override
   public String getURL(final TractionUrlGenerator urlgen) {
      // Without a URL generator the direct URL is used, built with a null generator.
      if (urlgen == null) {
         return this.getDirectURL(null);
      } else {
         return urlgen.file(this);
      }
   }

   @Override
   public String getDirectURL(final TractionUrlGenerator urlgen) {
      return TractionUrlGenerator.fullyQualify(urlgen, this.getBaseDirectUrl());
   }

   @Override
   public Icon getIcon(final CJournalRequest jrequest) {
      // Directories get the WebDAV folder image; files defer to the default icon lookup.
      return this.isDirectory() ? IconUtil.getWebdavFolderIcon().getImage(jrequest) : super.getIcon(jrequest);
   }

   @Override
   public Icon getIcon12() {
      return this.isDirectory() ? IconUtil.getWebdavFolderIcon12().getImage() : super.getIcon12();
   }

   @Override
   public Icon getThumbnail(final CJournalRequest jrequest) {
      return this.isDirectory() ? IconUtil.getWebdavFolderThumbnail().getImage(jrequest) : super.getThumbnail(jrequest);
   }

   @Override
   public final int getVersion() {
      // For history entries this is the number assigned by getHistoryList.
      return this.resourceWrapper.getVersion();
   }

   @Override
   public boolean isVersioned() {
      return this.isVersionControlled();
   }

   @Override
   protected String getServerRelativeDisplayUrl() {
      return UrlUtil.getUrlDecoded(this.filePath);
   }

   /**
    * Scans the history newest-first and returns the URI of the first entry whose version matches,
    * or null when none does; each call runs the history report again, and a WebdavException is
    * rethrown unchecked.
    */
   @VisibleForTesting
   public final String getHistoryURI(final int version) {
      try {
         Iterator iterator = this.getHistoryList().iterator();

         SlideHistoryFile file;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            file = (SlideHistoryFile)iterator.next();
         } while(file.getVersion() != version);

         return file.getHistoryURI();
      } catch (WebdavException e) {
         throw new TractionRuntimeException(e);
      }
   }

   @Override
   public FileIterator getHistory() throws FileLoadFailedException {
      try {
         List<SlideHistoryFile> files = this.getHistoryList();
         // The returned iterator is ordered by creation date descending, with no directory
         // grouping.
         return CollectionFileIterator.createInstanceForAllResults(
            files, FileRequest.SortOrder.CREATION_DATE_DESCENDING, FileRequest.DirectorySortOption.NONE
         );
      } catch (WebdavException | RuntimeException e) {
         throw new FileLoadFailedException(e);
      }
   }

   /**
    * Issues a report asking for no properties at depth 0; each returned URL is fully qualified
    * with the remote server when one is set, URL-decoded, and turned into a history file.
    */
   protected final List<SlideHistoryFile> getHistoryList() throws WebdavException {
      List<SlideHistoryFile> files = new ArrayList<>();
      Iterator iterator = this.resourceWrapper.get().reportMethod(List.of(), 0).iterator();

      String historyUri;
      while(iterator.hasNext()) {
         String url = (String)iterator.next();
         historyUri = UrlUtil.getUrlDecoded(this.fullyQualifyWithSlideServerBase(String.valueOf(url)));
         Debug.webdav.println(new Object[]{"History URL = ", historyUri});
         // Each history file is given this file's path without its "/db" prefix.
         files.add(SlideHistoryFile.createInstanceForAllowedVersion(this.ctx(), historyUri, this.slideUrl()));
      }

      // Sorting must precede the numbering loop, which relies on position in the list.
      files.sort(FileSort.MODIFICATION_DATE_DESCENDING_COMPARATOR);
      // With three entries the loop assigns 3, 2 and 1 to positions 0, 1 and 2; the cast lets this
      // class reach each entry's private resource wrapper.
      int sz = files.size();

      // newest first, so the newest file gets the highest version number
      for(int i = 0; i < sz; ++i) {
         ((AbstractSlideClientFile)files.get(i)).resourceWrapper.setHistoricVersionNumber(sz - i);
      }

      return files;
   }

   @Override
   public long getByteSize() {
      // An invalid resource reports zero bytes.
      if (this.resourceWrapper.isValid()) {
         return this.resourceWrapper.getContentLength();
      } else {
         return 0L;
      }
   }

   @Override
   public String getMimetype() {
      return this.resourceWrapper.getContentType();
   }

   @Override
   public boolean isWebDAV() {
      return true;
   }

   @Override
   public boolean isLockSupported() {
      // Lock support depends on the current user holding AUTHOR permission on this path, not on
      // the resource.
      return this.getContext().getSecurityManager().checkFileQ(this.filePath, Permission.AUTHOR);
   }

   @Override
   public boolean isLocked() {
      return this.resourceWrapper.isLocked();
   }

   @Override
   public Iterable<SlideLock> getLocks() {
      return this.resourceWrapper.getLocks();
   }

   @Override
   public String getVersionComment() {
      return this.resourceWrapper.getComment(true);
   }

   @Override
   public boolean isVersionControlled() {
      // Version control is signalled by the presence of the auto-version property; a failed lookup
      // does not throw.
      return this.hasProperty("auto-version", false);
   }

   @Override
   public boolean isCheckOutSupported() {
      // Directories never support check-out; files always do.
      return this.isDirectory() ? false : true;
   }

   @Override
   public boolean isVersionControlSupported() {
      return this.isDirectory() ? false : true;
   }

   @Override
   public boolean isCheckedOut() {
      return this.hasProperty("checked-out", false);
   }

   @Override
   public User getCheckOutOwner() {
      // The check-out owner is read from the modificationuser property, and is null when the file
      // is not checked out.
      return this.isCheckedOut()
             ? HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(this.getProperty("modificationuser")))
             : null;
   }

   @Override
   public final InputStream getInputStream() throws IOException {
      return this.resourceWrapper.getInputStream();
   }

   /**
    * Always -1.
    */
   public int getNumber() {
      return -1;
   }

   /**
    * Shorthand that asks the wrapper to throw when the property cannot be read.
    */
   protected final String getProperty(final String name) throws MessageException {
      return this.getProperty(name, true);
   }

   protected final String getProperty(final String name, final boolean throwException) throws MessageException {
      return this.resourceWrapper.getProperty(name, throwException);
   }

   protected final boolean hasProperty(final String name, final boolean throwException) {
      return this.resourceWrapper.hasProperty(name, throwException);
   }

   @Override
   public int getStatus() {
      // Local files whose path yields an entry id get their status mask from the journal, with
      // draft mode applied.
      TractionId fromPath = this.getEntryTractionId();
      if (fromPath != null) {
         Context tlctx = this.ctx();
         JournalRequest jreq = tlctx.createCleanJournalRequest();
         jreq.setDraftPreviewMode(this.draftModeRequested);
         return Status.statusesToStatusMask(getCurrentFileStatuses(jreq, this.getEntryTractionId()));
      } else {
         // Remote files and paths without an entry id report a fixed mask: published, visible,
         // unlocked and current.
         return Status.PUBLISHED.getBitmask() | Status.VISIBLE.getBitmask() | Status.UNLOCKED.getBitmask() | Status.CURRENT.getBitmask();
      }
   }

   @Override
   public String getIdentifierString() {
      // The path, prefixed with the remote server when one is set.
      return this.fullyQualifyWithSlideServerBase(this.filePath);
   }

   @Override
   public FileIterator getChildren(FileRequest<File> request) throws FileLoadFailedException {
      // An invalid directory lists as empty, while an invalid plain file returns null rather than
      // an iterator.
      if (!this.resourceWrapper.isValid()) {
         return this.resourceWrapper.isDirectory() ? FileIterator.EMPTY : null;
      } else {
         Stream<? extends WebdavResourceWrapper> resources;
         try {
            // Listing failures from I/O or WebDAV surface as FileLoadFailedException.
            resources = this.resourceWrapper.getChildren(this);
         } catch (IOException | WebdavException e) {
            throw new FileLoadFailedException(e);
         }

         FileSearchExpression search = request.getSearch();
         // Null when there is no search, in which case every child is kept and the request is used
         // as given.
         FileFilterBuilder.FileFilterResult<Predicate<WebdavResourceWrapper>> filterResult = this.getResourceFilter(search);
         if (filterResult != null) {
            Predicate<WebdavResourceWrapper> resourceFilter = filterResult.getFilter();
            // A null filter leaves the stream unfiltered.
            if (resourceFilter != null) {
               resources = resources.filter(resourceFilter);
            }

            // the resource filter could not express the whole search, so the request filters the rest
            if (filterResult.requiresPredicateFiltering()) {
               // The request is copied first so the caller's request is not changed by the added
               // filter.
               request = request.copy();
               request.addConjunctionOrSetCustomFilter(search.asPredicate());
            }
         }

         // Each child is told whether a search was active; the stream is collected into a list
         // before the iterator is built, so the listing is read here.
         return getChildrenIterator(
            resources.map(res -> this.createChildInstance(res, search != null)).collect(Collectors.toList()), request
         );
      }
   }

   @Override
   public TractionId getEntryTractionId() {
      // Only local files have an entry id, taken from the path.
      return this.remoteServer == null ? getEntryIdFromFilePath(this.filePath) : null;
   }

   public final String getBaseDirectUrl() {
      return this.fullyQualifyWithSlideServerBase(this.getBaseDirectRelativeUrl());
   }

   @Override
   protected final String getLocalUrlImpl() {
      return this.httpURI().toString();
   }

   protected final String fullyQualifyWithSlideServerBase(final String path) {
      // With remote server R, "/db/x" becomes R followed by "/db/x"; empty or null paths, paths
      // not starting with "/", and any path on a local file come back unchanged.
      return StringUtils.isEmpty(path) || this.remoteServer == null || path.charAt(0) != '/' ? path : this.remoteServer + path;
   }

   protected final String getParentRelativeUrl() {
      if (this.filePath.equals("/")) {
         return null;
      } else {
         // The trailing slash of a directory path is removed first, so "/a/b/" and "/a/b" share
         // the same parent path.
         return this.filePath.charAt(this.filePath.length() - 1) == '/'
                ? JavaFileUtil.stripFile(this.filePath.substring(0, this.filePath.length() - 1))
                : JavaFileUtil.stripFile(this.filePath);
      }
   }

   /**
    * Prefers the display name and falls back to the resource name; a runtime failure while reading
    * either yields null.
    */
   protected final String getFilenameFromResourceDisplayName() {
      try {
         WebdavResource resource = this.resourceWrapper.get();
         String displayName = resource.getDisplayName();
         return displayName != null ? displayName : resource.getName();
      } catch (RuntimeException e) {
         return null;
      }
   }

   @Override
   public final boolean shouldUseFileMetadataCacheForChildren() {
      // Self-induced contexts never use the cache; otherwise a file whose parent is not yet
      // resolved uses the server property, and one with a resolved parent uses the parent holder's
      // memoized answer.
      if (this.ctx().isSelfInduced()) {
         return false;
      } else {
         return this.parent == null ? useFileMetadataCacheForChildren() : this.parent.shouldUseFileMetadataCacheForChildren();
      }
   }

   final boolean shouldUseChildrenCache() {
      if (this.ctx().isSelfInduced()) {
         return false;
      } else {
         return useChildrenCache();
      }
   }

   protected final String getBaseDirectRelativeUrl() {
      // URL-encoded form of the path, used as the base of the direct URL.
      return UrlUtil.getUrlEncoding(this.filePath);
   }

   public final String slideUrl() {
      // Removes the first three characters, assuming the path starts with "/db"; "/db/a" gives
      // "/a", and a path shorter than three characters throws.
      return this.filePath.substring("/db".length());
   }

   /**
    * Rebuilds the child's URL from this resource's scheme, user info, host, port, query and
    * fragment with the child's own path; any failure is logged and the child keeps its old URL.
    */
   void fixChildUrl(final WebdavResource childResource) {
      try {
         URI uri = this.httpURI();
         childResource.setHttpURL(
            new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), childResource.getURI().getPath(), uri.getQuery(), uri.getFragment()).toString()
         );
      } catch (Exception e) {
         Debug.logWarning(Debug.webdav, e, "Failed to resolve child for " + childResource);
      }
   }

   /**
    * The builder visits the expression post-order, so each operand's predicate exists before the
    * node that combines it.
    */
   private final FileFilterBuilder.FileFilterResult<Predicate<WebdavResourceWrapper>> getResourceFilter(final FileSearchExpression search) {
      if (search == null) {
         return null;
      } else {
         AbstractSlideClientFile.WebdavResourceWrapperFilterBuilder filterBuilder = new AbstractSlideClientFile.WebdavResourceWrapperFilterBuilder();
         search.visitPostOrder(filterBuilder);
         Debug.explain.println(new Object[]{search, " => ", filterBuilder});
         return filterBuilder.build();
      }
   }

   /**
    * Children share this file's remote server and draft mode, take this file as parent so they
    * never look it up, and carry no search result.
    */
   private final AbstractSlideClientFile createChildInstance(
      final WebdavResourceWrapper childResourceWrapper,
      final boolean searchActive
   ) {
      return new SlideClientFile(this.ctx(), childResourceWrapper.getPath(), this.remoteServer, childResourceWrapper, this, this.draftModeRequested, null, searchActive);
   }

   private final URI httpURI() {
      return this.resourceWrapper.getURI();
   }

   /**
    * Holds a resolved parent, which is null for the root, plus its memoized metadata-cache
    * decision.
    */
   private static final class Parent {
      public final File parent;
      private Boolean shouldUseFileMetadataCacheForChildren;

      private Parent(final File parent) {
         this.parent = parent;
      }

      public final File getFile() {
         return this.parent;
      }

      public final boolean shouldUseFileMetadataCacheForChildren() {
         // Computed once per holder: only a Slide parent consults the server property, and any
         // other parent, including null, yields false.
         if (this.shouldUseFileMetadataCacheForChildren == null) {
            if (this.parent instanceof AbstractSlideClientFile) {
               this.shouldUseFileMetadataCacheForChildren = AbstractSlideClientFile.useFileMetadataCacheForChildren();
            } else {
               this.shouldUseFileMetadataCacheForChildren = Boolean.FALSE;
            }
         }

         return this.shouldUseFileMetadataCacheForChildren;
      }
   }

   /**
    * Adapts one search filter into a predicate over wrapped resources; getValue supplies each
    * term's value read straight from the resource, and the inherited processor evaluates the
    * filter against those values.
    */
   private static final class SearchFilter2WebdavResourceFilter extends SearchFilterProcessor<WebdavResourceWrapper> implements Predicate<WebdavResourceWrapper> {
      private final com.bralatix.sdk.search.SearchFilter filter;

      /**
       * Returns null unless every term of the filter is supported.
       */
      public static final AbstractSlideClientFile.SearchFilter2WebdavResourceFilter createInstance(final com.bralatix.sdk.search.SearchFilter filter) {
         return canApply(filter) ? new AbstractSlideClientFile.SearchFilter2WebdavResourceFilter(filter) : null;
      }

      private static final boolean canApply(final com.bralatix.sdk.search.SearchFilter filter) {
         // Every term name must be supported; a filter with no terms is accepted.
         Iterator iterator = filter.getFilterTerms().iterator();

         SearchFilterTerm term;
         do {
            if (!iterator.hasNext()) {
               return true;
            }

            term = (SearchFilterTerm)iterator.next();
         } while(canApply(term.getName()));

         return false;
      }

      /**
       * Null or unknown names are unsupported; the accepted names must stay in step with the cases
       * in getValue.
       */
      private static final boolean canApply(final String name) {
         if (name == null) {
            return false;
         }

         boolean result;
         switch (name) {
            default:
               result = false;
               return result;
            case "file":
            case "isfile":
            case "directory":
            case "isdirectory":
            case "name":
            case "filename":
            case "dotfiles":
            case "path":
            case "filepath":
            case "extension":
            case "ext":
            case "fileext":
            case "fileextension":
            case "filetype":
            case "contenttype":
            case "mimetype":
            case "size":
            case "bytesize":
            case "date":
            case "created":
            case "creationdate":
            case "modified":
            case "lastmodified":
            case "modifieddate":
            case "project":
            case "creator":
            case "createdby":
            case "owner":
            case "ownedby":
            case "user":
            case "modifier":
            case "modifiedby":
            case "lastmodifiedby":
            case "locksupported":
            case "supportslock":
            case "versioncontrolsupported":
            case "supportsversioncontrol":
            case "supportsversions":
            case "checkoutsupported":
            case "supportscheckout":
            case "locked":
            case "versioncontrolled":
            case "versioncontrol":
            case "versioned":
            case "checkedout":
            case "locker":
            case "lockowner":
            case "checkoutowner":
            case "version":
            case "versioncomment":
            case "comment":
            case "descriptionsupported":
            case "supportsdescription":
            case "desc":
            case "description":
            case "entry":
            case "image":
            case "isimage":
               result = true;
         }

         return result;
      }

      private SearchFilter2WebdavResourceFilter(final com.bralatix.sdk.search.SearchFilter filter) {
         this.filter = filter;
      }

      @Override
      protected final Object getValue(final String termName, final WebdavResourceWrapper resourceWrapper) {
         // Several names are aliases for the same value, such as "size" and "bytesize".
         switch (termName) {
            case "file":
            case "isfile":
               return !resourceWrapper.isDirectory();
            case "directory":
            case "isdirectory":
               return resourceWrapper.isDirectory();
            case "name":
            case "filename":
               return resourceWrapper.getFilename();
            case "dotfiles":
               // A name starting with ".", "!" or "?" counts as a dot file.
               return StringUtils.startsWithAny(resourceWrapper.getFilename(), new CharSequence[]{".", "!", "?"});
            case "path":
            case "filepath":
               return resourceWrapper.getPath();
            case "extension":
            case "ext":
            case "fileext":
            case "fileextension":
            case "filetype":
               return resourceWrapper.getExtension();
            case "contenttype":
            case "mimetype":
               return resourceWrapper.getContentType();
            case "size":
            case "bytesize":
               return resourceWrapper.getContentLength();
            case "date":
            case "created":
            case "creationdate":
            case "modified":
            case "lastmodified":
            case "modifieddate":
               // All date aliases, including creation ones, map to the last-modified time.
               return resourceWrapper.getLastModified();
            case "project":
               return HasBasicProperties.invalidToNull(AbstractFileInternal.getProjectFromFilePath(resourceWrapper.getPath(), null));
            case "creator":
            case "createdby":
               return this.getUser(resourceWrapper, "creationuser");
            case "owner":
            case "ownedby":
            case "user":
               return this.getUser(resourceWrapper, "owner");
            case "modifier":
            case "modifiedby":
            case "lastmodifiedby":
               return this.getUser(resourceWrapper, "modificationuser");
            // Lock and description support are reported true for every resource here.
            case "locksupported":
            case "supportslock":
            case "descriptionsupported":
            case "supportsdescription":
               return Boolean.TRUE;
            case "versioncontrolsupported":
            case "supportsversioncontrol":
            case "supportsversions":
            case "checkoutsupported":
            case "supportscheckout":
               // Mirrors isCheckOutSupported and isVersionControlSupported: false for directories,
               // true for files.
               if (resourceWrapper.isDirectory()) {
                  return Boolean.FALSE;
               }

               return Boolean.TRUE;
            case "locked":
               return resourceWrapper.isLocked();
            case "versioncontrolled":
            case "versioncontrol":
            case "versioned":
               return resourceWrapper.hasProperty("auto-version", false);
            case "checkedout":
               return resourceWrapper.hasProperty("checked-out", false);
            case "locker":
            case "lockowner":
               // Only the first lock's owner is reported, and null when there is no lock.
               SlideLock lock = resourceWrapper.getFirstLock();
               return lock == null ? null : lock.getOwner();
            case "checkoutowner":
               // Like getCheckOutOwner, the owner is the modificationuser property, and only while
               // checked out.
               if (resourceWrapper.hasProperty("checked-out", false)) {
                  return this.getUser(resourceWrapper, "modificationuser");
               }

               return null;
            case "version":
               return resourceWrapper.getVersion();
            case "versioncomment":
            case "comment":
               // Reads the comment with false as its flag, whereas getVersionComment passes true.
               return resourceWrapper.getComment(false);
            case "desc":
            case "description":
               return resourceWrapper.getProperty("description", false);
            case "entry":
               return AbstractFileInternal.getEntryIdFromFilePath(resourceWrapper.getPath());
            case "image":
            case "isimage":
               // Directories are never images; files are judged by extension and content type.
               if (resourceWrapper.isDirectory()) {
                  return Boolean.FALSE;
               }

               return AbstractFile.appearsToBeImage(resourceWrapper.getExtension(), resourceWrapper.getContentType());
            default:
               return null;
         }
      }

      @Override
      protected final com.bralatix.sdk.search.SearchFilter getSearchFilter() {
         return this.filter;
      }

      /**
       * Property reads here do not throw on failure, and an invalid user becomes null.
       */
      private final User getUser(final WebdavResourceWrapper resourceWrapper, final String userPropertyName) {
         return HasBasicProperties.invalidToNull(
            SlideContext.slidePropertyToUser(resourceWrapper.getProperty(userPropertyName, false))
         );
      }
   }

   /**
    * Builds the resource predicate from the search expression by combining per-filter predicates
    * with the standard Predicate operators.
    */
   private static final class WebdavResourceWrapperFilterBuilder extends FileFilterBuilder<Predicate<WebdavResourceWrapper>> {
      @Override
      protected final Predicate<WebdavResourceWrapper> getConjunctionFilter(
         final Predicate<WebdavResourceWrapper> left,
         final Predicate<WebdavResourceWrapper> right,
         final boolean negated
      ) {
         // Negation applies to the combined result, so a negated node means not (left and right).
         Predicate<WebdavResourceWrapper> ret = left.and(right);
         if (negated) {
            ret = ret.negate();
         }

         return ret;
      }

      @Override
      protected final Predicate<WebdavResourceWrapper> getDisjunctionFilter(
         final Predicate<WebdavResourceWrapper> left,
         final Predicate<WebdavResourceWrapper> right,
         final boolean negated
      ) {
         // Likewise a negated disjunction means not (left or right).
         Predicate<WebdavResourceWrapper> ret = left.or(right);
         if (negated) {
            ret = ret.negate();
         }

         return ret;
      }

      @Override
      protected final Predicate<WebdavResourceWrapper> getNegated(final Predicate<WebdavResourceWrapper> filter) {
         return filter.negate();
      }

      @Override
      protected final Predicate<WebdavResourceWrapper> getAlwaysTrueFilter() {
         // Matches every resource.
         return (resource) -> {
            return true;
         };
      }

      @Override
      protected final Predicate<WebdavResourceWrapper> getFilter(final SearchFilter filter) {
         // Null when the filter uses a term name that getValue does not support.
         return SearchFilter2WebdavResourceFilter.createInstance(filter);
      }
   }
}
