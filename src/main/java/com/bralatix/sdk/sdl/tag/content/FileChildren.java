package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.File;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.SimpleFileRequest;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.TextAttribute;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Loops over the children of the current file.
 *
 *
 * <h2>Essentials</h2>
 * <ul>
 *   <li>Inside the loop, each child is set as the current file.</li>
 * </ul>
 *
 * <h2>Attributes</h2>
 *
 * <table border="1">
 * <tr>
 * <th>Name</th><th>Type</th><th>mandatory?</th><th>Default Value</th><th>Description</th>
 * </tr><tr>
 * <td><code>sort</code></td><td>SortOrder</td><td>no</td><td><i>per URL</i></td>
 * <td>
 * Sort order of the children. If not given, the URL parameter <code>sort</code> is used,
 * falling back to ascending alphabetical order by name.
 * </td>
 * </tr><tr>
 * <td><code>filter</code></td><td>Text</td><td>no</td><td><i>none</i></td>
 * <td>
 * Optional file name pattern to select specific files. A filter of the form
 * <code>*.&lt;extension&gt;</code> (eg <code>*.pdf</code>) selects files by extension.
 * An empty filter or <code>*</code> applies no filtering.
 * Does <strong>not</strong> affect directories being listed; for filtering directories see <code>directories</code>.
 * </td>
 * </tr><tr>
 * <td><code>dotFiles</code></td><td>boolean</td><td>no</td><td><code>false</code></td>
 * <td>If <code>true</code>, children whose name starts with a dot (.) will be included in returned results.</td>
 * </tr><tr>
 * <td><code>regex</code></td><td>String</td><td>no</td><td><i>none</i></td>
 * <td>(Java) Regular expression, which will be matched against each file name.
 * Only those children which match will be included in the results.
 * </td>
 * </tr><tr>
 * <td>
 * <code>namefilter</code></td><td>String</td><td>no</td><td><i>none</i></td>
 * <td>
 * Name filter passed with the request to filter the returned children.</td>
 * </tr><tr>
 * <td><code>directories</code></td><td>boolean</td><td>no</td><td><code>true</code></td>
 * <td> If <code>false</code>, directories will <strong>not</strong> be included in the returned children.
 * </td>
 * </tr><tr>
 * <td><code>files</code></td><td>boolean</td><td>no</td><td><code>true</code></td>
 * <td> If <code>false</code>, files (non-directories) will <strong>not</strong> be included in the returned children.
 * </td>
 * </tr><tr>
 * <td><code>lumpdirectories</code></td><td>boolean</td><td>no</td><td><code>true</code></td>
 * <td>If true, directories are sorted together before the files; otherwise they are mixed with the files.</td>
 * </tr><tr>
 * <td><code>extensions</code></td><td>Text</td><td>no</td><td><i>none</i></td>
 * <td><b>A comma-separated list</b> of file extensions, e.g. extensions="txt,doc,pdf". A leading dot is ignored.
 * <p>If provided, <i>only</i> files with a listed extension are included in the result set.</p></td>
 * </tr><tr>
 * <td>
 * <code>collectStats</code>
 * </td><td>boolean</td><td>no</td><td><code>false</code></td>
 * <td>
 * If <code>true</code>, then result set chunk statistics will be collected and put into the
 * namespace of this tag before looping over the children.
 * </td>
 * </tr><tr>
 * <td><code>otherError</code></td><td>Text</td><td>no</td><td><code>ignore</code></td>
 * <td>
 * How to handle failures loading the children: <code>ignore</code> returns no results,
 * <code>error</code> stops processing of the template.
 * </td>
 * </tr><tr>
 * <td><code>main</code></td><td>boolean</td><td>no</td><td><i>per main file</i></td>
 * <td>
 * If <code>true</code>, failures are also reported as view error messages. If not given, this
 * happens when the file is the main file of the view.
 * </td>
 * </tr>
 * </table>
 *
 * <h2>Variables</h2>
 *
 * <ul>
 *   <li><code>file.children.error</code>: the error message, if loading the children failed in
 *   <code>ignore</code> mode.</li>
 * </ul>
 *
 */
public class FileChildren extends IteratorLoopTag<File, FileChildren.Results> {
	/**
	 * Names of the tag attributes read below. The caching in handleFixedTextAttribute and
	 * handleDynamicAttribute switches on these exact strings.
	 */
	public static final String ATTR_SORTFIELD = "sort";
	public static final String ATTR_FILTER = "filter";
	public static final String ATTR_DOT_FILES = "dotFiles";
	public static final String ATTR_REGEX = "regex";
	public static final String ATTR_DIRECTORIES = "directories";
	public static final String ATTR_FILES = "files";
	public final static String ATTR_SORTDIRECTION = "direction";
	public final static String SORTDIRECTION_ASCENDING = "ascending";
	public final static String SORTDIRECTION_DESCENDING = "descending";
	public static final String ATTR_LUMPDIRS = "lumpdirectories";
	public static final String ATTR_EXTENSIONS = "extensions";
	public static final String ATTR_COLLECT_STATS = "collectStats";
	public static final String ATTR_NAME_FILTER = "namefilter";
	private static final String VAR_FILE_CHILDREN_ERROR = "file.children.error";
	/** Pattern used by built-in attribute 'filter' to match filters like *.pdf and *.PDF */
	private static final Pattern BLOB_FILE_EXTENSION_MATCHER_PATTERN = Pattern.compile("\\*\\.[A-Za-z0-9!@#$%^&_+]+");

    /**
     * Iterable over the loaded children. The first iteration uses the loaded iterator,
     * later iterations use a copy of it.
     *
     */
    public static final class Results implements Iterable<File> {
    	/**
    	 * A single iterator is shared across all loops over this Results.
    	 */
    	private final FileIterator   children;
    	private final ChunkNavigation chunkNav;
    	private boolean iteratorUsed;

    	private Results(FileIterator children, ChunkNavigation chunkNav) {
    		this.children = children;
    		this.chunkNav = chunkNav;
    	}


    	/**
    	 * The first call hands out the loaded iterator itself. Every later call gets a copy, so a
    	 * repeated loop starts from the beginning instead of from an exhausted iterator.
    	 */
    	@Override
		public final FileIterator iterator(){
    		if (!iteratorUsed) {
        		iteratorUsed = true;
        		return children;
        	} else {
        		return children.copy();
        	}
    	}

    	/**
    	 * Only counts when chunking was active for the request. Otherwise chunkNav is null and
    	 * this does nothing.
    	 */
    	public final void countResult(){
    		if (chunkNav != null) {
        		chunkNav.countResult();
        	}
    	}

    	public final FileCollectionStats getChunkStatistics(){
    		return children.getChunkStatistics();
    	}

    }

    /**
     * Which kinds of children - directories, files or both - are included in the results
     * of {@link File#getChildren(FileRequest)}.
     *
     */
    protected static enum DirectoryAndFileIncludeMode {
    	DIRECTORIES_ONLY(true, false),
    	FILES_ONLY(false, true),
    	BOTH(true, true);

    	/**
    	 * If neither directories nor files are wanted, the result is BOTH, so that request is
    	 * ignored rather than yielding no children.
    	 */
    	public static final DirectoryAndFileIncludeMode get(boolean includeDirectories, boolean includeFiles) {
    		if (includeDirectories) {
    			if (includeFiles) {
    				return DirectoryAndFileIncludeMode.BOTH;
    			} else {
    				return DirectoryAndFileIncludeMode.DIRECTORIES_ONLY;
    			}
    		} else if (includeFiles) {
				return DirectoryAndFileIncludeMode.FILES_ONLY;
    		} else {
    			return DirectoryAndFileIncludeMode.BOTH;
    		}
    	}

    	private final boolean directories, files;
    	private DirectoryAndFileIncludeMode(boolean directories, boolean files) {
    		this.directories = directories;
    		this.files = files;
    	}

    	/**
    	 * Yields null for BOTH, meaning no directory/file restriction is applied.
    	 */
    	public final FileSearchExpression toFileSearchExpression() {
    		return createFileOrDirectorySearch(directories, files);
    	}

    	public final boolean includeDirectories(){
    		return directories;
    	}

    	public final boolean includeFiles(){
    		return files;
    	}
    }

    /**
     * Creates and returns a {@link FileSearchExpression} matching either directories or files (not both)
     * based on input params. Returns <code>null</code> if both args are true (indicates both directories
     * and files should be included).
     *
     * @param includeDirectories true if directories should be included, otherwise, excluded.
     * @param includeFiles true if non-directory files should be included, otherwise, excluded.
     * @return <code>null</code> with a logged warning if both are <code>false</code>.
     */
    public static final FileSearchExpression createFileOrDirectorySearch(boolean includeDirectories, boolean includeFiles){
    	// The three outcomes are: null when both are wanted, a "directory" or "file" encoding when
    	// only one is wanted, and null with a warning when neither is wanted.
    	if (includeDirectories) {
    		if (includeFiles) {
    			return null; // both files and directories
    		}
    		return FileSearchExpression.createInstance(new SimpleSearchFilter(
        		SearchFilter.createEncoding("directory", true)));
    	}
    	if (includeFiles) {
    		return FileSearchExpression.createInstance(new SimpleSearchFilter(
            		SearchFilter.createEncoding("file", true)));
    	}
    	// neither
    	Debug.logWarning(Debug.sdl, new IllegalArgumentException(),
    			"Ignoring request to omit both directories and files from file.children.");
    	// Returning null here widens the request to all children rather than returning none.
    	return null;
    }

    /**
     * Creates and returns a {@link FileSearchExpression} matching any of the file extensions specified in <code>extensionsSpec</code>.
     * A leading dot of an extension is removed.
     *
     * @param extensionsSpec comma-separated file extension names. <code>null</code> is allowed.
     * @return null if <code>extensionsSpec</code> is blank, otherwise a {@link FileSearchExpression} instance returned.
     */
    public static final FileSearchExpression createFileExtensionsSearch(String extensionsSpec){
    	if(StringUtils.isBlank(extensionsSpec)){
    		return null;
    	}

    	// A LinkedHashSet drops duplicates and keeps the given order. For example ".txt,doc,txt"
    	// becomes {txt, doc}.
    	final Set<String> extensions = new LinkedHashSet<String>();
    	// Entries are not trimmed, so a space after a comma stays part of the extension.
    	for (String ext : extensionsSpec.split(",")) {
			// Only one leading dot is removed. For example "..txt" becomes ".txt".
			if (ext.startsWith(".")) {
				extensions.add(ext.substring(1));
			} else {
				extensions.add(ext);
			}
		}

    	return FileSearchExpression.createInstance(new SimpleSearchFilter(
        		SearchFilter.createAnyEncoding("extension", extensions)));
    }

    /**
     * Creates and returns a {@link FileSearchExpression} matching the file name pattern <code>blob</code>;
     * a pattern of the form <code>*.ext</code> matches by extension instead.
     * @return null if <code>blob</code> is empty or <code>*</code>.
     */
    public static final FileSearchExpression createBlobFileNamePatternSearch(String blob){
    	// An empty filter or "*" means no restriction, so no search expression is built.
    	if (StringUtils.isEmpty(blob) || blob.equals("*")) {
    		return null;
    	} else if (BLOB_FILE_EXTENSION_MATCHER_PATTERN.matcher(blob).matches()) {
    		// if looks like an extension, we check based on extension
    		return FileSearchExpression.createInstance(new SimpleSearchFilter(
            		SearchFilter.createEncoding("extension", blob.substring(2))));
    	} else {
    		// Any other filter is passed on unchanged as a file name pattern.
    		return FileSearchExpression.createInstance(new SimpleSearchFilter(
            		SearchFilter.createEncoding("filename_blob", blob)));
    	}
    }

    /**
     * Constant {@link FileSearchExpression} excluding dot-files (names beginning with a dot).
     */
    public static final FileSearchExpression NO_DOT_FILES_SEARCH_EXPRESSION =
    		FileSearchExpression.createInstance(new SimpleSearchFilter(SearchFilter.createEncoding("dotfiles", "false")));

    /**
     * Returns null for a blank regex. An invalid regex is logged and also yields null, so the
     * regex filter is then silently skipped.
     */
    public static final Pattern createFileNamePattern(String regex) {
    	if (StringUtils.isBlank(regex)) {
			return null;
		} else {
			try {
				return Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				Debug.logWarning(Debug.sdl, e, "Failed to create a regex Pattern from '" + regex + "'");
			}
		}
		return null;
    }

	/**
	 * In each of these caches, a null field means "not resolved yet, evaluate per use". A wrapper
	 * holding null means "resolved: no restriction". They are volatile so a value cached by one
	 * thread is seen by others.
	 */
	private volatile WrappedObject<DirectoryAndFileIncludeMode> fileOrDirectorySearch;
	private volatile WrappedObject<FileSearchExpression> extensionsSearch;
	private volatile WrappedObject<FileSearchExpression> blobSearch;
	private volatile WrappedObject<Boolean> noDotFiles;
	private volatile WrappedObject<Pattern> fileNamePattern;

	public FileChildren(Configuration config) {
		super(config);
	}

	/**
	 * Overridden to cache built-in attributes with fixed text; built-in attributes with
	 * dynamic values are evaluated on each use.
	 */
	@Override
	public void addAttribute(Attribute attribute) {
		// The base class must register the attribute first, because the handlers below look up
		// sibling attributes through getAttributeByName.
		super.addAttribute(attribute);
		if (attribute instanceof TextAttribute) {
			// cache fixed text attributes needed for processing into useful and reuseable form
			handleFixedTextAttribute((TextAttribute)attribute);
		} else {
			handleDynamicAttribute(attribute);
		}
	}

	protected void handleFixedTextAttribute(TextAttribute textAttr) {
		String val;
		switch (textAttr.getName()) {
		case ATTR_REGEX:
			// Fixed text never changes, so the pattern is compiled once here instead of on every
			// evaluation.
			fileNamePattern = new WrappedObject<Pattern>(createFileNamePattern(textAttr.getFixedText()));
			break;
		case ATTR_FILTER:
			blobSearch = new WrappedObject<FileSearchExpression>(createBlobFileNamePatternSearch(textAttr.getFixedText()));
			break;
		case ATTR_EXTENSIONS:
			extensionsSearch = new WrappedObject<FileSearchExpression>(createFileExtensionsSearch(textAttr.getFixedText()));
			break;
		case ATTR_DOT_FILES:
			val = textAttr.getFixedText();
			boolean dotFiles = NativeTypeConversion.stringToBoolean(val, false);
			this.noDotFiles = new WrappedObject<Boolean>(!dotFiles);
			break;
		case ATTR_DIRECTORIES: /* fall-through intentional */
		case ATTR_FILES:
			// The directories/files mode depends on both attributes. It is cached only when the
			// other one is absent or also fixed text; otherwise the cache stays unset and is
			// evaluated on each use.
			Attribute otherAttrib = getAttributeByName(
					textAttr.getName().equals(ATTR_DIRECTORIES) ? ATTR_FILES : ATTR_DIRECTORIES);
			// Whichever of the two attributes is added second sees the first one. If the second
			// one is dynamic, handleDynamicAttribute clears any mode cached by the first.
			if (otherAttrib == null || (otherAttrib instanceof TextAttribute)) {
				val = textAttr.getFixedText();
    			boolean incFiles;
    			boolean incDirs;
    			if (textAttr.getName().equals(ATTR_DIRECTORIES)) {
	    			incDirs = NativeTypeConversion.stringToBoolean(val, true);
	    			// A missing counterpart counts as true, matching the attribute default.
	    			incFiles = otherAttrib == null
	    					|| NativeTypeConversion.stringToBoolean(otherAttrib.getFixedText(), true);
    			} else {
    				incFiles = NativeTypeConversion.stringToBoolean(val, true);
	    			incDirs = otherAttrib == null
	    					|| NativeTypeConversion.stringToBoolean(otherAttrib.getFixedText(), true);
    			}
				this.fileOrDirectorySearch =
						new WrappedObject<FileChildren.DirectoryAndFileIncludeMode>(
								DirectoryAndFileIncludeMode.get(incDirs, incFiles));
    		}
			break;
		}
	}

	protected void handleDynamicAttribute(Attribute attribute) {
		switch (attribute.getName()) {
		case ATTR_REGEX:
			// Dynamic values can differ per evaluation, so the cache is cleared and the value is
			// computed on each use.
			fileNamePattern = null;
			break;
		case ATTR_FILTER:
			blobSearch = null;
			break;
		case ATTR_EXTENSIONS:
			extensionsSearch = null;
			break;
		case ATTR_DIRECTORIES:
		case ATTR_FILES:
			fileOrDirectorySearch = null;
			break;
		case ATTR_DOT_FILES:
			noDotFiles = null;
			break;
		}
	}


	/**
	 * Sets the loop child as the current {@link File} object.
	 */
	@Override
	protected void modifyScope(Scope scope, Results results, File child, int loopCounter) {
		FileTag.setCurrentFile(scope, child);
	}

	@Override
	protected final Results getValues(Scope scope, Scope localScope) {
		// Returning null from getValues skips the loop when there is no current file or the
		// children could not be loaded.
		File file = getFile(scope);

	    if (file == null) {
	    	logMissingObjectWarning(scope, File.class);
	    	return null;
	    }

	    // factored out for extensibility
	    FileRequest<File> request = getFileRequest(scope, file);

	    // The local scope gets the request's journal request, so tags inside the loop see the same
	    // sort and chunk settings.
	    localScope.setCurrentJournalRequest(request.getJournalRequest());

		FileIterator children = getChildren(scope, file, request);
		// Null here also covers load failures that handleOtherException handled in ignore mode. In
		// error mode it threw instead.
		if (children == null) {
			logWarning(scope, new IllegalArgumentException(), "The file " + file +
					" doesn't seem to have any children (may not exist, may not be a a directory)");
			return null;
		}

		// store response information
		final ChunkNavigation chunkNav;
		// Chunk navigation is only attached when chunking is active, so countResult does nothing
		// otherwise.
		if (request.isChunkingActive()) {
	    	chunkNav = scope.getContext().getTractionView().getChunkNavigation();
    	} else {
    		chunkNav = null;
    	}
		return new Results(children, chunkNav);
	}

	@Override
	protected void onBeforeLoop(Scope scope, FileChildren.Results results) {
		FileCollectionStats chunkStats = results.getChunkStatistics();
		if (chunkStats != null) {
			// Statistics are only present when collectStats made the request collect them. They go
			// into this tag's own namespace, keyed by the tag name.
			scope.getNamespace(getName(), '.').putAllProperties(chunkStats.asGetProperty());
		}
	}

	/** Factored out so subclasses can change how this is retrieved.
	 */
	protected File getFile(Scope scope) {
		return scope.getCurrentFile();
	}

	/** Factored out so subclasses can change how this request is built.
	 *
	 * @param scope that was used to retrieve the file
	 */
	protected FileRequest<File> getFileRequest(Scope scope, File file){

		//added local version journal request
		JournalRequest localJreq = scope.getCurrentJournalRequest().copy();
		SimpleFileRequest<File> request = new SimpleFileRequest<File>(localJreq);

	    // set the sort order details
		Comparator<? super File> customComparator = getCustomSortComparator(scope, file);
		// A custom comparator from a subclass takes precedence over the sort attribute and the URL
		// parameter.
		if (customComparator != null) {
			request.setCustomSortOrder(customComparator, getDirectorySortOption(scope));
		} else {
			request.setSortOrder(getSortOrder(scope), getDirectorySortOption(scope));
		}

    	// Handle chunking if necessary
		if(supportsChunking(scope)){
	    	// With chunking, offset and maximum come from the page request. Without it, the tag's
	    	// skip and max attributes are used.
	    	QueryBuilder.modifyRequestForChunking(scope, localJreq, request);
		} else {
	    	QueryBuilder.modifyRequestForNoChunking(
	    			localJreq, request, getRequestedMax(scope), getRequestedOffset(scope));
	    }

	    // filter
    	request.setSearch(getSearch(scope));
    	request.setNameFilter(getNameFilter(scope));
    	request.setCustomFilter(getCustomFilter(scope));
    	request.setCollectStatistics(shouldCollectStats(scope));

    	return request;
	}

    private final FileIterator getChildren(Scope scope, File file, FileRequest<File> request) {
    	FileIterator children = null;
		// Make the call - might fail for unknown reasons
    	try {
			// Failures here are handled per the otherError attribute. In ignore mode, null is
			// returned and the error message is stored in a scope variable.
			children = file.getChildren(request);
		} catch (MessageException e) {
			// A MessageException is expected and logged at info level. Other failures are logged
			// as warnings.
			Debug.logInfo(Debug.sdl, e, "Failed to load children for "+file);
			handleOtherException(scope, file, e);
    	} catch (FileLoadFailedException | RuntimeException e) {
			Debug.logWarning(Debug.sdl, e, "Failed to load children for "+file);
			handleOtherException(scope, file, e);
		}
		return children;
	}

	/** Factored out so subclasses can change how this is retrieved.
	 */
	protected FileRequest.SortOrder getSortOrder(Scope scope) {
    	// Precedence is the sort attribute, then the URL parameter "sort", then ascending by name.
    	// An unrecognised attribute value falls through to the URL parameter.
    	FileRequest.SortOrder fromAttrs = FileRequest.SortOrder.get(getAttributeValueTrimmedOrEmpty(ATTR_SORTFIELD, scope), null);
    	if (fromAttrs != null) {
    		return fromAttrs;
    	}
    	return FileRequest.SortOrder.get(scope.getContext().getUrl().getParameter(
    			"sort"), FileRequest.SortOrder.NAME_ALPHABETICAL_ASCENDING);
	}

	/** Factored out so subclasses can change how this is retrieved.
	 */
	protected String getNameFilter(Scope scope){
		return getAttributeValueTrimmedOrEmpty(ATTR_NAME_FILTER, scope);
	}

	/**
	 * Overriden by subclasses to provide a custom sort comparator.
	 * @param scope the current Scope used to evaluate.
	 * @param file the file whose children are sorted.
	 * @return null by default.
	 */
	protected Comparator<? super File> getCustomSortComparator(Scope scope, File file){
		return null;
	}

	private final FileRequest.DirectorySortOption getDirectorySortOption(Scope scope){
	    	// handle optional lumpdirs
	    	if(shouldSortDirectoriesTogether(scope)){
	    		return FileRequest.DirectorySortOption.TOGETHER_FIRST;
	    	} else {
	    		return FileRequest.DirectorySortOption.MIXED_WITH_FILES;
	    	}
	}

	/** Factored out so subclasses can change how this is retrieved.
	 */
	protected boolean shouldSortDirectoriesTogether(Scope scope){
		// Directories are listed first unless lumpdirectories is explicitly false.
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_LUMPDIRS, scope), true);
	}

	/** Factored out so subclasses can change how this is retrieved.
	 */
	protected boolean shouldSortAscending(Scope scope){
		String val = getAttributeValueTrimmedOrEmpty(ATTR_SORTDIRECTION, scope);
		// descending only if explicitly requested
		if (SORTDIRECTION_DESCENDING.equals(val)) {
			return false;
		}
		return true;
	}

	/** Factored out so subclasses can change where this is retrieved from.
	 */
	protected int getRequestedOffset(Scope scope) {
	    if(supportsChunking(scope)){
    		return scope.getContext().getDefaultJournalRequest().getResultsOffset();
	    } else {
	    	return getSkipAttribute(scope);
	    }
	}

	/** Factored out so subclasses can change where this is retrieved from.
	 */
	protected int getRequestedMax(Scope scope) {
	    if(supportsChunking(scope)){
    		return scope.getContext().getDefaultJournalRequest().getMaxResults();
	    } else {
	    	return getMaxAttribute(scope);
	    }
	}

	/**
	 * Factored out so that subclasses can change how this is detected.
	 * @return <code>true</code> if chunking is enabled as determined by {@link Entries}.
	 */
	protected boolean supportsChunking(Scope scope) {
    	// Chunking defaults to off when no chunk support mode is configured.
    	if (Entries.getChunkSupportMode(this, scope, EnableFeatureMode.NO) == EnableFeatureMode.YES){
    		return true;
    	} else {
    		return false;
    	}
    }

	/**
	 * Allows subclasses to return a custom {@link FileSearchExpression}.
	 * <p>See {@link #getDirectorySearch(Scope)},
	 * {@link #getFileSearch(Scope)}, {@link #getFileExtensionsSearch(Scope)},
	 * {@link #getFileOrBlobPatternSearch(Scope)} and {@link #getDotFilesSearch(Scope)}
	 * for the parts of the search.</p>
	 */
	protected FileSearchExpression getSearch(Scope scope){

		// In DIRECTORIES_ONLY and FILES_ONLY mode, only the search for the included kind is
		// consulted.
		switch (getDirectoriesAndFilesIncludeMode(scope)) {
		case DIRECTORIES_ONLY:
			// at least one of 'directories'/'files' attribute set to 'false', but not both (that's checked before we get here)
			return FileSearchExpression.and(
					DirectoryAndFileIncludeMode.DIRECTORIES_ONLY.toFileSearchExpression(),
					getDirectorySearch(scope));
			// we don't ask for file search
		case FILES_ONLY:
			// at least one of 'directories'/'files' attribute set to 'false', but not both (that's checked before we get here)
			return FileSearchExpression.and(
					DirectoryAndFileIncludeMode.FILES_ONLY.toFileSearchExpression(),
					getFileSearch(scope));
			// we don't ask for directory search
		case BOTH:
		default:
			FileSearchExpression dirs = getDirectorySearch(scope),
					files = getFileSearch(scope);

			// no restrictions on either directories or files, so no search is needed;
			// otherwise:   (directory=true AND <dirSearch>) OR (file=true AND <fileSearch>)
			if (dirs == null && files == null) {
				// With no restriction on either kind, returning null avoids sending a search that
				// would match everything.
				return null;
			}
			// Each kind is paired with its own restriction, so file-only filters such as
			// extensions never hide directories. For example "*.pdf" yields directory children
			// plus PDF files.
			return FileSearchExpression.or(
				FileSearchExpression.and(
					DirectoryAndFileIncludeMode.DIRECTORIES_ONLY.toFileSearchExpression(),
					dirs),
				FileSearchExpression.and(
					DirectoryAndFileIncludeMode.FILES_ONLY.toFileSearchExpression(),
					getFileSearch(scope)));
		}

    }

	protected DirectoryAndFileIncludeMode getDirectoriesAndFilesIncludeMode(Scope scope) {
		if (fileOrDirectorySearch != null) {
			return fileOrDirectorySearch.get();
		}
		Attribute dirsAttr = getAttributeByName(ATTR_DIRECTORIES),
				filesAttr = getAttributeByName(ATTR_FILES);
		if (dirsAttr == null && filesAttr == null) {
			// Only the "neither attribute" case is cached here. If either attribute is present but
			// dynamic, the mode is evaluated on every call.
			fileOrDirectorySearch = new WrappedObject<FileChildren.DirectoryAndFileIncludeMode>(
					DirectoryAndFileIncludeMode.BOTH);
			return DirectoryAndFileIncludeMode.BOTH;
		} else {

			return DirectoryAndFileIncludeMode.get(
					dirsAttr == null
						|| NativeTypeConversion.stringToBoolean(dirsAttr.eval(scope), true),
					filesAttr == null
						|| NativeTypeConversion.stringToBoolean(filesAttr.eval(scope), true));
		}
	}

	/** Allows subclasses to return a custom {@link FileSearchExpression} for directories.
	 *
	 * <p>The default implementation only looks at the attribute '{@link #ATTR_DOT_FILES}'.</p>
	 * @return the search restricting directories, or null if none.
	 */
	protected FileSearchExpression getDirectorySearch(Scope scope) {
		// Directories are filtered only by the dot-file rule. Extension, filter and regex-based
		// searches do not apply to them.
		return getDotFilesSearch(scope);
	}

	/** Allows subclasses to return a custom {@link FileSearchExpression} for non-directory files.
	 *
	 * <p>The default implementation joins together using 'and' search the results of the following methods:
	 * <ul>
	 *   <li>{@link #getFileExtensionsSearch(Scope)}</li>
	 *   <li>{@link #getFileOrBlobPatternSearch(Scope)}</li>
	 *   <li>{@link #getDotFilesSearch(Scope)}</li>
	 *   <li>{@link #getOtherSearch(Scope)}</li>
	 * </ul></p>
	 * @return the combined search restricting files.
	 */

	protected FileSearchExpression getFileSearch(Scope scope) {
		// Null parts are expected to be left out of the "and", since each part returns null when
		// it has no restriction.
		return FileSearchExpression.and(
				getFileExtensionsSearch(scope),
				getFileOrBlobPatternSearch(scope),
				getDotFilesSearch(scope),
				getOtherSearch(scope));
	}

	/** Provides the {@link FileSearchExpression} for {@link #ATTR_EXTENSIONS}.
	 * @return null if attribute isn't applied or is blank.
	 */
	protected FileSearchExpression getFileExtensionsSearch(Scope scope) {
		if (extensionsSearch != null){
			return extensionsSearch.get();
		}
		Attribute extAttr = getAttributeByName(ATTR_EXTENSIONS);
		if (extAttr == null) {
			// A missing attribute can never appear later, so the empty result is cached.
			extensionsSearch = new WrappedObject<FileSearchExpression>(null);
			return null;
		}
		return createFileExtensionsSearch(extAttr.eval(scope));
	}
	/** Provides the {@link FileSearchExpression} for {@link #ATTR_FILTER}.
	 * @return null if attribute isn't applied or applies no filtering.
	 */
	protected FileSearchExpression getFileOrBlobPatternSearch(Scope scope) {
		if (blobSearch != null){
			return blobSearch.get();
		}
		Attribute filterAttr = getAttributeByName(ATTR_FILTER);
		if (filterAttr == null) {
			blobSearch = new WrappedObject<FileSearchExpression>(null);
			return null;
		}
		return createBlobFileNamePatternSearch(filterAttr.eval(scope));
	}
	/** Provides the {@link FileSearchExpression} for {@link #ATTR_DOT_FILES}.
	 * @return null if dot-files are included; {@link #NO_DOT_FILES_SEARCH_EXPRESSION}
	 * if search is to exclude dot-files.
	 */
	protected FileSearchExpression getDotFilesSearch(Scope scope) {
		// The cached flag means "exclude dot files". When the attribute is missing, dot files are
		// excluded by default.
		if (noDotFiles != null) {
			return noDotFiles.get() ? NO_DOT_FILES_SEARCH_EXPRESSION : null;
		}
		Attribute dotFilesAttr = getAttributeByName(ATTR_DOT_FILES);
		if (dotFilesAttr == null) {
			noDotFiles = new WrappedObject<Boolean>(Boolean.TRUE);
			return NO_DOT_FILES_SEARCH_EXPRESSION;
		}
		// Dynamic values default to false, so dot files stay excluded unless the attribute
		// evaluates to true.
		return NativeTypeConversion.stringToBoolean(dotFilesAttr.eval(scope), false)
				? null
						: NO_DOT_FILES_SEARCH_EXPRESSION;
	}

	/**
	 * Additional restrictive search for the children, joined into {@link #getFileSearch(Scope)}.
	 *
	 * @param scope for evaluating
	 * @return <code>null</code>, no additional search is applied.
	 */
	protected final FileSearchExpression getOtherSearch(Scope scope){
		return null;
	}

	/** Allows subclasses to return a custom Predicate.
	 * @return a predicate matching children against the {@link #ATTR_REGEX} pattern, or null if there is none.
	 */
	protected Predicate<? super File> getCustomFilter(Scope scope){
		final Pattern namePatternFilter = getFileNamePattern(scope);
		if (namePatternFilter != null){
			// The regex applies to every child, both directories and files, because it is used as
			// a request-level custom filter.
			return file -> file.fileNameMatches(namePatternFilter);
		}
		return null;
	}

	protected boolean shouldCollectStats(Scope scope){
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_COLLECT_STATS, scope), false);
	}

	protected Pattern getFileNamePattern(Scope scope){
		if (fileNamePattern != null) {
			return fileNamePattern.get();
		}
		return createFileNamePattern(getAttributeValue(ATTR_REGEX, scope));
	}

	private final void handleOtherException(Scope scope, File file, Exception e) throws RuntimeException {
		// how to handle failures loading the children
    	String otherError = getAttributeValue("otherError", scope, "ignore");
    	// The view error message is added before any rethrow, so it is recorded in both modes.
    	if (treatAsMain(scope, file)) {
    		scope.getContext().getTractionView().addErrorMessage(e.getMessage());
    	}
    	if (otherError.equals("error")) {
    		if (e instanceof MessageException) {
    			throw (MessageException) e;
    		} else {
    			// Non-message failures are wrapped so that error mode always surfaces a
    			// MessageException.
    			throw new MessageException(e.getMessage());
    		}
    	} else {
    		// We are in ignore mode. Do not throw exception
    		scope.setVariable(VAR_FILE_CHILDREN_ERROR, e.getMessage());
    	}
	}

	/**
	 * Whether failures for the given file are reported as view error messages: per the 'main'
	 * attribute, or if it is not given, when the file is the main file of the view.
	 */
	protected boolean treatAsMain(Scope scope, File file){
		String val = getAttributeValue("main", scope);
    	if (val == null) {
    		// Without a main attribute, the error is reported only when this file is the view's
    		// main file.
    		return Objects.equals(scope.getContext().getTractionView().getMainFile(), file);
    	} else {
    		return NativeTypeConversion.stringToBoolean(val, false);
    	}
	}
}
