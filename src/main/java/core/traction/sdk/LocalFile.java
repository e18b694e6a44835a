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

import tsi.admin.ServerAdmin;
import tsi.file.FileRepositoryUtil;
import tsi.sdk.Context_;

/**
 * Local file-system entry exposed as a com.bralatix.sdk.File. The server-relative path is the
 * identity used for URLs, parents, projects and entry ids, while the mapped java.io.File supplies
 * content, size and dates.
 */
public class LocalFile extends AbstractFileInternal {

	/**
	 * Applied in basic repository attachment folders so that filedata.txt never shows up among the
	 * children.
	 */
	private static final FileSearchExpression NO_FILE_DATA_DOT_TXT = FileSearchExpression
			.createInstance(new SimpleSearchFilter("-filename:filedata.txt"));

	/**
	 * SearchFilter2DirectoryStreamFilter implements DirectoryStream.Filter<Path>
	 * based on a SearchFilter. Terms in the filter were designed for
	 * com.bralatix.sdk objects and not every one of them can be applied to the
	 * basic properties of a directory entry, so an instance is only created when
	 * every term of the filter can be applied.
	 */
	private static final class SearchFilter2DirectoryStreamFilter
			extends SearchFilterProcessor<Path> implements DirectoryStream.Filter<Path> {

		private final SearchFilter filter;

		/**
		 * Returns null when any term cannot be evaluated against a Path. The builder then treats
		 * that subtree as unfilterable, and the full expression must be applied later as a
		 * predicate.
		 */
		public static final SearchFilter2DirectoryStreamFilter createInstance(
				SearchFilter filter) {
			return canApply(filter)
					? new SearchFilter2DirectoryStreamFilter(filter)
					: null;
		}

		/**
		 * Every term must be supported. A filter with no terms counts as applicable and yields an
		 * instance.
		 */
		private static final boolean canApply(SearchFilter filter) {
			for (SearchFilterTerm term : filter.getFilterTerms()) {
				if (!canApply(term.getName())) {
					return false;
				}
			}
			return true;
		}

		/**
		 * This set of names must match the cases handled in getValue. A name added here without a
		 * value there would evaluate against null.
		 */
		private static final boolean canApply(String name) {
			return switch (name) {
			/////////////// isFile
			case "file", "isfile"
					/////////////// isDirectory
					, "directory", "isdirectory"
					/////////////// getName
					, "name", "filename", "dotfiles"
					/////////////// getPath
					, "path", "filepath"
					/////////////// getExtension
					, "extension", "ext", "fileext", "fileextension"
					/////////////// getContentType
					, "filetype", "contenttype", "mimetype"
					/////////////// getByteSize
					, "size", "bytesize"
					/////////////// getLastModified
					, "date", "created", "creationdate", "modified", "lastmodified"
 					-> true;
			// Null names are rejected explicitly, because switching on a null String would
			// otherwise throw NullPointerException.
			case null, default -> false;
			};
		}

		private SearchFilter2DirectoryStreamFilter(SearchFilter filter) {
			this.filter = filter;
		}

		/**
		 * @return whether this filter applies to the entry
		 */
		@Override
		public final boolean accept(Path path) {
			return test(path);
		}

		@Override
		protected final Object getValue(String termName, Path path) {
			// Each value comes from the file system on every call, so results can change between
			// calls. Sizes and dates are longs read from java.io.File, and both are 0 for a
			// missing entry.
			return switch (termName) {
			/////////////// isFile
			case "file", "isfile" : yield path.toFile().isFile();
			/////////////// isDirectory
			case "directory", "isdirectory" : yield path.toFile().isDirectory();
			/////////////// getName
			case "name", "filename" : yield getFilename(path);
			/////////////// names starting with ".", "!" or "?"
			case "dotfiles" : yield (StringUtils.startsWithAny(getFilename(path), ".", "!", "?"));
			/////////////// getPath
			case "path", "filepath" : yield (path.toString());
			/////////////// getExtension
			case "extension", "ext", "fileext", "fileextension" : yield getExtension(path);
			/////////////// getContentType
			case "filetype", "contenttype", "mimetype" : yield getContentType(path);
			/////////////// getByteSize
			case "size", "bytesize" : yield (path.toFile().length());
			/////////////// getLastModified
			case "date", "created", "creationdate", "modified", "lastmodified" : yield (path.toFile().lastModified());
			// Only reached for names that canApply rejected, since instances exist only for fully
			// supported filters.
			case null, default: yield (null);
			};
		}

		@Override
		protected final SearchFilter getSearchFilter() {
			return filter;
		}

		/**
		 * Entries from a directory stream always have a file name, so getFileName is not null
		 * here.
		 */
		private final String getFilename(Path path) {
			return path.getFileName().toString();
		}

		private final String getExtension(Path path) {
			return JavaFileUtil.getExtension(
					path.getFileName().toString(),
					null);
		}

		/**
		 * The content type is looked up by extension only, so a file without an extension gets
		 * whatever the server maps for null.
		 */
		private final String getContentType(Path path) {
			return ServerConfiguration.getInstance().getServer()
					.getMimeTypeFromExtension(getExtension(path));
		}
	}

	/**
	 * DirectoryStreamFilterBuilder builds a composite DirectoryStream.Filter<Path>
	 * from a FileSearchExpression via post-order visiting. The resulting filter
	 * may only partially represent the search expression; in that case the
	 * caller has to apply the expression as an additional predicate.
	 */
	private static final class DirectoryStreamFilterBuilder
			extends FileFilterBuilder<DirectoryStream.Filter<Path>> {

		@Override
		protected final DirectoryStream.Filter<Path> getConjunctionFilter(
				DirectoryStream.Filter<Path> left, DirectoryStream.Filter<Path> right,
				boolean negated) {
			// Negated conjunction by De Morgan: not (A and B) equals not A or not B.
			return (negated)
					? path -> !left.accept(path) || !right.accept(path)
					: path -> left.accept(path)
							&& right.accept(path);
		}

		@Override
		protected final DirectoryStream.Filter<Path> getDisjunctionFilter(
				DirectoryStream.Filter<Path> left, DirectoryStream.Filter<Path> right,
				boolean negated) {
			// Negated disjunction: not (A or B) equals not A and not B.
			return (negated)
					? path -> !left.accept(path) && !right.accept(path)
					: path -> left.accept(path)
							|| right.accept(path);
		}

		@Override
		protected final DirectoryStream.Filter<Path> getNegated(DirectoryStream.Filter<Path> filter) {
			return path -> !filter.accept(path);
		}

		@Override
		protected final DirectoryStream.Filter<Path> getAlwaysTrueFilter() {
			return path -> true;
		}

		@Override
		protected final DirectoryStream.Filter<Path> getFilter(SearchFilter filter) {
			return SearchFilter2DirectoryStreamFilter.createInstance(filter);
		}
	}

	private static final class ChildLoader {

		private final Context context;
		private final CJournalRequest jrequest;
		private final String baseUri;

		/**
		 * A clean journal request is created once per listing and shared by every child load.
		 */
		static final ChildLoader createInstance(Context context, String baseUri) {
			return new ChildLoader(
					context,
					context.createCleanJournalRequest(),
					baseUri
			);
		}

		private ChildLoader(
				Context context,
				CJournalRequest jrequest,
				String baseUri) {
			this.context = context;
			this.jrequest = jrequest;
			this.baseUri = baseUri;
		}

		/**
		 * Returns null when the child cannot be loaded, so callers must drop nulls. The child URI
		 * is the base URI plus the name, so the base must end in "/".
		 */
		public final com.bralatix.sdk.File loadChild(String childFileName) {
			var childUri = baseUri + childFileName;
			try {
				return context.getJournal().getFile(childUri, jrequest);
			} catch (AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
				// Log and skip the child that failed to load.
				Debug.logInfo(Debug.file, e, "Failed to load " + childUri);
				return null;
			}
		}

		/**
		 * Loads the "/db" pseudo-folder, which is not a real directory under the root.
		 */
		public final com.bralatix.sdk.File loadRootChild() {
			try {
				return context.getJournal().getFile("/db", jrequest);
			} catch (AuthenticationException | DocumentLoadFailedException | FileNotFoundException e) {
				// Log and skip the child that failed to load.
				Debug.logInfo(Debug.file, e, "Failed to load /db");
				return null;
			}
		}
	}

	/*-
	 * **************************************************************************** 
	 * Static Factory Methods
	 **************************************************************************** 
	 */

	public static LocalFile createInstance(
			CJournalRequest jrequest,
			String url,
			SearchResult<?> searchResult,
			boolean searchActive)
			throws AuthenticationException {
		// Checks read permission before any file is mapped. The ForAllowedResource variant skips
		// this check, so callers of that variant must have checked already.
		jrequest.getContext().getSecurityManager().checkFileX(url, Permission.READ);
		return createInstanceForAllowedResource(jrequest, url, searchResult, searchActive);
	}

	public static LocalFile createInstanceForAllowedResource(
			CJournalRequest jrequest,
			String url,
			SearchResult<?> searchResult,
			boolean searchActive) {
		Context_ ctx = Context_.class.cast(jrequest.getContext());
		// An empty URL and "/" both resolve to the root directory, which is always flagged as a
		// directory with path "/".
		if (StringUtils.isEmpty(url) || "/".equals(url)) {
			return new LocalFile(
					ctx,
					searchResult,
					searchActive,
					Engine.config.getMappedSystemFile(getFilePathForUrlPath("/")),
					true, /*-isDir*/
					jrequest.isDraftPreviewMode(),
					"/");
		} else if ("/db".equals(url)
				|| "/db/".equals(url)) {
			// "/db" and "/db/" get their own type instead of a mapped local directory.
			return new DbDirectoryFile(ctx);
		} else {
			File file = Engine.config.getMappedSystemFile(
					getFilePathForUrlPath(url));
			boolean isDir = file.isDirectory();
			Project project = getProjectFromFilePath(url, null);
			TractionId entryId = getEntryIdFromFilePath(url);
			return new LocalFile(
					ctx,
					searchResult,
					searchActive,
					file,
					isDir,
					jrequest.isDraftPreviewMode(project, entryId),
					getServerRelativePathForNormalFile(file, isDir, url));
		}
	}

	/**
	 * Obtains a new instance wrapping the specified file system resource path (absolute, or
	 * relative to the working directory), after checking that the context may read it.
	 */
	public static final LocalFile createInstanceForFileResource(Context_ ctx, String fileUriPath)
			throws AuthenticationException, IOException {
		File file = new File(fileUriPath);
		String filePath;
		// An absolute path is made relative to the canonical working directory, so the permission
		// check and the mapping below always see a working-directory-relative path.
		if (file.isAbsolute()) {
			Path basePath = Engine.env.getWorkingDirectoryCanonical().toPath();
			filePath = JavaFileUtil.platformSpecificPath(basePath.relativize(file.toPath()).toString());
		} else {
			filePath = JavaFileUtil.platformSpecificPath(fileUriPath);
		}
		String uriPath = StringUtils.prependIfMissing(UrlUtil.directoryPathToUrlPath(filePath), "/");
		FilePermission.getInstance(ctx.req, ctx.security(), uriPath, Permission.READ)
				.checkLocalFileResourceX();

		File useFile = Engine.config.getMappedSystemFile(filePath);
		boolean isDir = useFile.isDirectory();
		// File resources are always shown in draft mode, with no search context.
		return new LocalFile(ctx, null, false, useFile, isDir, true,
				getServerRelativePathForNormalFile(useFile, isDir, uriPath));
	}

	/**
	 * Maps a URL path to a platform file path. "/db/attachments/..." is warped, other "/db" paths
	 * are resolved through the journal's db URL, and everything else becomes relative to the
	 * working directory. For example, "/docs/a/" becomes "docs/a", and "" or "/" becomes ".".
	 */
	public static final String getFilePathForUrlPath(String urlPath) {
		// The trailing "/" is stripped first, so "/db/" takes the "/db" branch and "/" becomes
		// empty.
		urlPath = StringUtils.removeEnd(urlPath, "/");
		urlPath = JavaFileUtil.platformIndependentPath(urlPath);
		if (urlPath.startsWith("/db/attachments/")) {
			return getWarpedAttachmentPath(urlPath);
		} else if (urlPath.startsWith("/db/")
				|| urlPath.equals("/db")) {
			// substring(3) drops the "/db" prefix. "/db/x" passes "/x" and "/db" passes "".
			urlPath = ServerAdmin.getJournalInfo().getDbUrl(urlPath.substring(3));
			return JavaFileUtil.platformSpecificPath(urlPath);
		} else {
			if (urlPath.isEmpty()) {
				urlPath = ".";
			} else {
				// Remove leading "/"
				urlPath = StringUtils.removeStart(urlPath, "/");
			}
			return JavaFileUtil.platformSpecificPath(urlPath);
		}
	}

	/**
	 * Get the warped attachment path for the urlPath provided.
	 * 
	 * @param urlPath
	 *            The urlPath to scan.
	 * @return the warped attachment path for the urlPath provided.
	 */
	@VisibleForTesting
	protected static final String getWarpedAttachmentPath(String urlPath) {
		// The original urlPath is still passed below alongside this resolved path.
		String filePath = JavaFileUtil.platformSpecificPath(urlPath);
		// Remove leading "/"
		filePath = StringUtils.removeStart(filePath, "/");
		filePath = StringUtils.removeEnd(filePath, File.separator);
		// Resolve against the web server's real path
		filePath = WebServer.getRealPath(filePath);
		return FileRepositoryUtil.getWarpedAttachmentFilePath(
				urlPath,
				filePath,
				Debug.file);
	}

	/**
	 * Open a directory stream over the directory, filtered by pathFilter if it is
	 * not null.
	 * 
	 * @param file
	 *            The java.io.File in question.
	 * @param pathFilter
	 *            The DirectoryStream.Filter<Path>, or null for no filtering.
	 * @throws IOException
	 *             If the directory cannot be opened.
	 * @return the directory stream of java.nio.file.Path entries.
	 */
	private static final DirectoryStream<Path> createDirectoryStream(
			File file,
			DirectoryStream.Filter<Path> pathFilter) throws IOException {
		// A null filter means every entry is listed.
		if (pathFilter == null) {
			return Files.newDirectoryStream(file.toPath());
		} else {
			return Files.newDirectoryStream(file.toPath(), pathFilter);
		}
	}

	private static final FileFilterBuilder.FileFilterResult<
			DirectoryStream.Filter<Path>
	> getPathFilter(FileSearchExpression search) {
		// With no search there is no filter result at all, so callers must handle null.
		if (search == null) {
			return null;
		} else {
			DirectoryStreamFilterBuilder filterBuilder = new DirectoryStreamFilterBuilder();
			// Post-order visiting builds each child filter before its parent combines them.
			search.visitPostOrder(filterBuilder);
			Debug.explain.println(search, " => ", filterBuilder);
			return filterBuilder.build();
		}
	}

	private static final String getServerRelativePathForNormalFile(
			File file,
			boolean isDir,
			String path) {
		//////////////////////////////////////////////////////////////////////////////////////////
		// If it is a directory, ensure it ends with "/".
		//////////////////////////////////////////////////////////////////////////////////////////
		if (isDir && !path.endsWith("/")) {
			return path + "/";
		} else {
			return path;
		}
	}

	/*-
	 * **************************************************************************** 
	 * Constructors
	 **************************************************************************** 
	 */

	protected LocalFile(
			Context_ ctx,
			SearchResult<?> searchResult,
			boolean searchActive,
			File file,
			boolean isDir,
			boolean draftModeRequested,
			String serverRelativePath
	) {
		super(ctx, searchResult, searchActive);
		this.file = file;
		this.isDir = isDir;
		this.draftModeRequested = draftModeRequested;
		this.serverRelativePath = serverRelativePath;
		this.unifiedSearchResult = DocumentUnifiedSearchResultUtil
				.createFileResultForCurrentFind(ctx.getDefaultJournalRequest(), this);
	}

	private final String serverRelativePath;
	private final java.io.File file;
	private final boolean isDir;
	private final boolean draftModeRequested;
	private final UnifiedSearchResult<? extends com.bralatix.sdk.File> unifiedSearchResult;

	/*-
	 * **************************************************************************** 
	 * com.bralatix.sdk.Entry Methods
	 **************************************************************************** 
	 */

	@Override
	public boolean isDirectory() {
		return isDir;
	}

	@Override
	public FileIterator getChildren(
			FileRequest<com.bralatix.sdk.File> request) throws FileLoadFailedException {
		// Plain files have no children, and this returns null rather than an empty iterator.
		if (!isDir) {
			return null;
		} else {
			FileSearchExpression search = request.getSearch();
			if (isBasicRepositoryAttachmentFolder()) {
				// Hide filedata.txt in basic repository attachment folders.
				search = FileSearchExpression.and(search, NO_FILE_DATA_DOT_TXT);
			}
			//////////////////////////////////////////////////////////////////////////////////////////
			// Build a pathFilter based on search if it is possible to do so; without a search there
			// is no filter.
			//////////////////////////////////////////////////////////////////////////////////////////
			FileFilterBuilder.FileFilterResult<
					DirectoryStream.Filter<Path>
			> filterResult = getPathFilter(search);
			DirectoryStream.Filter<Path> pathFilter = null;
			if (filterResult == null) {
				/* Nada */
			} else {
				pathFilter = filterResult.getFilter();
				if (filterResult.requiresPredicateFiltering()) {
					////////////////////////////////////////////////////////////////////////////////
					// If further filtering is required against the complete search expression, add it
					// to a local copy to prevent side effects.
					////////////////////////////////////////////////////////////////////////////////
					request = request.copy();
					request.addConjunctionOrSetCustomFilter(search.asPredicate());
				}
			}
			try (DirectoryStream<Path> directoryStream =
					createDirectoryStream(file, pathFilter)) {
				// Children are fully collected into a list before the try block closes the stream.
				// A lazy iterator over the stream would fail once the stream is closed.
				return createFileIterator(getChildrenFromDirectoryStream(directoryStream), request);
			} catch (IOException e) {
				throw new FileLoadFailedException(
						"Failed to list children of directory " + file, e);
			} catch (SecurityException e) {
				throw new FileLoadFailedException(e);
			}
		}
	}

	private final List<com.bralatix.sdk.File> getChildrenFromDirectoryStream(
			DirectoryStream<Path> directoryStream) {
		// Sequential on purpose, because a DirectoryStream's iterator may be obtained only once
		// and is not thread-safe.
		Stream<String> childFileNames = StreamSupport.stream(
				directoryStream.spliterator(), false /*- not parallel */)
				.map(Path::getFileName)
				.map(Path::toString);
		boolean root = isRoot();
		if (root) {
			//////////////////////////////////////////////////////////////////////////////////////////
			// The root folder gets "/db" added explicitly below, so the "db" directory entry is
			// skipped here.
			//////////////////////////////////////////////////////////////////////////////////////////
			childFileNames = childFileNames.filter(childFileName -> !"db".equals(childFileName));
		}
		ChildLoader loader = ChildLoader.createInstance(
				getContext(),
				getBaseChildUri());
		List<com.bralatix.sdk.File> files = new ArrayList<>();
		// Children that fail to load are logged and skipped, so the result can hold fewer entries
		// than the directory.
		childFileNames
				.map(loader::loadChild)
				.filter(Objects::nonNull)
				.forEach(files::add);
		if (root) {
			//////////////////////////////////////////////////////////////////////////////////////////
			// For the root folder, and only for the root folder, add "/db" as a child.
			//////////////////////////////////////////////////////////////////////////////////////////
			CollectionsUtil.addIfNotNull(loader.loadRootChild(), files);
		}
		return files;
	}

	@Override
	public com.bralatix.sdk.File getParent() throws AuthenticationException,
			DocumentLoadFailedException,
			FileNotFoundException {
		// A null parent means there is no parent path, as for the root.
		String parentUrl = JavaFileUtil.getParentUri(serverRelativePath);
		if (parentUrl == null) {
			return null;
		} else {
			Context context = getContext();
			return context.getJournal().getFile(
					parentUrl,
					context.createCleanJournalRequest());
		}
	}

	@Override
	public TractionId getEntryTractionId() {
		return getEntryIdFromFilePath(serverRelativePath);
	}

	@Override
	public int getStatus() {
		TractionId entryId = getEntryTractionId();
		// Paths that map to no entry are reported as published, current and visible.
		if (entryId == null) {
			////////////////////////////////////////////////////////////////////////////////
			// Not entry based; assume simplest case.
			////////////////////////////////////////////////////////////////////////////////
			return Status.statusesToStatusMask(
					EnumSet.of(
							Status.PUBLISHED,
							Status.CURRENT,
							Status.VISIBLE));
		} else {
			JournalRequest jreq = ctx().createCleanJournalRequest();
			// Carries the draft-preview choice made when this instance was created, so statuses
			// match that mode.
			jreq.setDraftPreviewMode(draftModeRequested);
			return Status.statusesToStatusMask(
					getCurrentFileStatuses(jreq, entryId));
		}
	}

	@Override
	public final DocumentType getDocumentType() {
		return DocumentType.fileType();
	}

	@Override
	public Project getProject() {
		Project p = getProjectFromFilePath(serverRelativePath, null);
		// An invalid project is reported as no project.
		if ((p != null) && !p.isValid()) {
			p = null;
		}
		return p;
	}

	@Override
	public boolean isValid() {
		// Reflects the current file system state, not the state when the instance was built.
		return file.exists() && file.canRead();
	}

	/**
	 * The /db folder and attachment paths take their name from the server
	 * relative path rather than from the mapped local file.
	 */
	@Override
	public String getFilename() {
		if (serverRelativePath.equals("/db")) {
			return "db";
		} else if (serverRelativePath.startsWith("/db/attachments/")) {
			return JavaFileUtil.stripPath(serverRelativePath);
		} else {
			return file.getName();
		}
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public Date getLastModified() {
		// java.io.File returns 0 for a missing file, which gives the epoch date.
		return new Date(file.lastModified());
	}

	/**
	 * @return <code>true</code> if this is the server root folder "/"
	 */
	@Override
	public final boolean isRoot() {
		if (serverRelativePath.equals("/")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The root folder links to the documents view; other files link to their URL
	 * encoded server relative path.
	 */
	@Override
	public String getDirectURL(TractionUrlGenerator urlgen) {
		final boolean root = isRoot();
		if ((urlgen != null) && root) {
			return urlgen.file(this);
		} else {
			final String direct;
			if (root) {
				// Which root link is used depends on the skin. GWT skins use the fragment-based
				// documents view.
				if (getContext().getViewAssembly().getSkin().isGwtSkin()) {
					direct = "/traction#/"
							+ SimplePropertyNameMapper.ns("docs", "documents", '/') + "&path=/";
				} else {
					direct = "/traction?type=cfi&path=/";
				}
			} else {
				// Non-root files link to their URL-encoded server-relative path.
				direct = UrlUtil.getUrlEncoding(serverRelativePath);
			}
			return TractionUrlGenerator.fullyQualify(urlgen, direct);
		}
	}

	@Override
	public String getPath() {
		return serverRelativePath;
	}

	public String getLocalPath(
			boolean absolute) {
		if (absolute) {
			return file.getAbsolutePath();
		} else {
			return file.getPath();
		}
	}

	@Override
	public final InputStream getInputStream()
			throws IOException {
		return IOUtil.getBufferedTrackedInputStream(file);
	}

	@Override
	public final String readString(Charset charset)
			throws IOException {
		// A null charset falls back to this file's own charset.
		return Files.readString(file.toPath(),
				ObjectsUtil.defaultIfNull(charset, this::getCharset));
	}

	@Override
	public long getByteSize() {
		return file.length();
	}

	public java.io.File getLocalFile() {
		return file;
	}

	@Override
	protected final String getLocalUrlImpl() {
		return UrlUtil.getAbsoluteFileUrl(getLocalFile());
	}

	/**
	 * Prefer a standard icon file for the path, else fall back to the default.
	 */
	@Override
	protected final IconFile asIconFileImpl() {
		IconFile file = IconUtil.getStandardIconFile(serverRelativePath);
		if (file != null) {
			return file;
		} else {
			return super.asIconFileImpl();
		}
	}

	@Override
	protected final Icon.ImageResourceType getImageResourceType() {
		if (getProject() == null) {
			return Icon.ImageResourceType.OTHER;
		} else {
			return Icon.ImageResourceType.CONTENT;
		}
	}

	@Override
	protected final String getServerRelativeDisplayUrl() {
		return serverRelativePath;
	}

	@Override
	public final UnifiedSearchResult<? extends com.bralatix.sdk.File> getUnifiedSearchResult() {
		return unifiedSearchResult;
	}

	private final boolean isBasicRepositoryAttachmentFolder() {
		if (!isDir
				|| Engine.journal.getFileRepository().isWebDAV()) {
			return false;
		} else {
			StringBuilder buff = new StringBuilder();
			////////////////////////////////////////////////////////////////////////////////
			// The buffer receives any path remaining after the TractionId; an attachment
			// folder has a valid attachment id and nothing left over.
			////////////////////////////////////////////////////////////////////////////////
			TractionId_ id = getTractionIdFromFilePath(getPath(), buff);
			// For example, a path with an attachment id and no trailing segments counts as an
			// attachment folder, while a path to a file inside that folder leaves text in buff and
			// does not.
			if ((id != null) && id.isValid() &&
					id.isAttachment() &&
					buff.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * @return Canonical base URL for children such that caller may get child by
	 *         appending filename.
	 */
	private final String getBaseChildUri() {
		return StringUtils.appendIfMissing(serverRelativePath, "/");
	}

}
