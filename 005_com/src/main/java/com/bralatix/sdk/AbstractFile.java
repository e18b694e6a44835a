/*
 * Supplies the shared behaviour of File implementations. It gives them identity (hash and equality
 * keyed on the TractionId, or on the path when there is no ID) and lazily cached values: display
 * URL, icon adapter, directory size, permission set and MD5 digest. It also builds the default
 * permission set from security-manager checks, and filters, sorts, pages and gathers statistics
 * for child listings. Subclasses supply the path, ID, lock, checkout and version state, and the
 * describe check that these computations query.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.admin.FilePermission;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.ComputedFileCollectionStats;
import com.bralatix.sdk.file.FileCollectionStats;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.iter.CollectionFileIterator;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.iter.RequestTimeoutFileIterator;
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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFile implements File {

    private final Context context;
    /**
     * May be null; getSearchHitScore then falls back on searchActive to pick a score.
     */
    private final SearchResult<?> searchResult;
    private final boolean searchActive;

    /**
     * Returns the request's "slide_uri" attribute prefixed with "/db", e.g. "/a/b" becomes
     * "/db/a/b". A null request, a missing attribute or a non-String attribute yields null.
     */
    public static final String getSlideUri(final HttpServletRequest req) {
        if (req == null) return null;
        final String url = ObjectsUtil.castIfAssignmentCompatible(req.getAttribute("slide_uri"), String.class);
        if (url == null)
            return null;
        return "/db" + url;
    }

    /**
     * True when either the extension or the MIME type is recognised by the server configuration,
     * so a known extension alone is enough.
     */
    public static final boolean appearsToBeImage(final String extension, final String contentType) {
        final Server server = ServerConfiguration.getInstance().getServer();
        if (!server.isImageFileExtension(extension) && !server.isImageMimeType(contentType))
            return false;
        else
            return true;
    }

    public static final String getFormattedSize(final double byteSize) {
        return NumberFormats.getFormattedByteSize(byteSize);
    }

    public static final String getFormattedSize(final double byteSize, final int unitIndex) {
        return NumberFormats.getFormattedByteSize(byteSize, unitIndex);
    }

    /**
     * With requireFile set on an existing directory, the check runs against a child path instead
     * of the directory itself, e.g. "/docs" or "/docs/" becomes "/docs/x". This asks whether a
     * file may be placed inside the directory.
     */
    public static final boolean hasFilePermission(final TractionSecurityManager security, final Permission p, final boolean requireFile, final File cur) {
        String url = cur.getDisplayURL(null);
        if (requireFile && cur.isDirectory() && cur.isValid())
            url = StringUtils.appendIfMissing(url, "/") + "x";
        return security.checkFileQ(url, p);
    }

    @Beta
    public static final String getJson(final Context context, final String filePath) throws AuthenticationException, DocumentLoadFailedException {
        return getJson(context, filePath, false);
    }

    /**
     * Loads the file through the journal's default request and binds it, plus the brief flag, into
     * the SDL template's scope before evaluating. An invalid template raises
     * TractionRuntimeException rather than returning null.
     */
    @Beta
    public static final String getJson(final Context context, final String filePath, final boolean brief) throws AuthenticationException, DocumentLoadFailedException {
        final File file = context.getJournal().getFile(filePath, context.getDefaultJournalRequest());
        final SdlEvaluator evaluator = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.cfi.filedata#object.file");
        if (!evaluator.isValid()) {
            throw new TractionRuntimeException("Failed to retrieve SDL template for com.bralatix.sdl.cfi.filedata#object.file.");
        }
        final Scope scope = evaluator.getScope();
        FileTag.setCurrentFile(scope, file);
        scope.putBooleanProperty("brief", brief);
        return evaluator.eval();
    }

    /**
     * Lazy caches: null means not yet computed, so a compute step that returns null is simply
     * rerun on the next call.
     */
    private String serverRelativeDisplayUrl = null;
    private IconFile iconFile = null;
    private FileCollectionStats directorySize = null;
    private FilePermissions perms = null;
    private MD5Util.DigestResult md5Result = null;

    public AbstractFile(final Context context, final SearchResult<?> searchResult, final boolean searchActive) {
        this.context = context;
        this.searchResult = searchResult;
        this.searchActive = searchActive;
    }

    /**
     * Hashes the ID's original form when an ID exists, otherwise the path, matching the two
     * branches of equals.
     */
    @Override
    @SDL(ignore = true)
    public final int hashCode() {
        final TractionId id = getTractionId();
        if (id != null) {
            return Objects.hash(id.getOriginal());
        } else {
            return Objects.hash(getPath());
        }
    }

    /**
     * Only AbstractFile instances compare equal. A file with an ID never equals one without, and
     * ID-bearing files compare through isVersionOfSameEntry in this file's context.
     */
    @Override
    public final boolean equals(final Object other) {
        if (other instanceof AbstractFile) {
            final AbstractFile otherFile = (AbstractFile) other;

            final TractionId id = getTractionId();
            final TractionId otherId = otherFile.getTractionId();

            if (id != null) {
                return otherId != null ? id.isVersionOfSameEntry(getContext(), otherId) : false;
            } else if (otherId != null) {
                return false;
            } else {
                // Files without IDs are equal when their paths are equal.
                return Objects.equals(getPath(), otherFile.getPath());
            }
        } else {
            return false;
        }
    }

    @Override
    public final String toString() {
        final StringBuilder ret = new StringBuilder();
        ret.append(getClass().getName());
        ret.append(":");
        ret.append(getIdentifierString());
        return ret.toString();
    }

    @Override
    public final Context getContext() {
        return context;
    }

    /**
     * Overridable identifier used by toString; defaults to the server-relative display URL.
     */
    public String getIdentifierString() {
        return getDisplayURL(null);
    }

    @Override
    public final int compareTo(final File other) {
        return FileSort.DEFAULT_COMPARATOR.compare(this, other);
    }

    @Override
    public final Icon getImage(final Dimensions<Integer> maxDimensions) {
        return asIconFile().getImage(maxDimensions);
    }
    
    /**
     * Builds the adapter once through the asIconFileImpl hook and reuses it for later getImage
     * calls.
     */
    protected final IconFile asIconFile() {
        if (iconFile == null)
            iconFile = asIconFileImpl();
        return iconFile;
    }

    protected IconFile asIconFileImpl() {
        return new SimpleFileInfoIconFileAdapater(this, getImageResourceType());
    }

    protected Icon.ImageResourceType getImageResourceType() {
        return Icon.ImageResourceType.CONTENT;
    }

    /**
     * A null generator or fully-qualify mode 0 returns the cached server-relative URL; any other
     * mode qualifies that same cached value.
     */
    @Override
    public String getDisplayURL(final TractionUrlGenerator urlgen) {
        if (urlgen == null || urlgen.getFullyQualifyMode() == 0)
            return getOrLoadServerRelativeDisplayUrl();
        else
            return TractionUrlGenerator.fullyQualify(urlgen, getOrLoadServerRelativeDisplayUrl());
    }

    /**
     * The result is cached, but computeDirectorySize throws for non-directories, so nothing is
     * stored and each call on a plain file throws again.
     */
    @Override
    public FileCollectionStats getDirectorySize() {
        if (directorySize == null)
            directorySize = computeDirectorySize();
        return directorySize;
    }

    @Override
    public String getFormattedSize() {
        return getFormattedSize(getByteSize());
    }

    /**
     * Builds a new FileData on every call; unlike the other derived values it is not cached.
     */
    @Override
    public FileData getFileData() {
        return FileData.createFromFileInfo(this);
    }

    /**
     * Subclasses may override; the default only supports directories.
     */
    protected FileCollectionStats computeDirectorySize() throws UnsupportedOperationException {
        if (isDirectory())
            return FileUtil.computeDirectorySize(this);
        throw new UnsupportedOperationException();
    }

    /**
     * Computed on first request and kept, so later lock or checkout changes on the same object are
     * not reflected.
     */
    @Override
    public final FilePermissions getPermissions() {
        if (perms == null)
            perms = getInitPermissions();
        return perms;
    }

    @Override
    public final SearchResult<?> getSearchResult() {
        return searchResult;
    }

    protected FilePermissions getInitPermissions() {
        return FilePermission.forSet(getDefaultPermissions(true));
    }

    /**
     * Every file gets the four base permissions. Edit rights are tested against the URL itself:
     * AUTHOR for directories, EDIT for files. A second AUTHOR check against a child path governs
     * adding to a directory. Lock and checkout rights apply only to existing files, and the SEW
     * permissions only when includeSew is set.
     */
    protected final EnumSet<FilePermission> getDefaultPermissions(final boolean includeSew) {
        final Context context = getContext();
        final EnumSet<FilePermission> ret = EnumSet.of(
                FilePermission.CHECK_EXISTENCE,
                FilePermission.READ,
                FilePermission.READ_HISTORY,
                FilePermission.SEARCH_DIRECTORY);

        final String directUrl = getDisplayURL(null);

        final boolean isDir = isDirectory();
        final boolean serverAdmin = context.getSecurityManager().checkServerAdminQ();
        final boolean exists = isValid();

        // Determine edit permissions.
        final boolean canEdit = hasFilePermission(context.getSecurityManager(), isDir ? Permission.AUTHOR : Permission.EDIT, false, this);
        if (canEdit) {
            // An editable directory gets EDIT only, while a missing target gets PUT and
            // CREATE_DIRECTORY so it can be created.
            if (isDir) {
                ret.add(FilePermission.EDIT);
            } else if (exists) {
                // Only the first lock is examined, and a file with no locks yields null here.
                final Lock firstLock = Iterables.getFirst(getLocks(), null);
                // Editing is allowed when unlocked or when the current user owns the first lock;
                // otherwise an editor gains nothing from this branch.
                if (firstLock == null || firstLock.getOwner().equals(context.getUser())) {
                    ret.add(FilePermission.EDIT);
                    ret.add(FilePermission.PUT);
                }
            } else {
                ret.add(FilePermission.PUT);
                ret.add(FilePermission.CREATE_DIRECTORY);
            }
        }

        // Add directory authoring permissions if allowed.
        if (isDir && hasFilePermission(context.getSecurityManager(), Permission.AUTHOR, true, this)) {
            ret.add(FilePermission.DIR_ADD_FILE);
            ret.add(FilePermission.DIR_CREATE_SUBDIRECTORY);
        }

        // Determine move and delete permissions.
        if (context.getSecurityManager().checkFileQ(directUrl, Permission.ERASE)) {
            ret.add(FilePermission.DELETE);
            ret.add(FilePermission.MOVE);
        }

        // Determine rename permission.
        if (context.getSecurityManager().checkFileQ(directUrl, Permission.EDIT)) {
            ret.add(FilePermission.RENAME);
        }

        // Lock permissions.
        final boolean lockSupported = isLockSupported();
        if (exists) {
            final boolean locked = isLocked();
            // Example: an existing locked file, editable, lock-supported, viewed by a server admin
            // gains UNLOCK, STEAL_LOCK and CANCEL_LOCK.
            if (canEdit && lockSupported) {
                if (locked)
                    ret.add(FilePermission.UNLOCK);
                else
                    ret.add(FilePermission.LOCK);

                if (serverAdmin && locked) {
                    ret.add(FilePermission.STEAL_LOCK);
                    ret.add(FilePermission.CANCEL_LOCK);
                }
            } else if (lockSupported && locked && serverAdmin) {
                ret.add(FilePermission.STEAL_LOCK);
            }
        }

        // Checkout/check-in permissions.
        if (exists) {
            final boolean checkoutSupported = isCheckOutSupported();
            final boolean checkedOut = isCheckedOut();
            if (canEdit) {
                // An editable but unversioned file is offered VERSION_CONTROL instead of checkout
                // actions.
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

        // SEW permissions, only for existing files and when requested.
        if (includeSew && exists) {
            // Determine comment permission.
            if (this.checkCommentQ()) {
                ret.add(FilePermission.COMMENT);
            }

            // Determine reclassify permission.
            if (this.checkReclassifyQ()) {
                ret.add(FilePermission.RECLASSIFY);
            }

            // Determine describe permission.
            if (this.checkDescribeQ()) {
                ret.add(FilePermission.DESCRIBE);
            }

            // Determine task and share permissions without a project.
            if (context.getSecurityManager().checkAuthorQ(null)) {
                // The author check passes a null project, so these rights do not depend on the
                // file's project.
                ret.add(FilePermission.TASK);
                ret.add(FilePermission.SHARE);
            }
        }

        return ret;
    }
    
    @SDL(ignore = true)
    @Beta
    protected final boolean checkCommentQ() {
        final Context context = getContext();
        if (context.getUser().isNamedAccount()) {
            return context.getSecurityManager().checkPostCommentQ(this.getProject());
        } else {
            return false;
        }
    }

    @SDL(ignore = true)
    @Beta
    protected final boolean checkReclassifyQ() {
        final Context context = getContext();
        if (context.getUser().isNamedAccount()) {
            return context.getSecurityManager().checkReclassifyQ((Project) null);
        } else {
            return false;
        }
    }

    /**
     * The direct URL with no generator, URL-decoded; getOrLoadServerRelativeDisplayUrl caches the
     * result.
     */
    protected String getServerRelativeDisplayUrl() {
        return UrlUtil.getUrlDecoded(getDirectURL(null));
    }

    /**
     * Supplies the DESCRIBE flag in getDefaultPermissions, consulted only for existing files with
     * SEW requested.
     */
    @SDL(ignore = true)
    @Beta
    protected abstract boolean checkDescribeQ();

    /**
     * Same as the full overload with no sort order and no directory grouping.
     */
    protected final <F extends File> FileIterator getChildrenIterator(final List<F> files, final FileRequest<? super F> request) {
        return getChildrenIterator(files, request, FileRequest.SortOrder.NONE, FileRequest.DirectorySortOption.NONE);
    }

    /**
     * Steps run in order: filter, sort, whole-set stats, skip to offset, record hadMore, limit,
     * copy the page, page stats. Example: 10 files, offset 8, max 5 leaves 2 files with hadMore
     * true. Offset 10 leaves none and hadMore false. A max of 0 or Integer.MAX_VALUE means no
     * limit.
     */
    protected final <F extends File> FileIterator getChildrenIterator(List<F> files, final FileRequest<? super F> request, final FileRequest.SortOrder sortOrder, final FileRequest.DirectorySortOption directorySortOption) {
        // Apply custom filter, if any.
        final Predicate<? super F> filter = request.getCustomFilter();
        if (filter != null) {
            // Filtering produces a new list, leaving the caller's list unfiltered.
            files = files.stream().filter(filter).collect(Collectors.toList());
        }

        // Sort files.
        // This must be done prior to calling files.iterator.
        FileSort.sort(files, request, sortOrder, directorySortOption);

        // Store full stats.
        final FileCollectionStats allStats;
        if (request.collectStatistics()) {
            final ComputedFileCollectionStats.Builder allStatsBuilder = ComputedFileCollectionStats.builder();
            files.forEach(allStatsBuilder);
            allStats = allStatsBuilder.build();
        } else allStats = null;

        // Skip to the requested offset.
        final int offset = request.getOffset();
        Iterator<F> copyFromIter = files.iterator();
        if (offset > 0) {
            // Advancing past the end just exhausts the iterator, so an oversized offset yields an
            // empty page.
            Iterators.advance(copyFromIter, offset);
        }
        // Taken before the limit is applied, so it only says whether anything exists at the
        // offset, not whether more remains after this page.
        final boolean hadMore = copyFromIter.hasNext();

        // Limit the result.
        final int max = request.getMaxResults();
        if (max > 0 && max != Integer.MAX_VALUE) {
            copyFromIter = Iterators.limit(copyFromIter, max);
        }

        // Store chunked stats.
        final int fullSize = files.size();
        files = new ArrayList<>();
        CollectionsUtil.addFromIterator(copyFromIter, files);

        final FileCollectionStats chunkStats;
        if (request.collectStatistics()) {
            // Equal sizes mean nothing was skipped or cut, e.g. offset 0 and no limit, so the
            // whole-set stats are reused.
            if (fullSize == files.size()) {
                // No chunking, chunk stats are all stats.
                chunkStats = allStats;
            } else {
                // Stats for the chunked set.
                final ComputedFileCollectionStats.Builder chunkStatsBuilder = ComputedFileCollectionStats.builder();
                files.forEach(chunkStatsBuilder);
                chunkStats = chunkStatsBuilder.build();
            }
        } else chunkStats = null;
        
        // Return our iterator.
        final FileIterator iter = new CollectionFileIterator(files, request.getSortOrder(), request.getDirectorySortOption(), allStats, chunkStats, hadMore);

        // Apply the request timeout.
        return new RequestTimeoutFileIterator(iter);
    }

    @Override
    public String getPreviewUrl(final TractionUrlGenerator urlgen) {
        // A null extension becomes "" and falls to the default. Case is ignored, so "PNG" returns
        // the direct URL; the text cases fall through to the same return.
        switch (StringUtils.defaultString(getExtension()).toLowerCase()) {
            // Basic formats OK.
            case "txt":
            case "text":
            case "htm":
            case "html":

            // Images OK.
            case "jpg":
            case "jpeg":
            case "gif":
            case "png":
                return getDirectURL(urlgen);

            // No others OK.
            default:
                return null;
        }
    }

    @Override
    public final boolean isSearchActive() {
        return searchActive;
    }

    @Override
    public final boolean isSearchHit() {
        // Returns the same flag as isSearchActive.
        return searchActive;
    }

    @Override
    public final int getSearchHitScore(final ScoringScale scale) {
        // Uses the result's own score when present. An active search without a result counts as an
        // exact match; otherwise the score is one above the scale's no-match value.
        if (searchResult != null)
            return searchResult.getScore(scale);
        else if (searchActive)
            return scale.exactMatch();
        else
            return scale.noMatch() + 1;
    }

    @Override
    public final byte[] getMD5() {
        // All three MD5 accessors share one digest computed on first use.
        return md5Result().hashBytes();
    }

    @Override
    public final String getMD5Hash() {
        return md5Result().hashString();
    }

    @Override
    public final String getPaddedMD5Hash() {
        return md5Result().paddedHashString();
    }

    /**
     * Lazily caches getServerRelativeDisplayUrl, which getDisplayURL relies on for both its
     * branches.
     */
    private final String getOrLoadServerRelativeDisplayUrl() {
        if (serverRelativeDisplayUrl == null)
            serverRelativeDisplayUrl = getServerRelativeDisplayUrl();
        return serverRelativeDisplayUrl;
    }

    /**
     * Digests this file once via MD5Util and keeps the result for all later hash requests.
     */
    private final MD5Util.DigestResult md5Result() {
        if (md5Result == null)
            md5Result = MD5Util.digest(this);
        return md5Result;
    }

}
