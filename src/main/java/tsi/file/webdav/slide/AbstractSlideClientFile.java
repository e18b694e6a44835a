/*
 * Presents one WebDAV resource as a File, answering metadata, locks, versions and custom
 * properties from a single resource wrapper while looking up parent, version history and children
 * from the server on demand. The stored path decides filename, project, entry id and URLs, and a
 * non-null remote server prefix marks a remote file and is prepended to absolute paths.
 * getChildren picks a fast path when Slide itself can sort and page the listing, or a slow path
 * that fetches every child and leaves filtering, sorting and paging to a file iterator. Search
 * expressions become predicates over resource wrappers through the nested filter builder, and
 * every child is created with this file as its parent.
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
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SimpleFileRequest;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;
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
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * Subclasses supply the concrete file kinds; children built here are always SlideClientFile
 * instances, and history entries are SlideHistoryFile instances that are cast back to this class
 * to renumber their versions.
 */
public abstract class AbstractSlideClientFile extends AbstractFileInternal
{
    public static final String INITIAL_VERSION_COMMENT = "INITIAL VERSION.";
    public static final String AUTO_VERSION_COMMENT = "CREATED BY AUTO-VERSIONING.";
    /**
     * Names of WebDAV properties read through the resource wrapper, both by the File getters below
     * and by the search filter values at the end of the class.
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

    /** Full WebDAV Server Name and Port.  May be null for local. */
    private final String remoteServer;
    /**
     * Server-relative path of the resource, never null (checked in the constructor); directories
     * may carry a trailing slash, and every path-derived value such as filename, parent URL and
     * entry id comes from it.
     */
    private final String filePath;

    /** WebdavResource wrapper instance. ALWAYS maintain a single instance, minimizing sessions and timers. */
    private final WebdavResourceWrapper resourceWrapper;
    /**
     * Carried to the parent lookup, to status computation and to every child, so a whole tree of
     * files shares one draft-preview setting.
     */
    protected final boolean draftModeRequested;
    /**
     * Null until the parent is first needed, unless a parent file was passed to the constructor;
     * once set it is kept for the life of this object.
     */
    private Parent parent;

    /**
     * Reads the server setting on every call, so a change to the setting affects the next listing
     * without rebuilding any file objects.
     */
    public static final boolean useChildrenCache()
    {
        return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults().getBooleanProperty("webdav_directory_listing_cache");
    }

    /**
     * Also read fresh on each call; the Parent wrapper caches its answer so children don't reread
     * it repeatedly.
     */
    private static final boolean useFileMetadataCacheForChildren()
    {
        return ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults().getBooleanProperty("file_metadata_cache");
    }

    /**
     * For generality files should be created with trailing slashes ('/')
     * to match the directory convention of the webdav server.
     * This method strips trailing / then removes leading path.
     */
    protected static final String getFilenameFromPath(String filePath)
    {
        // The root path has no filename and gives null; otherwise one trailing slash is dropped
        // before the leading path is stripped, so "/db/docs/" and "/db/docs" give the same name.
        if(filePath.equals("/"))
            return null;
        else if(filePath.charAt(filePath.length() - 1) == '/')
            return JavaFileUtil.stripPath(filePath.substring(0, filePath.length() -1));
        else
            return JavaFileUtil.stripPath(filePath);
    }

    /**
     * Appends a slash only when the path is non-null, lacks one already and the wrapper reports a
     * directory, so "/db/docs" for a directory becomes "/db/docs/" while a file path is returned
     * unchanged.
     */
    private static final String ensureTrailingSlashForDirectory(String path, WebdavResourceWrapper resource)
    {
        if(path != null &&
           !path.endsWith("/") &&
           resource.isDirectory())
            path += "/";

        return path;
    }

    AbstractSlideClientFile(Context_ ctx,
                            String filePath,
                            String remoteServer,
                            WebdavResourceWrapper resourceWrapper,
                            File parent,
                            boolean draftModeRequested,
                            SearchResult<?> searchResult,
                            boolean searchActive)
    {
        // The search result and flag go to the superclass untouched; the path check follows
        // because every path-based method here would fail on null.
        super(ctx, searchResult, searchActive);
        Objects.requireNonNull(filePath, "file path");

        this.remoteServer = remoteServer;
        this.filePath = filePath;
        this.resourceWrapper = resourceWrapper;
        // A supplied parent is wrapped at once so getParent never has to reach the server; without
        // one the parent is loaded lazily.
        if(parent != null)
            this.parent = new Parent(parent);
        this.draftModeRequested = draftModeRequested;
    }

    @Override
    public final DocumentType getDocumentType()
    {
        return AbstractFileType.getDocumentIdForAnyFile(this).getType();
    }

    @Override
    public boolean isDirectory()
    {
        return resourceWrapper.isDirectory();
    }

    // Documented in File.java
    @Override
    public File getParent()
    throws AuthenticationException,
           DocumentLoadFailedException,
           FileNotFoundException
    {
        // The wrapper may hold a null file, which is what the root returns here.
        return getParentWrapper().getFile();
    }

    /**
     * Loads the parent through getParentImpl on first use and keeps the wrapper, so repeated calls
     * reuse the same parent even if the server has since changed.
     */
    private final Parent getParentWrapper()
    throws AuthenticationException,
           DocumentLoadFailedException,
           FileNotFoundException
    {
        //  Cache the parent, but don't encourage request copying etc.
        //  TODO a flag about the cached parent versus getting a fresh one.
        if(parent == null)
            parent = getParentImpl();

        return parent;
    }

    private final Parent getParentImpl()
    throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException
    {
        // Null only for the root, which becomes a Parent around a null file rather than a server
        // request.
        String parentUrl = getParentRelativeUrl();

        if(parentUrl == null)
            return new Parent(null);

        Context context = getContext();

        File parentFile;

        // A remote file's parent is fetched from the file repository by prefixing the server to
        // the parent URL, with a fresh journal request carrying this file's draft mode; a local
        // file asks the context's journal by relative URL with a clean request that keeps its
        // default draft setting.
        if(remoteServer != null)
        {
            // Create a new JournalRequest to use the root context
            JournalRequest jrequest = context.createCleanJournalRequest();
            jrequest.setDraftPreviewMode(draftModeRequested);
            parentFile = ServerAdmin.getJournalInfo().getFileRepository()
                                    .getFile(jrequest, remoteServer + parentUrl, null, false);
        }
        else
        {
            parentFile = context.getJournal().getFile(parentUrl, context.createCleanJournalRequest());
        }

        return new Parent(parentFile);
    }

    @Override
    public boolean isValid()
    {
        return resourceWrapper.isValid();
    }

    final WebdavResourceWrapper getResourceWrapper()
    {
        return resourceWrapper;
    }

    @Override
    public Project getProject()
    {
        // The project is derived from the path alone, and an invalid project is returned as null.
        return HasBasicProperties.invalidToNull(getProjectFromFilePath(filePath, null));
    }

    /**
     * Get the filename without path.
     * @see File#getFilename
     * @see AbstractSlideClientFile#getFilenameFromPath
     */
    @Override
    public String getFilename()
    {
        return getFilenameFromPath(filePath);
    }

    @Override
    public String getUploadFilename()
    {
        // A blank or missing upload-name property falls back to the filename, so a file never
        // uploaded under another name reports its own name.
        return StringUtils.defaultIfBlank(this.getProperty(PROP_NAME_UPLOAD_FILENAME), getFilename());
    }

    @Override
    public String getDescription()
    {
        return getProperty(PROP_NAME_DESCRIPTION);
    }

    @Override
    public User getOwner()
    {
        // The owner property is converted to a user, and an invalid user becomes null.
        return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(getProperty(AbstractSlideClientFile.PROP_NAME_OWNER)));
    }

    @Override
    public Date getLastModified()
    {
        // An invalid resource reports the epoch, new Date(0), rather than throwing or returning
        // null.
        if(isValid())
        {
            return new Date(resourceWrapper.getLastModified());
        }
        else
        {
            return new Date(0);
        }
    }

    @Override
    public User getLastModifiedBy()
    {
        return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(getProperty(PROP_NAME_MODIFIER)));
    }

    @Override
    public User getCreatedBy()
    {
        return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(getProperty(PROP_NAME_CREATOR)));
    }

    /** @see WebdavResourceWrapper#getPath */
    @Override
    public String getPath()
    {
        return filePath;
    }

    @Override
    public String getURL(TractionUrlGenerator urlgen)
    {
        // Without a URL generator the direct URL is used, which then stays unqualified by any
        // generator.
        if(urlgen == null)
            return getDirectURL(null);
        else
            return urlgen.file(this);
    }

    @Override
    public String getDirectURL(TractionUrlGenerator urlgen)
    {
        // The base URL is already encoded and prefixed with the remote server when there is one,
        // before the generator qualifies it.
        return TractionUrlGenerator.fullyQualify(urlgen, getBaseDirectUrl());
    }

    @Override
    public Icon getIcon(CJournalRequest jrequest)
    {
        //  This blocks getting fancy icons for directories, but that's probably better than thrashing webdav servers.
        if(isDirectory())
            return IconUtil.getWebdavFolderIcon().getImage(jrequest);

        return super.getIcon(jrequest);
    }

    @Override
    public Icon getIcon12()
    {
        if(isDirectory())
            return IconUtil.getWebdavFolderIcon12().getImage();

        return super.getIcon12();
    }

    @Override
    public Icon getThumbnail(CJournalRequest jrequest)
    {
        if(isDirectory())
            return IconUtil.getWebdavFolderThumbnail().getImage(jrequest);

        return super.getThumbnail(jrequest);
    }

    /** Overridden to avoid any server transactions.
     * @see File#getVersion()
     * @see WebdavResourceWrapper#getVersion()
     */
    @Override
    public final int getVersion()
    {
        // For history entries this is the number assigned by getHistoryList, not a value from the
        // server.
        return resourceWrapper.getVersion();
    }

    /** @return true if the slide document is version controlled. */
    @Override
    public boolean isVersioned()
    {
        // Same answer as isVersionControlled, the presence of the auto-version property.
        return isVersionControlled();
    }

    @Override
    protected String getServerRelativeDisplayUrl()
    {
        // The display URL is the decoded path, unlike the direct URL, which is encoded.
        return UrlUtil.getUrlDecoded(filePath);
    }

    /** @see File#getHistoryURI */
    @VisibleForTesting
    public final String getHistoryURI(int version)
    {
        // Loads the whole history and scans it for the first matching version number, returning
        // null when none matches; a WebDAV failure surfaces as an unchecked exception.
        try
        {
            List<SlideHistoryFile> versions = getHistoryList();
            for(SlideHistoryFile history : versions)
            {
                if(history.getVersion() == version)
                    return history.getHistoryURI();
            }

            return null;
        }
        catch (WebdavException e)
        {
            throw new TractionRuntimeException(e);
        }
    }

    // Documented in File.java
    @Override
    public FileIterator getHistory()
    throws FileLoadFailedException
    {
        try
        {
            // The request only describes ordering for the iterator; the list itself comes back
            // from getHistoryList already sorted newest first.
            FileRequest<File> request = new SimpleFileRequest<>(getContext().getDefaultJournalRequest());
            request.setSortOrder(FileRequest.SortOrder.CREATION_DATE_DESCENDING,
                                 FileRequest.DirectorySortOption.NONE);

            return CollectionFileIterator.createInstanceForAllResults(request, getHistoryList());
        }
        catch (WebdavException | RuntimeException e)
        {
            // Runtime failures are logged and wrapped too, so callers see only
            // FileLoadFailedException.
            Debug.logError(e, "");
            throw new FileLoadFailedException(e);
        }
    }

    /** @see File#getHistory()
     */
    protected final List<SlideHistoryFile> getHistoryList()
    throws WebdavException
    {
        // Builds one history file per entry of a WebDAV report, fully qualifies and decodes each
        // URL, sorts by modification date newest first, then renumbers them.
        List<SlideHistoryFile> files = new ArrayList<>();

        // Each report entry is turned into a string, prefixed with the remote server when it is an
        // absolute path, and URL-decoded before becoming a history file.
        for(Object urls : resourceWrapper.get().reportMethod(List.of(), 0))
        {
            String historyUri = UrlUtil.getUrlDecoded(fullyQualifyWithSlideServerBase(String.valueOf(urls)));

            Debug.webdav.println("History URL = ", historyUri);
            files.add(SlideHistoryFile.createInstanceForAllowedVersion(ctx(), historyUri, this.slideUrl()));
        }

        files.sort(FileSort.MODIFICATION_DATE_DESCENDING_COMPARATOR);

        // Slide gives us complete URLs, not numbers.
        // Update the history numbers to be distinct, numbering the most recent
        // version as the highest value.
        int sz = files.size();

        // After the newest-first sort, position i gets number size minus i: with three versions
        // the newest is 3, the next 2 and the oldest 1, so numbers are distinct and ascend with
        // age reversed.
        for(int i = 0; i < sz; ++i)
            ((AbstractSlideClientFile) files.get(i)).resourceWrapper.setHistoricVersionNumber(sz - i);

        return files;
    }

    /** @return 0 if the resource is not valid. */
    @Override
    public long getByteSize()
    {
        // An invalid resource reports zero bytes rather than reading a length.
        if(resourceWrapper.isValid())
            return resourceWrapper.getContentLength();
        else
            return 0;
    }

    /** Overridden to avoid any server transactions.
     * @see File#getMimetype()
     * @see WebdavResourceWrapper#getContentType()
     */
    @Override
    public String getMimetype()
    {
        return resourceWrapper.getContentType();
    }

    @Override
    public boolean isWebDAV()
    {
        return true;
    }

    // Documented in File.java
    @Override
    public boolean isLockSupported()
    {
        // Lock support depends on the current user holding author permission on this path, not on
        // the server's capabilities.
        return getContext().getSecurityManager().checkFileQ(filePath, Permission.AUTHOR);
    }

    /** @see File#isLocked */
    @Override
    public boolean isLocked()
    {
        return resourceWrapper.isLocked();
    }

    /** @see File#getLocks */
    @Override
    public List<? extends Lock> getLocks()
    {
        return resourceWrapper.getLocks();
    }

    /** @see File#getFirstLock
     */
    @Override
    public Lock getFirstLock()
    {
        return resourceWrapper.getFirstLock();
    }

    /** Overridden to avoid any server transactions.
     * @see File#getVersionComment
     * @see WebdavResourceWrapper#getComment
     */
    @Override
    public String getVersionComment()
    {
        // The true argument is passed on to the wrapper, whereas the search filter value reads the
        // comment with false.
        return resourceWrapper.getComment(true);
    }

    @Override
    public boolean isVersionControlled()
    {
        // Version control is inferred from the auto-version property being present; false
        // suppresses an exception when the property can't be read.
        return hasProperty(PROP_NAME_AUTO_VERSION, false);
    }

    @Override
    public boolean isCheckOutSupported()
    {
        // Directories support neither check-out nor version control; every other resource reports
        // both as supported without asking the server.
        if(isDirectory())
            return false;

        return true;
    }

    @Override
    public boolean isVersionControlSupported()
    {
        if(isDirectory())
            return false;

        return true;
    }

    @Override
    public boolean isCheckedOut()
    {
        return hasProperty(PROP_NAME_CHECKED_OUT, false);
    }

    @Override
    public User getCheckOutOwner()
    {
        // The check-out owner is taken from the last-modifier property, and is null whenever the
        // checked-out property is absent.
        if(isCheckedOut())
            return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(getProperty(PROP_NAME_MODIFIER)));
        else
            return null;
    }

    // Documented in File.java
    @Override
    public final InputStream getInputStream()
    throws IOException
    {
        // Delegates to the wrapper, so the stream comes straight from the WebDAV resource.
        return resourceWrapper.getInputStream();
    }

    public int getNumber()
    {
        // Always -1 here.
        return -1;
    }

    protected final String getProperty(String name)
    throws MessageException
    {
        // The one-argument form passes true, so a failed property read throws a MessageException
        // instead of returning a default.
        return getProperty(name, true);
    }

    protected final String getProperty(String name, boolean throwException)
    throws MessageException
    {
        return resourceWrapper.getProperty(name, throwException);
    }

    /** Answered from the resource wrapper.
     * @see WebdavResourceWrapper#hasProperty
     */
    protected final boolean hasProperty(String name, boolean throwException)
    {
        return resourceWrapper.hasProperty(name, throwException);
    }

    @Override
    public int getStatus()
    {
        // Only local files yield an entry id; for them status is computed from the entry's current
        // statuses under this file's draft mode.
        TractionId fromPath = getEntryTractionId();
        if ( fromPath != null )
        {
            JournalRequest jreq = this.ctx().createCleanJournalRequest();
            jreq.setDraftPreviewMode(draftModeRequested);
            return Status.statusesToStatusMask(getCurrentFileStatuses(jreq, this.getEntryTractionId()));
        }
        else
        {
            // Remote files have no entry, so they are reported as published, visible, unlocked and
            // current, combining those four bitmasks.
            return Status.PUBLISHED.getBitmask() | Status.VISIBLE.getBitmask() | Status.UNLOCKED.getBitmask() | Status.CURRENT.getBitmask();
        }
    }

    @Override
    public String getIdentifierString()
    {
        // The identifier uses the raw path, so it differs from the direct URL, which is encoded
        // first.
        return fullyQualifyWithSlideServerBase(filePath);
    }

    // Documented in File.java
    @Override
    public FileIterator getChildren(FileRequest<File> request)
    throws FileLoadFailedException
    {
        // An invalid directory lists as empty, while an invalid non-directory returns null because
        // it has no children to list.
        if(!resourceWrapper.isValid())
        {
            if(resourceWrapper.isDirectory())
                return FileIterator.EMPTY;
            else
                return null;
        }

        FileSearchExpression search = request.getSearch();
        // Null when there is no search expression, in which case the search poses no obstacle to
        // the fast path.
        FileFilterBuilder.FileFilterResult<Predicate<WebdavResourceWrapper>> filterResult = getResourceFilter(search);

        WebdavResourceWrapper.SupportedSortOrder slideSort = WebdavResourceWrapper.SupportedSortOrder.get(request.getSortOrder());

        String nameFilter = request.getNameFilter();

        // The fast path needs a sort order Slide supports, no search-derived filter and no custom
        // filter; any of these forces the slow path, which filters in Java.
        if(slideSort.exists() &&
           (filterResult == null) &&
           (request.getCustomFilter() == null))
        {
            return getChildrenFast(request, search, slideSort, nameFilter);
        }
        else
        {
            return getChildrenSlow(request, search, filterResult, slideSort, nameFilter);
        }
    }

    private final FileIterator getChildrenFast(FileRequest<File> request,
                                              FileSearchExpression search,
                                              WebdavResourceWrapper.SupportedSortOrder slideSort,
                                              String nameFilter)
    throws FileLoadFailedException
    {
        //  Pass the paging through.
        int offset = Math.max(request.getOffset(), 0);
        // With offset 20 and a maximum of 50 results, 30 is sent as the limit; a negative offset
        // becomes 0 and a maximum below the offset gives 0, the same value the unpaged calls in
        // this file pass.
        int limit = Math.max(request.getMaxResults() - offset, 0);

        Children children;

        try
        {
            // Slide applies the paging, sort, directory placement and name filter itself, so the
            // returned children are already the final page.
            children = resourceWrapper.getChildren(this,
                                                   offset, limit,
                                                   slideSort.toParamValue(),
                                                   directorySortParamValue(request.getDirectorySortOption()),
                                                   nameFilter);
        }
        catch (IOException | WebdavException e)
        {
            throw new FileLoadFailedException(e);
        }

        // Each child wrapper becomes a SlideClientFile with this file as its parent.
        List<File> files = children.get().map(res -> createChildInstance(res, true)).collect(Collectors.toList());


        FileCollectionStats allStats = null;
        FileCollectionStats chunkStats = null;

        // Statistics are built only when the request asks for them; when Slide reports no
        // pagination, chunkStats stays null and allStats covers the files returned.
        if(request.collectStatistics())
        {
            ComputedFileCollectionStats.Builder allStatsBuilder = ComputedFileCollectionStats.builder();

            files.forEach(allStatsBuilder);

            allStats = allStatsBuilder.build();

            if(children.hadPagination())
            {
                //  We know the total result count, so we can check if these files
                //   constitute the total result set.
                //  Otherwise we have to generate the stats for just the files at hand.
                if(files.size() == children.getTotalResultCount())
                {
                    //   We can assume that the files returned are all the files, so set
                    //   chunk stats equal to all stats.
                    chunkStats = allStats;
                }
                else
                {
                    //  There are more files than we retrieved, so chunk stats must be
                    //   computed.
                    ComputedFileCollectionStats.Builder chunkStatsBuilder = ComputedFileCollectionStats.builder();

                    // With 20 files returned out of a total of 120, chunk statistics describe the
                    // 20 and a second request for all 120 builds the overall statistics.
                    files.forEach(chunkStatsBuilder);

                    chunkStats = chunkStatsBuilder.build();

                    //  The overall statistics need every child, not just this page.
                    try
                    {
                        // Offset and limit of zero ask for the complete listing with the same sort
                        // and name filter, so the totals match the set the page came from.
                        Children allChildren = resourceWrapper.getChildren(this,
                                                                           0, 0,
                                                                           slideSort.toParamValue(),
                                                                           directorySortParamValue(request.getDirectorySortOption()),
                                                                           nameFilter);
                        ComputedFileCollectionStats.Builder totalStatsBuilder = ComputedFileCollectionStats.builder();

                        allChildren.get().<File>map(res -> createChildInstance(res, true)).forEach(totalStatsBuilder);

                        allStats = totalStatsBuilder.build();
                    }
                    catch (IOException | WebdavException e)
                    {
                        throw new FileLoadFailedException(e);
                    }
                }
            }
        }

        // The last argument tells the iterator whether Slide had further results beyond this page.
        return new CollectionFileIterator(request,
                                          files,
                                          allStats,
                                          chunkStats,
                                          children.hadMoreResults());
    }

    private final FileIterator getChildrenSlow(FileRequest<File> request,
                                               FileSearchExpression search,
                                               FileFilterBuilder.FileFilterResult<Predicate<WebdavResourceWrapper>> filterResult,
                                               WebdavResourceWrapper.SupportedSortOrder slideSort,
                                               String nameFilter)
    throws FileLoadFailedException
    {
        //  Used when the filter, the sort order or the directory sorting option
        //  can't be handed to Slide.

        boolean slideWillSort = slideSort.exists();

        //  Paging is left to the iterator, which applies it after filtering.
        int offset = 0;
        int limit = 0;

        String directorySort = slideWillSort ? directorySortParamValue(request.getDirectorySortOption()) : "none";

        Children children;

        try
        {
            children = resourceWrapper.getChildren(this,
                                                   offset, limit,
                                                   slideSort.toParamValue(),
                                                   directorySort,
                                                   nameFilter);
        }
        catch (IOException | WebdavException e)
        {
            throw new FileLoadFailedException(e);
        }


        //  We shouldn't modify the original request.
        request = request.copy();

        //  We don't really need to clear the name filter, but it confuses the filtering
        //   logic below.
        request.setNameFilter(null);

        // Slide has already applied the name filter to this stream, which is why the request's own
        // name filter is cleared above.
        Stream<? extends WebdavResourceWrapper> resources = children.get();

        if(filterResult != null)
        {
            // The predicate covers the parts of the search that map onto resource wrappers; when
            // the builder says predicate filtering is still required, the whole search is added as
            // a filter on the created files as well.
            Predicate<WebdavResourceWrapper> resourceFilter = filterResult.getFilter();

            if(resourceFilter != null)
                resources = resources.filter(resourceFilter);

            if(filterResult.requiresPredicateFiltering())
                request.addConjunctionOrSetCustomFilter(search.asPredicate());
        }

        //  Slide has already sorted the children, so the iterator only filters and pages.
        if(slideWillSort)
        {
            // Clearing the sort keeps the iterator from reordering what Slide has already sorted;
            // when Slide did not sort, the request's sort order is left for the iterator to apply.
            request.setSortOrder(FileRequest.SortOrder.NONE, FileRequest.DirectorySortOption.NONE);
        }

        // Every remaining child is turned into a file before the iterator applies filters and
        // paging, so the cost grows with the full directory size.
        return createFileIterator(resources.map(res -> createChildInstance(res, true)).collect(Collectors.toList()), request);
    }

    private static String directorySortParamValue(FileRequest.DirectorySortOption option)
    {
        // Explicit switch-over-enum-values,
        //   because we need to know when it's necessary to update this code.
        final String directorySort =
            switch(option == null ? FileRequest.DirectorySortOption.TOGETHER_FIRST : option)
            {
                case TOGETHER_FIRST -> "together";
                case MIXED_WITH_FILES -> "mixed";
                case NONE -> "none";
            };

        return directorySort;
    }

    @Override
    public TractionId getEntryTractionId()
    {
        TractionId entryId = null;

        // We currently have a concept of a local file path, not a local file object
        if ( remoteServer == null )
        {
            // Only local files have an entry id, derived from the path; remote files always return
            // null.
            entryId = getEntryIdFromFilePath(filePath);
        }
        return entryId;
    }

    /**
     * {@code filePath} will be a relative path, e.g. /db/SB version 17/<br>
     * {@code remoteServer} is the Slide server root URL, or {@code null}.
     *
     * This method returns the fully-qualified path, or just the encoded {@code filePath}
     * if {@code remoteServer} is {@code null}.
     */
    public final String getBaseDirectUrl()
    {
        //  TODO cache
        return fullyQualifyWithSlideServerBase(getBaseDirectRelativeUrl());
    }

    @Override
    protected final String getLocalUrlImpl()
    {
        // The local URL is the encoded path behind a "local:" prefix, never qualified with the
        // remote server.
        return "local:" + getBaseDirectRelativeUrl();
    }

    protected final String fullyQualifyWithSlideServerBase(String path)
    {
        // Only a non-empty path beginning with a slash is prefixed, and only when a remote server
        // is set: server S and "/db/a" give S followed by "/db/a", while a relative path or a
        // local file keeps the path as given.
        if (StringUtils.isNotEmpty(path) && remoteServer != null && path.charAt(0) == '/')
            return remoteServer + path;

        return path;
    }

    protected final String getParentRelativeUrl()
    {
        // The root has no parent and returns null, which getParentImpl turns into a Parent holding
        // a null file; one trailing slash is dropped first, so "/a/b/" and "/a/b" both give the
        // parent of "b", "/a/", with the trailing slash of a directory's path.
        if(filePath.equals("/"))
            return null;
        else if(filePath.charAt(filePath.length() - 1) == '/')
            return JavaFileUtil.stripLastPathComponent(filePath.substring(0, filePath.length() - 1)) + "/";
        else
            return JavaFileUtil.stripLastPathComponent(filePath) + "/";
    }

    /** The resource's display name, or its name if there is none; null if that fails.
     * @see File#getFilename
     */
    protected final String getFilenameFromResourceDisplayName()
    {
        try
        {
            // A display name wins when present; otherwise the resource name is used.
            WebdavResource resource = resourceWrapper.get();

            String displayName = resource.getDisplayName();
            if(displayName != null)
                return displayName;

            return resource.getName();
        }
        catch(RuntimeException e)
        {
            // Any runtime failure while reading names yields null instead of propagating.
            return null;
        }
    }

    /**
     * Children may use the file metadata cache when it is configured,
     * except for self-induced server traffic where freshness is required.
     */
    @Override
    public final boolean shouldUseFileMetadataCacheForChildren()
    {
        // Self-induced requests always bypass the cache so they see current data.
        if(ctx().isSelfInduced())
            return false;

        //  Cache the file metadata cache flag in the parent, to avoid recomputing property values
        //   just to discover that we shouldn't use the file metadata cache.
        if(parent == null)
            return useFileMetadataCacheForChildren();
        else
            return parent.shouldUseFileMetadataCacheForChildren();
    }

    /**
     * Whether directory listings may come from the children cache; never for self-induced traffic.
     */
    final boolean shouldUseChildrenCache()
    {
        if(ctx().isSelfInduced())
            return false;

        return useChildrenCache();
    }

    protected final String getBaseDirectRelativeUrl()
    {
        // Encoded so it can be used directly in URLs; getServerRelativeDisplayUrl decodes the same
        // path.
        return UrlUtil.getUrlEncoding(filePath);
    }

    public final String slideUrl()
    {
        //  URL values aren't encoded in the slide repository.
        return filePath.substring("/db".length());
    }

    void fixChildUrl(WebdavResource childResource)
    {
        try
        {
            // Uses this resource's URI as the template, so the child keeps only its own path
            // component.
            URI httpURI = httpURI();
            // The child's path is moved onto this resource's scheme, host and port; any failure
            // is logged as a warning.
            childResource.setHttpURL(new URI(httpURI.getScheme(), httpURI.getUserInfo(), httpURI.getHost(), httpURI.getPort(), childResource.getURI().getPath(), httpURI.getQuery(), httpURI.getFragment()).toString());
        }
        catch(Exception e)
        {
            Debug.logWarning(Debug.webdav, e, "Failed to resolve child for " + childResource);
        }
    }

    /**
     * Returns null for a null search; otherwise walks the expression post-order so each node's
     * children are built before the node combines them.
     */
    private final FileFilterBuilder.FileFilterResult<Predicate<WebdavResourceWrapper>> getResourceFilter(FileSearchExpression search)
    {
        if(search == null)
            return null;

        final WebdavResourceWrapperFilterBuilder filterBuilder = new WebdavResourceWrapperFilterBuilder();
        search.visitPostOrder(filterBuilder);
        Debug.explain.println(search, " => ", filterBuilder);

        return filterBuilder.build();
    }

    private final AbstractSlideClientFile createChildInstance(WebdavResourceWrapper childResourceWrapper, boolean searchActive)
    {
        // Children get no search result, carry this file's remote server and draft mode, and have
        // this file as parent, so their getParent needs no server call.
        return new SlideClientFile(ctx(), childResourceWrapper.getPath(), remoteServer, childResourceWrapper, this, draftModeRequested, null, searchActive);
    }

    /**
     * Holds a possibly null parent file and lazily caches whether its children may use the file
     * metadata cache.
     */
    private static final class Parent
    {
        public final File parent;
        private Boolean shouldUseFileMetadataCacheForChildren;

        private Parent(File parent)
        {
            this.parent = parent;
        }

        public final File getFile() { return parent; }

        public final boolean shouldUseFileMetadataCacheForChildren()
        {
            // Computed once per wrapper: a Slide parent reads the server setting, while a null or
            // non-Slide parent always gives false.
            if(shouldUseFileMetadataCacheForChildren == null)
            {
                if(parent instanceof AbstractSlideClientFile)
                    shouldUseFileMetadataCacheForChildren = AbstractSlideClientFile.useFileMetadataCacheForChildren();
                else
                    shouldUseFileMetadataCacheForChildren = Boolean.FALSE;
            }

            return shouldUseFileMetadataCacheForChildren;
        }
    }

    private final URI httpURI()
    {
        return resourceWrapper.getURI();
    }

    /** Builds predicates over WebDAV resources from a search expression. */
    private static final class WebdavResourceWrapperFilterBuilder
        extends FileFilterBuilder<Predicate<WebdavResourceWrapper>>
    {
        @Override
        protected final Predicate<WebdavResourceWrapper> getConjunctionFilter(Predicate<WebdavResourceWrapper> left,
                                                                              Predicate<WebdavResourceWrapper> right,
                                                                              boolean negated)
        {
            // With negated set the negation covers the combined predicate, so not(a and b) is
            // built rather than not a and b.
            Predicate<WebdavResourceWrapper> ret = left.and(right);
            if(negated)
                return ret.negate();

            return ret;
        }

        @Override
        protected final Predicate<WebdavResourceWrapper> getDisjunctionFilter(Predicate<WebdavResourceWrapper> left,
                                                                              Predicate<WebdavResourceWrapper> right,
                                                                              boolean negated)
        {
            Predicate<WebdavResourceWrapper> ret = left.or(right);
            if(negated)
                return ret.negate();

            return ret;
        }

        @Override
        protected final Predicate<WebdavResourceWrapper> getNegated(Predicate<WebdavResourceWrapper> filter)
        {
            return filter.negate();
        }

        @Override
        protected final Predicate<WebdavResourceWrapper> getAlwaysTrueFilter()
        {
            // Matches every resource, used where the builder needs an identity filter.
            return resource -> true;
        }

        @Override
        protected final Predicate<WebdavResourceWrapper> getFilter(SearchFilter filter)
        {
            // May return null when the filter has a term that cannot be evaluated on a wrapper.
            return SearchFilter2WebdavResourceFilter.createInstance(filter);
        }
    }

    /** Applies a search filter to WebDAV resources; only created when every term is supported. */
    private static final class SearchFilter2WebdavResourceFilter
        extends SearchFilterProcessor<WebdavResourceWrapper>
        implements Predicate<WebdavResourceWrapper>
    {
        private final SearchFilter filter;

        public static final SearchFilter2WebdavResourceFilter createInstance(SearchFilter filter)
        {
            // Returns null unless every term name is one this class can evaluate; a single
            // unsupported term rejects the whole filter.
            if(canApply(filter))
                return new SearchFilter2WebdavResourceFilter(filter);

            return null;
        }

        private static final boolean canApply(SearchFilter filter)
        {
            // An empty term list passes, since no term fails the check.
            for(SearchFilterTerm term : filter.getFilterTerms())
            {
                if(!canApply(term.getName()))
                    return false;
            }

            return true;
        }

        private static final boolean canApply(String name)
        {
            // The names listed here should match the cases in getValue; a null name falls to the
            // false branch instead of throwing.
            return switch(name)
            {
                case  "file",  "isfile",
                     "directory",  "isdirectory",
                     "name", "filename",
                     "dotfiles",
                     "path", "filepath",
                     "extension", "ext", "fileext", "fileextension", "filetype",
                     "contenttype", "mimetype",
                     "size", "bytesize",
                     "date", "created", "creationdate",
                     "modified", "lastmodified", "modifieddate",
                     "project",
                     "creator", "createdby",
                     "owner", "ownedby",
                     "user",
                     "modifier", "modifiedby", "lastmodifiedby",
                     "locksupported", "supportslock",
                     "versioncontrolsupported", "supportsversioncontrol", "supportsversions",
                     "checkoutsupported", "supportscheckout",
                     "locked",
                     "versioncontrolled", "versioncontrol", "versioned",
                     "checkedout",
                     "locker", "lockowner",
                     "checkoutowner",
                     "version",
                     "versioncomment", "comment",
                     "descriptionsupported", "supportsdescription",
                     "desc", "description",
                     "entry",
                     "image", "isimage" -> true;

                // Unlisted names, and a null name, are not supported.
                case null, default -> false;
            };
        }

        private SearchFilter2WebdavResourceFilter(SearchFilter filter)
        {
            this.filter = filter;
        }

        @Override
        protected final Object getValue(String termName, WebdavResourceWrapper resourceWrapper)
        {
            // Each term name maps to a value read from the wrapper, with no server round trip
            // beyond what the wrapper itself does; property reads pass false so a missing property
            // gives a default rather than an exception.
            switch(termName)
            {
                case "file", "isfile":
                    return !resourceWrapper.isDirectory();

                case "directory", "isdirectory":
                    return resourceWrapper.isDirectory();

                case "name", "filename":
                    return resourceWrapper.getFilename();

                case "dotfiles":
                    // A name starting with any of ".", "!" or "?" counts as a dot file.
                    return Strings.CS.startsWithAny(resourceWrapper.getFilename(), ".", "!", "?");

                case "path", "filepath":
                    return resourceWrapper.getPath();

                case "extension", "ext", "fileext", "fileextension", "filetype":
                    return resourceWrapper.getExtension();

                case "contenttype", "mimetype":
                    return resourceWrapper.getContentType();

                case "size", "bytesize":
                    return resourceWrapper.getContentLength();

                // All creation and modification term names read the last-modified time, so
                // "created" and "modified" give the same value.
                case "date", "created", "creationdate",
                     "modified", "lastmodified", "modifieddate":
                {
                    return resourceWrapper.getLastModified();
                }

                case "project":
                    return HasBasicProperties.invalidToNull(AbstractFileInternal.getProjectFromFilePath(resourceWrapper.getPath(), null));

                case "creator", "createdby":
                    return getUser(resourceWrapper, AbstractSlideClientFile.PROP_NAME_CREATOR);

                // "user" is answered from the owner property.
                case "owner", "ownedby", "user":
                    return getUser(resourceWrapper, AbstractSlideClientFile.PROP_NAME_OWNER);

                case "modifier", "modifiedby", "lastmodifiedby":
                    return getUser(resourceWrapper, AbstractSlideClientFile.PROP_NAME_MODIFIER);

                // Always TRUE for every resource, with no permission check.
                case "locksupported", "supportslock",
                     "descriptionsupported", "supportsdescription":
                    return Boolean.TRUE;

                case "versioncontrolsupported", "supportsversioncontrol", "supportsversions",
                     "checkoutsupported", "supportscheckout":
                    //  Same as isVersionControlSupported and isCheckOutSupported
                    if(resourceWrapper.isDirectory())
                        return Boolean.FALSE;
                    else
                        return Boolean.TRUE;

                case "locked":
                    return resourceWrapper.isLocked();

                case "versioncontrolled", "versioncontrol", "versioned":
                    return resourceWrapper.hasProperty(AbstractSlideClientFile.PROP_NAME_AUTO_VERSION, false);

                case "checkedout":
                    return resourceWrapper.hasProperty(AbstractSlideClientFile.PROP_NAME_CHECKED_OUT, false);

                case "locker", "lockowner":
                {
                    // Only the first lock is considered; an unlocked resource gives null.
                    SlideLock lock = resourceWrapper.getFirstLock();

                    if(lock == null)
                        return null;
                    else
                        return lock.getOwner();
                }

                case "checkoutowner":
                {
                    // As in getCheckOutOwner, the last modifier stands for the check-out owner,
                    // and the value is null when the resource isn't checked out.
                    if(resourceWrapper.hasProperty(AbstractSlideClientFile.PROP_NAME_CHECKED_OUT, false))
                        return getUser(resourceWrapper, AbstractSlideClientFile.PROP_NAME_MODIFIER);
                    else
                        return null;
                }

                case "version":
                    return resourceWrapper.getVersion();

                case "versioncomment", "comment":
                    return resourceWrapper.getComment(false);

                case "desc", "description":
                    return resourceWrapper.getProperty(AbstractSlideClientFile.PROP_NAME_DESCRIPTION, false);

                case "entry":
                    return AbstractFileInternal.getEntryIdFromFilePath(resourceWrapper.getPath());

                case "image", "isimage":
                {
                    // don't need to look at extension for isimage on a directory
                    if(resourceWrapper.isDirectory())
                        return Boolean.FALSE;

                    // Directories are never images; for files the decision uses both extension and
                    // content type.
                    return AbstractFile.appearsToBeImage(resourceWrapper.getExtension(), resourceWrapper.getContentType());
                }

                default:
                    // Any name not listed above gives null.
                    return null;
            }
        }

        @Override
        protected final SearchFilter getSearchFilter()
        {
            return filter;
        }

        private final User getUser(WebdavResourceWrapper resourceWrapper, String userPropertyName)
        {
            // Reads the property without throwing and converts it to a user, turning an invalid
            // user into null.
            return HasBasicProperties.invalidToNull(SlideContext.slidePropertyToUser(resourceWrapper.getProperty(userPropertyName, false)));
        }
    }
}
