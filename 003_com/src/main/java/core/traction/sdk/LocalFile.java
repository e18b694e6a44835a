/*
 * Wraps a file or directory on the server's own file system as a journal file document,
 * translating between server URI paths (including the /db and /db/attachments/ trees) and mapped
 * system files. Static factories check read access, or skip the check for allowed resources,
 * resolve the file, and fix its directory flag, draft-preview mode and a server-relative path that
 * ends in a slash for directories. A directory listing turns the request's search expression into
 * a DirectoryStream filter where its terms are plain file attributes, adds a predicate filter to
 * the request when the builder says that is still needed, and loads each child back through the
 * journal by URI. Most other properties come from the wrapped File or are derived from the
 * server-relative path, including entry id, project and status.
 */
package core.traction.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileFilterBuilder;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterProcessor;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.search.unified.DocumentUnifiedSearchResultUtil;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.file.HasLocalFile;
import core.traction.sdk.security.FilePermission;
import core.traction.sdk.util.IconUtil;
import core.traction.server.WebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.file.FileRepositoryUtil;
import tsi.sdk.Context_;


/**
 * Represents a local file on this server.
 */
@SuppressWarnings("deprecation")
public class LocalFile extends AbstractFileInternal implements HasLocalFile
{
  /**
   * Negated filename term, ANDed into listings of basic-repository attachment folders so that
   * filedata.txt entries never appear among their children.
   */
  private static final FileSearchExpression NO_FILE_DATA_DOT_TXT
                                                = FileSearchExpression.createInstance(new SimpleSearchFilter("-filename:filedata.txt"));

  /**
   * Simple implementation of a DirectoryStream.Filter backed by a SearchFilter.
   */
  private static final class SearchFilter2DirectoryStreamFilter
                 extends SearchFilterProcessor<Path>
                 implements DirectoryStream.Filter<Path>
  {
    /**
     * Obtains an instance corresponding to the specified filter, or
     * {@code null} if no corresponding instance can be created.
     */
    public static final SearchFilter2DirectoryStreamFilter createInstance(SearchFilter filter)
    {
      // A filter is built only when every term can be evaluated from path attributes alone; a
      // filter with no terms passes, because allMatch on an empty stream is true.
      if(canApply(filter))
        return new SearchFilter2DirectoryStreamFilter(filter);
      return null;
    }

    /**
     * Returns true if and only if the specified filter can be applied by this filter.
     */
    private static final boolean canApply(SearchFilter filter)
    {
      // Each term name is checked against the fixed set below, so one unknown name, for example an
      // author term, makes the whole filter unusable here.
      return filter.getFilterTerms()
                   .stream()
                   .map(SearchFilterTerm::getName)
                   .allMatch(SearchFilter2DirectoryStreamFilter::canApply);
    }

    /**
     * Returns true if and only if filters with the specified term name can be applied by this filter.
     */
    private static final boolean canApply(String name)
    {
      // These names must stay in step with the cases in getValue, or an accepted term would read a
      // null value.
      switch(name)
      {
        case "file": case "isfile":
        case "directory": case "isdirectory":
          return true;

        case "name": case "filename":
        case "dotfiles":
        case "path": case "filepath":
        case "extension": case "ext": case "fileext": case "fileextension":
        case "filetype": case "contenttype": case "mimetype":
          return true;

        case "size": case "bytesize":
          return true;

        case "date":
        case "created": case "creationdate":
        case "modified": case "lastmodified":
          return true;

        // Null is matched explicitly, because a plain switch on a null String would throw
        // NullPointerException.
        case null, default:
          return false;
      }
    }

    private final SearchFilter filter;

    private SearchFilter2DirectoryStreamFilter(SearchFilter filter)
    {
      this.filter = filter;
    }


//- DirectoryStream Support ------------------------------------------------------------------------

    @Override
    public final boolean accept(Path path)
    {
      // Delegates to the inherited SearchFilterProcessor test, which reads each term's value for
      // this path through getValue.
      return test(path);
    }

//- SearchFilterProcessor Support ------------------------------------------------------------------

    @Override
    protected final Object getValue(String termName, Path path)
    {
      // Every value is read from the path at the moment of the test, so each test of a term
      // touches the file system again.
      switch(termName)
      {
        case "file": case "isfile":
          return path.toFile().isFile();
        case "directory": case "isdirectory":
          return path.toFile().isDirectory();

        case "name": case "filename":
          return getFilename(path);
        case "dotfiles":
          // True when the file name starts with any of the three listed characters, for example
          // ".profile".
          return Strings.CS.startsWithAny(getFilename(path), ".", "!", "?");
        case "path": case "filepath":
          return path.toString();
        case "extension": case "ext": case "fileext": case "fileextension":
          return getExtension(path);
        case "filetype": case "contenttype": case "mimetype":
          return getContentType(path);

        case "size": case "bytesize":
          // File.length gives 0 for a missing entry and an unspecified value for a directory.
          return Long.valueOf(path.toFile().length());

        case "date":
        case "created": case "creationdate":
        case "modified": case "lastmodified":
          // All four date names read the last-modified time in milliseconds since the epoch, which
          // File.lastModified reports as 0 when it is unknown.
          return Long.valueOf(path.toFile().lastModified());

        case null, default:
          return null;
      }
    }

    @Override
    protected final SearchFilter getSearchFilter() { return filter; }


//- Path Attribute Access --------------------------------------------------------------------------

    private final String getFilename(Path path)
    {
      return path.getFileName().toString();
    }

    private final String getExtension(Path path)
    {
      // The null default means a name with no extension yields null rather than an empty string.
      return JavaFileUtil.getExtension(path.getFileName().toString(), null);
    }

    private final String getContentType(Path path)
    {
      // The content type is looked up from the extension in the server configuration, so two files
      // with the same extension always get the same type.
      return ServerConfiguration.getInstance()
                                .getServer()
                                .getMimeTypeFromExtension(getExtension(path));
    }
  }


  /**
   * Filter builder that vends {@code DirectoryStream} filters.
   */
  private static final class DirectoryStreamFilterBuilder extends FileFilterBuilder<DirectoryStream.Filter<Path>>
  {
    // DirectoryStream.Filter::accept is a moral test function

    @Override
    protected final DirectoryStream.Filter<Path> getConjunctionFilter(DirectoryStream.Filter<Path> left,
                                                                      DirectoryStream.Filter<Path> right,
                                                                      boolean negated )
    {
      // Negated AND follows De Morgan's law: not (A and B) becomes (not A) or (not B), so a path
      // failing either side is accepted.
      if(negated)
        return path -> (!left.accept(path) || !right.accept(path));
      else
        return path -> (left.accept(path) && right.accept(path));
    }

    @Override
    protected final DirectoryStream.Filter<Path> getDisjunctionFilter(DirectoryStream.Filter<Path> left,
                                                                      DirectoryStream.Filter<Path> right,
                                                                      boolean negated )
    {
      // Negated OR becomes (not A) and (not B): the path is accepted only when both sides reject
      // it.
      if(negated)
        return path -> (!left.accept(path) && !right.accept(path));
      else
        return path -> (left.accept(path) || right.accept(path));
    }

    @Override
    protected final DirectoryStream.Filter<Path> getNegated(DirectoryStream.Filter<Path> filter)
    {
      return path -> (!filter.accept(path));
    }

    @Override
    protected final DirectoryStream.Filter<Path> getAlwaysTrueFilter()
    {
      // Accepts every path; the builder uses it where a node adds no restriction.
      return path -> true;
    }

    @Override
    protected final DirectoryStream.Filter<Path> getFilter(SearchFilter filter)
    {
      // Returns null when the filter has a term not listed in canApply; the builder then decides
      // whether predicate filtering is required.
      return SearchFilter2DirectoryStreamFilter.createInstance(filter);
    }
  }

  /**
   * Load potential child entries during a directory listing.
   */
  private static final class ChildLoader
  {
    private final Context context;
    /**
     * One clean journal request, created by createInstance, is shared by every child loaded
     * through this loader.
     */
    private final CJournalRequest jrequest;
    /**
     * Expected to end with "/" (see getBaseChildUri), since the child name is appended without a
     * separator.
     */
    private final String baseUri;

    static final ChildLoader createInstance(Context context, String baseUri)
    {
      return new ChildLoader(context, context.createCleanJournalRequest(), baseUri);
    }

    private ChildLoader(Context context, CJournalRequest jrequest, String baseUri)
    {
      this.context = context;
      this.jrequest = jrequest;
      this.baseUri = baseUri;
    }

    public final com.bralatix.sdk.File loadChild(String childFileName)
    {
      // Example: base "/docs/" and child "a.txt" give "/docs/a.txt".
      String childUri = baseUri + childFileName;
      try
      {
        return context.getJournal().getFile(childUri, jrequest);
      }
      catch(AuthenticationException | DocumentLoadFailedException | FileNotFoundException e)
      {
        // A child that cannot be authenticated, loaded or found is logged at info level and
        // dropped, so one bad entry does not fail the whole listing.
        Debug.logInfo(Debug.file, e, "Failed to load " + childUri);
      }

      return null;
    }

    public final com.bralatix.sdk.File loadRootChild()
    {
      try
      {
        // The /db tree is loaded by its fixed URI instead of by its name in the directory, because
        // the root listing removes the literal "db" entry.
        return context.getJournal().getFile("/db", jrequest);
      }
      catch(AuthenticationException | DocumentLoadFailedException | FileNotFoundException e)
      {
        Debug.logInfo(Debug.file, e, "Failed to load /db");
      }

      return null;
    }
  }


//- Static Factory Methods -------------------------------------------------------------------------

  /**
   * Obtains a new instance wrapping the specified URI within the specified search context.
   */
  public static LocalFile createInstance(CJournalRequest jrequest, String uriPath, SearchResult<?> searchResult, boolean searchActive)
                 throws AuthenticationException
  {
    // Throws AuthenticationException when the caller lacks READ on the URI, so the unchecked
    // factory below is reached only after access passes.
    jrequest.getContext()
            .getSecurityManager()
            .checkFileX(uriPath, Permission.READ);

    // access has been checked above; delegate to the factory method that skips the security check
    return createInstanceForAllowedResource(jrequest, uriPath, searchResult, searchActive);
  }

  /**
   * Obtains a new instance wrapping the specified file system resource URL.
   */
  public static final LocalFile createInstanceForFileResource(Context_ ctx, String fileUriPath)
                                  throws AuthenticationException, IOException
  {
    // see if we have a "local" path
    File file = new File(fileUriPath);
    // The file path is kept relative to the working directory so that it can be turned into a URI
    // path and checked.
    String filePath;
    if(file.isAbsolute())
    {
      // An absolute path is relativized against the canonical working directory, so a file outside
      // it yields a path with ".." segments.
      Path basePath = Engine.env.getWorkingDirectoryCanonical().toPath();
      filePath = JavaFileUtil.platformSpecificPath(basePath.relativize(file.toPath()).toString());
    }
    else
    {
      filePath = JavaFileUtil.platformSpecificPath(fileUriPath);
    }

    // authorize access to the resource with the specified local path
    String uriPath = Strings.CS.prependIfMissing(UrlUtil.directoryPathToUrlPath(filePath), "/");
    // Checks READ on the local resource before the file is mapped; the method declares
    // AuthenticationException for the failure case.
    FilePermission.getInstance(ctx.req, ctx.security(), uriPath, Permission.READ)
                  .checkLocalFileResourceX();

    // grant access to the resource
    File useFile = Engine.config.getMappedSystemFile(filePath);
    boolean isDir = useFile.isDirectory();
    // No search result and no active search, with draft mode always requested, since this path has
    // no project or entry context.
    return new LocalFile(ctx, null, false, useFile, isDir, true, getServerRelativePathForNormalFile(isDir, uriPath));
  }

  /**
   * Obtains a new instance wrapping the specified URI within the specified search context, requiring only that the
   * passed-in URI represents an allowed local resource; the security manager is NOT consulted.
   */
  public static LocalFile createInstanceForAllowedResource(CJournalRequest jrequest, String uriPath, SearchResult<?> searchResult, boolean searchActive)
  {
    // The cast assumes the request's context is the server's own Context_ type.
    Context_ ctx = (Context_) jrequest.getContext();
    // An empty path and "/" both map to the working-directory root, which is always treated as a
    // directory with path "/".
    if (StringUtils.isEmpty(uriPath) || "/".equals(uriPath))
      return new LocalFile(ctx, searchResult, searchActive, Engine.config.getMappedSystemFile(getFilePathForUrlPath("/")), true, jrequest.isDraftPreviewMode(), "/");
    else if ("/db".equals(uriPath) || "/db/".equals(uriPath))
      return new DbDirectoryFile(ctx);
    else
    {
      // Project and entry are taken from the URI, not from the mapped file, and decide whether
      // draft preview applies.
      File file = Engine.config.getMappedSystemFile(getFilePathForUrlPath(uriPath));
      boolean isDir = file.isDirectory();
      Project project = getProjectFromFilePath(uriPath, null);

      // figure out whether we have an entry URI
      TractionId entryId = getEntryIdFromFilePath(uriPath);
      return new LocalFile(ctx, searchResult, searchActive, file, isDir, jrequest.isDraftPreviewMode(project,entryId), getServerRelativePathForNormalFile(isDir, uriPath));
    }
  }

  /**
   * Obtains the file system path corresponding to the specified URI path.
   */
  public static final String getFilePathForUrlPath(String urlPath)
  {
    // Example: "/docs/a/" becomes "/docs/a", then "docs/a" below, then a platform-specific path
    // such as "docs\a" on Windows.
    urlPath = Strings.CS.removeEnd(urlPath, "/"); // unix path

    // normalize path separators
    urlPath = JavaFileUtil.platformIndependentPath(urlPath);

    // translate URL path to file system path
    String filePath;
    // The more specific attachments prefix must be tested first, because it also starts with
    // "/db/".
    if(urlPath.startsWith("/db/attachments/"))
      filePath = getWarpedAttachmentPath(urlPath);
    else if(urlPath.startsWith("/db/") || urlPath.equals("/db"))
    {
      // Only the part after "/db" is passed on: "/db/x" gives "/x", while "/db" gives an empty
      // string.
      urlPath = ServerAdmin.getJournalInfo().getDbUrl(urlPath.substring(3));
      filePath = JavaFileUtil.platformSpecificPath(urlPath);
    }
    else
    {
      // the empty path maps to the current directory; otherwise the path is taken relative to it
      if (urlPath.isEmpty())
        urlPath = ".";
      else
        urlPath = Strings.CS.removeStart(urlPath, "/");

      // Example: "/" was reduced to "" above, became ".", and so maps to the working directory.
      filePath = JavaFileUtil.platformSpecificPath(urlPath);
    }

    return filePath;
  }

  @VisibleForTesting
  protected static final String getWarpedAttachmentPath(String urlPath)
  {
    // The leading separator and any trailing separator are removed before the path is resolved
    // against the web server's real path.
    String filePath = JavaFileUtil.platformSpecificPath(urlPath);
    filePath = Strings.CS.removeStart(filePath, "/");
    filePath = Strings.CS.removeEnd(filePath, File.separator);
    filePath = WebServer.getRealPath(filePath);

    // The repository utility receives both the URI path and the resolved path and returns the
    // final location of the attachment.
    filePath = FileRepositoryUtil.getWarpedAttachmentFilePath(urlPath, filePath, Debug.file);

    return filePath;
  }

  /**
   * Creates a parameterized {@code DirectoryStream} encapsulating the contents of the specified file system entry.
   */
  private static final DirectoryStream<Path> createDirectoryStream(File file, DirectoryStream.Filter<Path> pathFilter)
                                                               throws IOException
  {
    // Without a filter the stream yields every entry of the directory.
    if(pathFilter == null)
      return Files.newDirectoryStream(file.toPath());
    else
      return Files.newDirectoryStream(file.toPath(), pathFilter);
  }

  /**
   * Create a path filter that implements the semantics of the specified search expression.
   */
  private static final FileFilterBuilder.FileFilterResult<DirectoryStream.Filter<Path>> getPathFilter(FileSearchExpression search)
  {
    // A null search means no filtering at all, so getChildren keeps the whole listing.
    if(search == null) return null;

    DirectoryStreamFilterBuilder filterBuilder = new DirectoryStreamFilterBuilder();
    // The builder combines the filters of the expression's nodes bottom-up, so it must visit
    // children before their parents.
    search.visitPostOrder(filterBuilder);

    Debug.explain.println(search, " => ", filterBuilder);
    return filterBuilder.build();
  }

  /**
   * Example: directory "/docs" becomes "/docs/", while "/docs/" and any non-directory path are
   * returned unchanged.
   */
  private static final String getServerRelativePathForNormalFile(boolean isDir, String path)
  {
    return (isDir && !path.endsWith("/")) ? path+"/" : path;
  }


//- Member Data ------------------------------------------------------------------------------------

  private final String serverRelativePath;
  /**
   * The mapped system file; an existing file whose path differs from the server-relative path, for
   * example for /db and attachment URIs.
   */
  private final File file;
  /**
   * The directory flag is read once by the factories, so it is not refreshed if the entry later
   * changes type.
   */
  private final boolean isDir, draftModeRequested;
  /**
   * Built by the constructor with this instance and returned as-is by getUnifiedSearchResult.
   */
  private final UnifiedSearchResult<? extends com.bralatix.sdk.File> unifiedSearchResult;

//- Constructor -------------------------------------------------------------------------------------

  protected LocalFile(Context_ ctx, SearchResult<?> searchResult, boolean searchActive, File file, boolean isDir, boolean draftModeRequested, String serverRelativePath)
  {
    super(ctx, searchResult, searchActive);
    this.file = file;
    this.isDir = isDir;
    this.draftModeRequested = draftModeRequested;
    this.serverRelativePath = serverRelativePath;
    // Runs last, after all fields are assigned, because this instance is passed out while the
    // constructor is still running.
    this.unifiedSearchResult = DocumentUnifiedSearchResultUtil.createFileResultForCurrentFind(ctx.getDefaultJournalRequest(),this);
  }

//- Contract Methods --------------------------------------------------------------------------------

  @Override
  public boolean isDirectory()
  {
    return isDir;
  }

  /**
   * {@inheritDoc}
   * <p>
   * This implementation respects the following {@code FileRequest} properties on a best-effort basis:
   * <ul>
   * <li>Filters specified using {@code FileRequest::getSearch} are applied as a directory stream filter
   *     where they can be accurately expressed in terms of file attributes; where that is not sufficient, the
   *     search expression is also applied as a custom filter predicate.</li>
   * </ul>
   */
  @Override
  public FileIterator getChildren(FileRequest<com.bralatix.sdk.File> request) throws FileLoadFailedException
  {
    // A plain file has no listing and yields null rather than an empty iterator.
    if(!isDir)
      return null;

    FileSearchExpression search = request.getSearch();
    // Attachment folders in the basic repository hide their filedata.txt entries by ANDing them
    // out of the search.
    if(isBasicRepositoryAttachmentFolder())
      search = FileSearchExpression.and(search, NO_FILE_DATA_DOT_TXT);
    FileFilterBuilder.FileFilterResult<DirectoryStream.Filter<Path>> filterResult = getPathFilter(search);
    DirectoryStream.Filter<Path> pathFilter;
    if(filterResult == null)
      // no (applicable) search expression specified
      pathFilter = null;
    else
    {
      // search expression was specified; use (some of) it to filter results
      pathFilter = filterResult.getFilter();

      // When the directory filter cannot express the whole search, the full expression is also
      // applied as a custom filter on a copy of the request.
      if(filterResult.requiresPredicateFiltering())
      {
        // The custom filter is added to the copy returned by copy(), not to the request the caller
        // passed in.
        request = request.copy();
        request.addConjunctionOrSetCustomFilter(search.asPredicate());
      }
    }

    // The children are collected into a list before the iterator is built, so closing the stream
    // at the end of this block leaves the result intact.
    try(DirectoryStream<Path> directoryStream = createDirectoryStream(file, pathFilter))
    {
      return createFileIterator(getChildrenFromDirectoryStream(directoryStream), request);
    }
    catch(IOException e)
    {
      // Both listing failures are turned into FileLoadFailedException, the only checked exception
      // this method declares.
      throw new FileLoadFailedException("Failed to list children of directory "+file, e);
    }
    catch(SecurityException e)
    {
      throw new FileLoadFailedException(e);
    }
  }

  private final List<com.bralatix.sdk.File> getChildrenFromDirectoryStream(DirectoryStream<Path> directoryStream)
  {
    // Only the entry names are used; each child is then loaded by URI, not from the path.
    Stream<String> childFileNames = StreamSupport.stream(directoryStream.spliterator(), false)
                                                 .map(Path::getFileName)
                                                 .map(Path::toString);
    boolean root = isRoot();
    // At the root the literal "db" directory is replaced by the /db child loaded through its fixed
    // URI below.
    if(root)
      childFileNames = childFileNames.filter(childFileName -> !"db".equals(childFileName));

    ChildLoader loader = ChildLoader.createInstance(getContext(), getBaseChildUri());
    List<com.bralatix.sdk.File> files = new ArrayList<>();
    // Entries that fail to load come back null and are skipped, so the list may be shorter than
    // the directory.
    childFileNames.map(loader::loadChild)
                  .filter(Objects::nonNull)
                  .forEach(files::add);

    // The /db child is added last, and only when it loads.
    if(root) CollectionsUtil.addIfNotNull(loader.loadRootChild(), files);

    return files;
  }

  @Override
  public com.bralatix.sdk.File getParent() throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException
  {
    // Works on the server-relative path, so the parent is found by URI; null means there is no
    // parent to load.
    String parentUrl = JavaFileUtil.getParentUri(serverRelativePath);
    if(parentUrl == null)
      return null;

    Context context = getContext();
    return context.getJournal().getFile(parentUrl, context.createCleanJournalRequest());
  }

  @Override
  public TractionId getEntryTractionId()
  {
    return getEntryIdFromFilePath(serverRelativePath);
  }

  @Override
  public int getStatus()
  {
    // The entry id is parsed from the path, so only files under an entry's path report
    // entry-dependent status.
    TractionId entryId = getEntryTractionId();
    if(entryId==null)
    {
      // default assumption for files not belonging to an entry
      return Status.statusesToStatusMask(EnumSet.of(Status.PUBLISHED,Status.CURRENT,Status.VISIBLE));
    }

    // load status from entry
    JournalRequest jreq = ctx().createCleanJournalRequest();
    // The draft preview mode chosen when this instance was created decides which version of the
    // entry's status is read.
    jreq.setDraftPreviewMode(draftModeRequested);

    return Status.statusesToStatusMask(getCurrentFileStatuses(jreq,entryId));
  }

//- APIs -------------------------------------------------------------------------------------------

  @Override
  public final DocumentType getDocumentType()
  {
    return DocumentType.fileType();
  }

  @Override
  public Project getProject()
  {
    Project p = getProjectFromFilePath(serverRelativePath, null);
    // A project found in the path but no longer valid is reported as no project.
    if(p!=null && !p.isValid())
      return null;
    return p;
  }

  @Override
  public boolean isValid()
  {
    // A missing or unreadable file counts as not valid.
    return file.exists() && file.canRead();
  }

  @Override
  public String getFilename()
  {
    // "/db" maps to another directory on disk, so its name is given from the URI.
    if(serverRelativePath.equals("/db"))
      return "db";

    // special-case attachments
    else if(serverRelativePath.startsWith("/db/attachments/"))
      return JavaFileUtil.stripPath(serverRelativePath);

    return file.getName();
  }

  @Override
  public String getDescription()
  {
    return null;
  }

  @Override
  public Date getLastModified()
  {
    // A missing file gives the epoch date, because File.lastModified then returns 0.
    return new Date(file.lastModified());
  }

  @Override
  public String getDirectURL(TractionUrlGenerator urlgen)
  {
    boolean root = isRoot();
    String direct;
    if(root)
    {
      // The root has no URI of its own to link to, so it links to the document browser at path
      // "/", in a form that depends on the current skin.
      if(getContext().getViewAssembly().getSkin().isGwtSkin())
        direct = "/traction#/" + SimplePropertyNameMapper.ns("docs", "documents",'/') + "&path=/";
      else
        direct = "/traction?type=cfi&path=/";
    }
    else
    {
      // Other files link straight to their URL-encoded server-relative path.
      direct = UrlUtil.getUrlEncoding(serverRelativePath);
    }

    return TractionUrlGenerator.fullyQualify(urlgen,direct);
  }

  @Override
  public String getPath()
  {
    return serverRelativePath;
  }

  public String getLocalPath(boolean absolute)
  {
    // Absolute mode resolves the path against the current working directory; otherwise the path
    // stored in the File is returned.
    if(absolute)
      return file.getAbsolutePath();
    else
      return file.getPath();
  }

  @Override
  public final InputStream getInputStream() throws IOException
  {
    // Each call opens a new stream from the mapped file; the caller must close it.
    return IOUtil.getBufferedTrackedInputStream(file);
  }

  @Override
  public final String readString(Charset charset) throws IOException
  {
    // A null charset falls back to this document's own charset, which is supplied lazily.
    return Files.readString(file.toPath(), ObjectsUtil.defaultIfNull(charset, this::getCharset));
  }

  @Override
  public long getByteSize()
  {
    return file.length();
  }

//- HasLocalFile -----------------------------------------------------------------------------------

  @Override
  public File getLocalFile() { return file; }

//- AbstractFileInternal ---------------------------------------------------------------------------

  @Override
  protected final String getLocalUrlImpl()
  {
    // Example: "/docs/a b.txt" gives "local:" followed by the URL-encoded path.
    return "local:"+UrlUtil.getUrlEncoding(serverRelativePath);
  }

  @Override
  protected final IconFile asIconFileImpl()
  {
    // A standard icon matched on the path is used first; otherwise the inherited icon lookup runs.
    IconFile file = IconUtil.getStandardIconFile(serverRelativePath);
    if(file!=null) return file;
    else           return super.asIconFileImpl();
  }

  @Override
  protected final Icon.ImageResourceType getImageResourceType()
  {
    // Files with no valid project are OTHER rather than CONTENT.
    if(getProject()==null)
      return Icon.ImageResourceType.OTHER; // icon doesn't make sense for non-Traction resource
    else
      return Icon.ImageResourceType.CONTENT;
  }

  @Override
  public final boolean isRoot()
  {
    // Only the exact path "/" is the root; "/db" and any other path are not.
    if(serverRelativePath.equals("/"))
      return true;

    return false;
  }

  @Override
  protected final String getServerRelativeDisplayUrl()
  {
    return serverRelativePath;
  }

//- SearchResult.DocumentReference Support ---------------------------------------------------------

  @Override
  public final UnifiedSearchResult<? extends com.bralatix.sdk.File> getUnifiedSearchResult()
  {
    return unifiedSearchResult;
  }

//- Utility Methods --------------------------------------------------------------------------------

  private final boolean isBasicRepositoryAttachmentFolder()
  {
    // Only directories outside a WebDAV repository can qualify.
    if(isDir && !Engine.journal.getFileRepository().isWebDAV())
    {
      StringBuilder buff = new StringBuilder();
      // Parses the path into an entry id; the buffer is filled during the parse and must stay
      // empty for the path to count as the attachment folder itself.
      TractionId_ id = getTractionIdFromFilePath(getPath(), buff);
      if(id!=null && id.isValid() && id.isAttachment() && buff.isEmpty())
        return true;
    }

    return false;
  }

  private final String getBaseChildUri()
  {
    // Example: "/docs" becomes "/docs/"; the root "/" is left unchanged.
    return Strings.CS.appendIfMissing(serverRelativePath, "/");
  }
}
