/*
 * Provides the shared base for file objects: static helpers for slide URLs, image detection, size
 * formatting, permission checks and JSON rendering through an SDL template, plus per-instance
 * state holding the context and any search result. The display URL, icon adapter, directory size,
 * permission set and MD5 digest are computed on first use and memoized in fields that start null.
 * getPermissions builds its set from security-manager checks combined with the subclass's answers
 * about existence, directories, locks and version control. createFileIterator turns a list of
 * files into one filtered, sorted and paged iterator with optional statistics.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.iter.CollectionFileIterator;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.search.unified.ScoringScale;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.FileSort;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.MD5Util;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.SimpleFileInfoIconFileAdapater;
import com.bralatix.sdk.util.UrlUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/** common implementation */
public abstract class AbstractFile implements File {
	
	
	/**
	 * @param req HTTP request to check for slide URL attributes
	 * @return URL to currently-showing slide when browsing this file, or null if none
	 */
	public static final String getSlideUri(HttpServletRequest req) {
		// Returns null when there is no request or the slide_uri attribute is absent or not a
		// String; otherwise the value is prefixed with /db, so /a/b.png becomes /db/a/b.png.
		if (req == null) {
			return null;
		}
		String url = ObjectsUtil.castIfAssignmentCompatible(req.getAttribute("slide_uri"), String.class);
		if (url == null) {
			return null;
		}

		return "/db" + url;
	}

	/** 
	 * heuristically determines whether a file with the specified extension and MIME type is an image 
	 */
	public static final boolean appearsToBeImage(String extension, String contentType)
	{
		Server server = ServerConfiguration.getInstance().getServer();
		// True when either the extension or the MIME type is recognized by the server, so a known
		// extension with an unknown type still counts as an image.
		if (!server.isImageFileExtension(extension) && !server.isImageMimeType(contentType)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the given byte size as a formatted size string using using
	 * binary unit abbreviations (e.g., "15.3K")
	 * @param byteSize number of bytes
	 * @return byte size as a formatted size string
	 */
	public static final String getFormattedSize(double byteSize)
	{
		return NumberFormats.getFormattedByteSize(byteSize);
	}

	public static final String getFormattedSize(BigInteger byteSize)
	{
		// Converted to double before formatting, so very large values are rounded to double
		// precision.
		return NumberFormats.getFormattedByteSize(byteSize.doubleValue());
	}

	public static final String getFormattedSize(double byteSize, int unitIndex)
	{
		return NumberFormats.getFormattedByteSize(byteSize, unitIndex);
	}


	public static final boolean hasFilePermission(TractionSecurityManager security, Permission p, boolean requireFile, File cur)
	{
		String url = cur.getDisplayURL(null);
		// for directories, essentially ignore any simple "author,edit" permission, as that would apply to actions on existing files.
		// we're looking for something that allows the user to take some action at the folder level itself.
		if (requireFile && cur.isDirectory() && cur.isValid()) {
			// Example: /files/docs or /files/docs/ becomes /files/docs/x, a path for a child entry
			// rather than the folder itself. Invalid directories, plain files and calls with
			// requireFile false check the URL unchanged.
			url = Strings.CS.appendIfMissing(url,"/") + "x";
		}
		return security.checkFileQ(url, p);
	}
	@Beta
	public static final String getJson(Context context, String filePath) throws AuthenticationException, DocumentLoadFailedException {
		return getJson(context, filePath, false);
	}


	@Beta
	public static final String getJson(Context context, String filePath, boolean brief) throws AuthenticationException, DocumentLoadFailedException {
		// Loads the file through the context's journal with its default request, then renders it
		// with the filedata SDL template with brief exposed in the scope; an invalid evaluator
		// raises a runtime exception instead of returning output.
		File file = context.getJournal().getFile(filePath, context.getDefaultJournalRequest());

		SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.cfi.filedata#object.file");
		if (!evaluator.isValid()) {
			throw new TractionRuntimeException("Failed to retrieve SDL template for com.bralatix.sdl.cfi.filedata#object.file.");
		}
		Scope scope = evaluator.getScope();
		FileTag.setCurrentFile(scope, file);
		scope.putBooleanProperty("brief", brief);
		return evaluator.eval();
	}



	private final Context context;
	private final SearchResult<?> searchResult;
	private final boolean searchActive;
	
	// memoized lazy-init fields
	private String serverRelativeDisplayUrl;
	private IconFile iconFile;
	private FileCollectionStats directorySize;
	private FilePermissions perms;
	private MD5Util.DigestResult md5Result;
	
	public AbstractFile(Context context, SearchResult<?> searchResult, boolean searchActive) {
		this.serverRelativeDisplayUrl = null;
		this.iconFile = null;
		this.directorySize = null;
		this.perms = null;
		this.md5Result = null;
		
		this.context = context;
		this.searchResult = searchResult;
		this.searchActive = searchActive;
	}

	@Override
	public final boolean equals(Object other) {
		// Two files with ids are equal when they refer to the same attachment. Two files without
		// ids are compared by path. A file with an id never
		// equals one without.
		if (other instanceof AbstractFile otherFile) {
         // attachment-level equality 
         TractionId id = getTractionId();
         TractionId otherId = otherFile.getTractionId();
         if (id != null) {
            return id.isSameAttachment(context, otherId);            
         } 
         else {
            // Neither file has an id here, so paths are compared with Objects.equals and two null
            // paths count as equal.
            return !(otherId != null) ? Objects.equals(getPath(), otherFile.getPath()) : false;
         }
		} else {
			return false;
		}
	}

	@SDL(ignore=true)
	@Override
	public final int hashCode() {
      // Follows the two branches of equals: files with an id hash on id.getOriginal(), files
      // without one hash on the path.
      TractionId id = getTractionId();
      if (id != null) {
         return Objects.hash(id.getOriginal());
      }
      else {
         return Objects.hash(getPath());
      }
	}

	@Override
	public final String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(getClass().getName());
		ret.append(":");
		// The identifier defaults to the server-relative display URL.
		ret.append(getIdentifierString());
		return ret.toString();
	}

	@Override
	public final Context getContext() {
		return context;
	}


	public String getIdentifierString() {
		return getDisplayURL(null);
	}


	@Override
	public final int compareTo(File other) {

		return FileSort.DEFAULT_COMPARATOR.compare(this, other);
	}

	@Override
	public final Icon getImage(Dimensions<Integer> maxDimensions)
	{
		return asIconFile().getImage(maxDimensions);
	}

	protected final IconFile asIconFile() {
		// The icon adapter is created once; subclasses change it by overriding asIconFileImpl, not
		// this method.
		if (iconFile == null) {
			iconFile = asIconFileImpl();
		}
		return iconFile;
	}

	protected IconFile asIconFileImpl() {
		return new SimpleFileInfoIconFileAdapater(this, getImageResourceType());
	}
	
	protected Icon.ImageResourceType getImageResourceType()
	{
		return Icon.ImageResourceType.CONTENT;
	}

	@Override
	public String getDisplayURL(TractionUrlGenerator urlgen) {
		// Fully qualify mode 0 is treated like a missing generator; both branches reuse the cached
		// server-relative URL.
		if (urlgen == null || urlgen.getFullyQualifyMode() == 0) {
			return getOrLoadServerRelativeDisplayUrl();
		}
		else {
			return TractionUrlGenerator.fullyQualify(urlgen, getOrLoadServerRelativeDisplayUrl());
		}
	}

	@Override
	public FileCollectionStats getDirectorySize() {
		if (directorySize == null) {
			// For a non-directory computeDirectorySize throws before the field is set, so each
			// call throws again.
			directorySize = computeDirectorySize();
		}
		return directorySize;
	}
	

	@Override
	public String getFormattedSize()
	{
		return getFormattedSize(getByteSize());
	}
	
	@Override
	public FileData getFileData() {
	    return FileData.createFromFileInfo(this);
	}
	
	protected FileCollectionStats computeDirectorySize() throws UnsupportedOperationException {
		if (isDirectory()) {
			return FileUtil.computeDirectorySize(this);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public final FilePermissions getPermissions() {
		if (perms == null) {
			// Computed once per instance; later calls return the same object, so lock or checkout
			// changes after the first call are not reflected here.
			perms = getInitPermissions();
		}
		return perms;
	}
	
	@Override
	public final SearchResult<?> getSearchResult()
	{
		return searchResult;
	}

	protected FilePermissions getInitPermissions() {
		// Passes includeSew as true, so the comment, reclassify, describe, task and share checks
		// are included.
		return FilePermission.forSet(getDefaultPermissions(true));
	}

	protected final EnumSet<FilePermission> getDefaultPermissions(boolean includeSew)
	{

		Context context = getContext();
		// Every file gets these four permissions regardless of the user's rights.
		EnumSet<FilePermission> ret = EnumSet.of(
				FilePermission.CHECK_EXISTENCE, FilePermission.READ, FilePermission.READ_HISTORY, FilePermission.SEARCH_DIRECTORY);

		String directUrl = getDisplayURL(null);
		boolean isDir = isDirectory();
		boolean serverAdmin = context.getSecurityManager().checkServerAdminQ();
		
		boolean exists = isValid();

		// the semantics for most permissions on an existing object are the same
		// as the edit permission, so use the standard test for that
		boolean canEdit = hasFilePermission(context.getSecurityManager(), isDir ? Permission.AUTHOR : Permission.EDIT, false, this);


		// Example: an existing file the user may edit that is unlocked, or locked by that user,
		// gets EDIT and PUT; a file that does not exist gets PUT and CREATE_DIRECTORY instead.
		if (canEdit) {
			
			if (isDir) {
				ret.add(FilePermission.EDIT);
			}
			else
			{
				if (exists) {

					// if the file is currently locked, only the lock owner may edit or replace it

					Lock firstLock = getFirstLock();
					if (firstLock == null || firstLock.getOwner().equals(context.getUser())) {
						ret.add(FilePermission.EDIT);
						ret.add(FilePermission.PUT);
					}
				}
				else {
					ret.add(FilePermission.PUT);
					ret.add(FilePermission.CREATE_DIRECTORY);
				}
			}
		}
		
		// Uses requireFile true, so the author check is made against a child path of the folder
		// rather than the folder URL.
		if (isDir && hasFilePermission(context.getSecurityManager(), Permission.AUTHOR, true, this)) {
			ret.add(FilePermission.DIR_ADD_FILE);
			ret.add(FilePermission.DIR_CREATE_SUBDIRECTORY);
		}
		
		// ERASE and EDIT are checked against the display URL directly, with no child-path
		// adjustment for directories.
		if (context.getSecurityManager().checkFileQ(directUrl, Permission.ERASE)) {
			ret.add(FilePermission.DELETE);
			ret.add(FilePermission.MOVE);
		}

		if (context.getSecurityManager().checkFileQ(directUrl, Permission.EDIT)) {
			ret.add(FilePermission.RENAME);
		}

		boolean lockSupported = isLockSupported();
		if (exists) {
			boolean locked = isLocked();
			
			// An editor gets exactly one of LOCK or UNLOCK depending on the current state; a
			// server admin who can edit a locked file also gets both force-release permissions.
			if (canEdit && lockSupported) {
				if (locked) {
					ret.add(FilePermission.UNLOCK);
				} else {
					ret.add(FilePermission.LOCK);
				}

				// force release
				if (serverAdmin && locked) {
					ret.add(FilePermission.STEAL_LOCK);
					ret.add(FilePermission.CANCEL_LOCK);
				}

			} else if (lockSupported && locked && serverAdmin) {
				ret.add(FilePermission.STEAL_LOCK);
			}
		}

		// same as locks, in that not being able to write to it doesn't preclude cancelling a checkout
		if (exists) {
			boolean checkoutSupported = isCheckOutSupported();
			boolean checkedOut = isCheckedOut();
			
			if (canEdit) {
				// Checkout actions need an already versioned file; an unversioned file in a store
				// that supports versioning only offers VERSION_CONTROL.
				if (isVersionControlSupported()) {
					if (isVersioned()) {
						if (checkoutSupported) {
							if (checkedOut) {
								ret.add(FilePermission.CHECK_IN);
								ret.add(FilePermission.CANCEL_CHECKOUT);
							} else {
								ret.add(FilePermission.CHECK_OUT);
							}
						}
					} else {
						ret.add(FilePermission.VERSION_CONTROL);
					}
				}
			} else if (checkoutSupported && checkedOut && serverAdmin) {
				ret.add(FilePermission.CANCEL_CHECKOUT);
			}

		}

		// These permissions are only considered for existing files and when includeSew is true.
		if (includeSew && exists) {
			if (checkCommentQ()) {
				ret.add(FilePermission.COMMENT);
			}

			if (checkReclassifyQ()) {
				ret.add(FilePermission.RECLASSIFY);
			}

			if (checkDescribeQ()) {
				ret.add(FilePermission.DESCRIBE);
			}
			
			// TASK and SHARE depend on author rights checked with no particular project.
			if (context.getSecurityManager().checkAuthorQ((Project)null)) {
				ret.add(FilePermission.TASK);
				ret.add(FilePermission.SHARE);
			}
		}

		return ret;
	}
	
	@SDL(ignore=true)
	@Beta
	protected final boolean checkCommentQ() {
		Context context = getContext();
		// Users without a named account never get COMMENT; named users are checked against this
		// file's project.
		if (context.getUser().isNamedAccount()) {
			return context.getSecurityManager().checkPostCommentQ(getProject());
		} else {
			return false;
		}
	}
	
	@SDL(ignore=true)
	@Beta
	protected final boolean checkReclassifyQ() {
		Context context = getContext();
		if (context.getUser().isNamedAccount()) {
			// Reclassify is checked with no particular project, unlike commenting.
			return context.getSecurityManager().checkReclassifyQ((Project)null);
		} else {
			return false;
		}
	}

	protected String getServerRelativeDisplayUrl() {
		// Built from the direct URL with no generator and passed through UrlUtil.getUrlDecoded;
		// getOrLoadServerRelativeDisplayUrl caches the result.
		return UrlUtil.getUrlDecoded(getDirectURL(null));

	}

	@SDL(ignore=true)
	@Beta
	protected abstract boolean checkDescribeQ();

	protected final <F extends File> FileIterator createFileIterator(List<F> files, FileRequest<? super F> request) {
		// Passes NONE for both the current sort order and the directory sort.
		return createFileIterator(files, request, FileRequest.SortOrder.NONE, FileRequest.DirectorySortOption.NONE);
	}
	
	/** 
	 * creates a FileIterator for the specified Files, incorporating filtering,
	 * sorting, and the maxResults and offset parameters along with calculating
	 * any requested statistics
	 */
	protected final <F extends File> FileIterator createFileIterator(List<F> files, FileRequest<? super F> request,
																	FileRequest.SortOrder currentSortOrder,
																	FileRequest.DirectorySortOption currentDirectorySort) {
		// Filtering collects into new lists, so the caller's list is not reduced when a filter
		// applies.
		Predicate<? super F> filter = request.getCustomFilter();
		if (filter != null) {
			files = files.stream().filter(filter).collect(Collectors.toList());
		}

		String nameFilter = request.getNameFilter();
		if (StringUtils.isNotEmpty(nameFilter)) {
			// Case-insensitive substring match on the filename; a null or empty filter keeps every
			// file.
			files = files.stream().filter(f -> Strings.CI.contains(f.getFilename(), nameFilter)).collect(Collectors.toList());
		}

		FileSort.sort(files, request, currentSortOrder, currentDirectorySort);

		FileCollectionStats allStats;
		// Whole-collection statistics cover all filtered files, before offset and limit are
		// applied.
		if (request.collectStatistics()) {
			ComputedFileCollectionStats.Builder allStatsBuilder = ComputedFileCollectionStats.builder();
			files.forEach(allStatsBuilder);
			allStats = allStatsBuilder.build();
		} else {
			allStats = null;
		}

		int offset = request.getOffset();

		Iterator<F> iter = files.iterator();
		Iterator<F> copyFromIter = iter;
		// copyFromIter starts as the same iterator as iter, so advancing and limiting it also
		// moves iter; an offset past the end leaves it exhausted and the page empty.
		if (offset > 0) {
			Iterators.advance(copyFromIter, offset);
		}
		int max = request.getMaxResults();
		// Zero, a negative value or Integer.MAX_VALUE means no page limit.
		if (max > 0 && max != Integer.MAX_VALUE) {
			copyFromIter = Iterators.limit(copyFromIter, max);
		}

		int fullSize = files.size();
		List<F> results = new ArrayList<>();
		CollectionsUtil.addFromIterator(copyFromIter, results);
		// After copying, iter sits just past the page, so hadMore is true only if files remain.
		// Example: 10 files, offset 2, max 5 copies files 3 to 7 and hadMore is true; with max 8
		// it copies 8 files and hadMore is false.
		boolean hadMore = iter.hasNext();

		FileCollectionStats chunkStats = null;
		if (request.collectStatistics()) {
			// PERF: avoid re-iterating over the collection if we can
			if (fullSize == results.size()) {
				chunkStats = allStats;
			} else {
				ComputedFileCollectionStats.Builder chunkStatsBuilder = ComputedFileCollectionStats.builder();
				results.forEach(chunkStatsBuilder);
				chunkStats = chunkStatsBuilder.build();
			}
		}

		return new CollectionFileIterator(request, results, allStats, chunkStats, hadMore);
	}

	@Override
	public String getPreviewUrl(TractionUrlGenerator urlgen)
	{
		// Only plain text, HTML and images have a preview, and the preview is the direct URL
		// itself.
		if (!isPlainText() && !isHtml() && !isImage()) {
			return null;
		}
		return getDirectURL(urlgen);
	}
	
	@Override
	public final boolean isSearchActive()
	{
		return searchActive;
	}

	@Override
	public final boolean isSearchHit()
	{
		return searchActive;
	}

	@Override
	public final int getSearchHitScore(ScoringScale scale)
	{
		// A ranked result's score takes precedence over the searchActive flag.
		if (searchResult != null) {
			return searchResult.getScore(scale);
		} else if (searchActive) {
			// file matches search, but without an actual ranked result (e.g., name match)
			return scale.exactMatch();
		} else {
			// file does not match search
			return scale.noMatch() + 1;
		}
	}

	@Override
	public final byte[] getMD5()
	{
		// All three MD5 accessors share one digest, computed from this file on first use.
		return md5Result().hashBytes();
	}

	@Override
	public final String getMD5Hash()
	{
		return md5Result().hashString();
	}

	@Override
	public final String getPaddedMD5Hash()
	{
		return md5Result().paddedHashString();
	}

	private final String getOrLoadServerRelativeDisplayUrl() {
		if (serverRelativeDisplayUrl == null) {
			serverRelativeDisplayUrl = getServerRelativeDisplayUrl();
		}
		return serverRelativeDisplayUrl;
	}

	private final MD5Util.DigestResult md5Result() {
		if (md5Result == null) {
			md5Result = MD5Util.digest(this);
		}
		return md5Result;
	}
}
