/*
 * Takes a snapshot of a file's display properties once and later renders them as a JSON object for
 * directory listing and details views. createInstance reads the file into nested immutable parts:
 * basic properties, description, icon and thumbnail. Users and entries are kept only as int ids
 * and long fqids, which are resolved when the JSON is rendered. When the snapshot is meant for the
 * shared cache, each part also stores a precomputed JSON fragment, and its writeJSON prints that
 * fragment verbatim. At render time the request picks either a streaming path built from those
 * fragments or a LinkedHashMap that JSONUtil encodes, and both paths add per-request values such
 * as URLs, permissions and formatted size and date.
 */
package core.traction.sdk.view;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.tag.content.FileNotificationSubjects;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.util.UTCDisplayDateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.view.FileViewMetadataManager.DirectoryListingJSONRenderRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tsi.sdk.TractionSecurityManager_;

/**
 * Aggregates data we need to render in various detailed view scenarios.
 */
public final class FileViewMetadata {
    /**
     * Common base of metadata objects backed by Map<String, Object> (immutable, as all others as children)
     */
    private static abstract class MapBackedMetadata {
        /**
         * Maps JSON property names to values, and values may themselves be maps, as the avatar
         * entry of UserMetadata shows; getAllAsMap nests this map directly under keys such as icon
         * and thm.
         */
        private final ImmutableMap<String, Object> map;
        /**
         * Holds the comma-separated name/value pairs without surrounding braces, or null when the
         * instance was not built for the shared cache.
         */
        private final String json;

        MapBackedMetadata(final ImmutableMap<String, Object> map, final String json) {
            this.map = map;
            this.json = json;
        }

        public final ImmutableMap<String, Object> asMap() {
            return map;
        }

        /** Returns the value stored under the given property name */
        public final Object get(final String propName) {
            return map.get(propName);
        }

        /**
         * Writes only the inner pairs and no braces, so callers like writeWithSharedJSON print the
         * enclosing braces; the cached fragment wins, otherwise the map is rendered and null
         * values are left out.
         */
        public void writeJSON(final PrintWriter out) throws IOException {
            if (json != null) {
                out.print(json);
            } else {
                // The cast lets one helper serve every subclass; because null values are skipped,
                // the helper tracks separators itself instead of relying on position.
                writeJSONNameValuePairs(out, (Map<String, Object>) map);
            }
        }
    }

    /** User data for rendering details view, always written from its map (immutable) */
    private static final class UserMetadata extends MapBackedMetadata {
        /**
         * Builds id, name and url, plus avatar.url when the picture loads; the id is stored as a
         * string, so user 42 becomes "42".
         */
        public static final UserMetadata createInstance(final Context context, final int userId) {
            final User user = context.getSdkFactory().createUser(userId);
            final ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
            map.put("id", String.valueOf(userId));
            map.put("name", user.getDisplayName());
            map.put("url", user.getUrl(context.getCurrentScope().getCurrentUrlGenerator()));

            try {
                // Loads the small profile picture, and an authentication or IO failure only drops
                // the avatar key: the rest of the metadata is still built and returned for
                // caching.
                final ProfilePicture profilePic = user.getUserPreferences(context).getProfilePicture(ProfilePicture.DisplayType.SMALL);
                map.put("avatar", ImmutableMap.of("url", profilePic.getImage().getImageURL(null)));
            } catch (AuthenticationException | IOException ioe) {
                Debug.logInfo(Debug.file, ioe, "Failed to load profile picture for " + user);
            }

            // Passes no fragment, so this class is always written from its map.
            return new UserMetadata(map.build());
        }

        private UserMetadata(final ImmutableMap<String, Object> map) {
            super(map, null);
        }

        @Override
        public final void writeJSON(final PrintWriter out) throws IOException {
            JSONUtil.writePropertiesAsJsonEncoding(out, asMap(), false);
        }
    }

    /** Icon metadata for rendering details view for directory listing entries (immutable) */
    private static final class IconMetadata extends MapBackedMetadata {
        public static final IconMetadata createInstance(final AbstractFileInternal file, final Icon icon, final boolean willBeInSharedCache) {
            // Guava's ImmutableMap.of rejects null values, so the URL, size and icon style name
            // must all be non-null here.
            final ImmutableMap<String, Object> map = ImmutableMap.of("url", icon.getImageURL(null),
                                                                     "w", icon.getWidth(),
                                                                     "h", icon.getHeight(),
                                                                     "fa", file.getIconStyleName());
            final StringBuilder json;
            // Only shared-cache instances carry a fragment; otherwise writeJSON renders the map on
            // each call.
            if (willBeInSharedCache) {
                json = new StringBuilder();
                writeJSONNameValuePairs(json, (Map<String, Object>) map);
            } else {
                json = null;
            }

            return new IconMetadata(map, json == null ? null : json.toString());
        }

        private IconMetadata(final ImmutableMap<String, Object> map, final String json) {
            super(map, json);
        }
    }

    /** Thumbnail web image data extracted for rendering details view for directory listing entries (immutable) */
    private static final class ThumbnailMetadata extends MapBackedMetadata {
        public static ThumbnailMetadata createInstance(final AbstractFileInternal file, final boolean willBeInSharedCache) {
            // Width and height are fixed at -1 in the map rather than read from the thumbnail
            // image.
            final ImmutableMap<String, Object> map = ImmutableMap.of("url", file.getThumbnail(null).getImageURL(null), "w", Integer.valueOf(-1), "h", Integer.valueOf(-1));
            final StringBuilder json;
            // Uses the same fragment rule as IconMetadata, so the fragment exists only for
            // shared-cache metadata.
            if (willBeInSharedCache) {
                json = new StringBuilder();
                writeJSONNameValuePairs(json, (Map<String, Object>) map);
            } else {
                json = null;
            }

            return new ThumbnailMetadata(map, json == null ? null : json.toString());
        }

        private ThumbnailMetadata(final ImmutableMap<String, Object> data, final String json) {
            super(data, json);
        }
    }

    /**
     * Basic file properties copied out once, with precomputed JSON when the metadata goes into the shared cache
     */
    private static record BasicMetadata(String displayUrl,
                                        boolean directory,
                                        boolean disk,
                                        long byteSize,
                                        Date lastModified,
                                        boolean supportsVersionControl,
                                        boolean versionControlled,
                                        int version,
                                        String lowercaseProjName,
                                        String json) {
        /**
         * Reads each basic property from the file once, so rendering never asks the file for these
         * values again.
         */
        private static final BasicMetadata createInstance(final AbstractFileInternal file, final boolean willBeInSharedCache) {
            final String displayUrl = file.getDisplayURL(null);
            final boolean directory = file.isDirectory();
            final boolean disk = ! file.isWebDAV();
            final long byteSize = file.getByteSize();
            final Date lastModified = file.getLastModified();
            final boolean supportsVersionControl = file.isVersionControlSupported();
            final boolean versionControlled = file.isVersionControlled();
            // Files that are not version controlled report version 1 without calling getVersion.
            final int version = versionControlled ? file.getVersion() : 1;
            final Project project = file.getProject();
            // A file without a project yields null, and writeJSONNameValuePair then omits the proj
            // key altogether.
            final String lowercaseProjName = project == null ? null : project.getName().toLowerCase();
            final StringBuilder json;
            if (willBeInSharedCache) {
                json = new StringBuilder();
                // The first pair is written without a leading comma and every later pair with one;
                // booleans become 1 or 0, and dt becomes epoch milliseconds through the Date
                // branch.
                writeJSONNameValuePair(json, "url", displayUrl, false);
                writeJSONNameValuePair(json, "dir", Integer.valueOf(directory ? 1 : 0), true);
                writeJSONNameValuePair(json, "disk", Integer.valueOf(disk ? 1 : 0), true);
                writeJSONNameValuePair(json, "sz", Long.valueOf(byteSize), true);
                writeJSONNameValuePair(json, "dt", lastModified, true);
                writeJSONNameValuePair(json, "sv", Integer.valueOf(supportsVersionControl ? 1 : 0), true);
                writeJSONNameValuePair(json, "vc", Integer.valueOf(versionControlled ? 1 : 0), true);
                writeJSONNameValuePair(json, "v", Integer.valueOf(version), true);
                // Key order and encoding must stay identical to the null-fragment branch of
                // writeJSON, so cached and uncached output match.
                writeJSONNameValuePair(json, "proj", lowercaseProjName, true);
            } else {
                json = null;
            }
            return new BasicMetadata(displayUrl,
                                     directory,
                                     disk,
                                     byteSize,
                                     lastModified,
                                     supportsVersionControl,
                                     versionControlled,
                                     version,
                                     lowercaseProjName,
                                     json == null ? null : json.toString());
        }

        public final String getDisplayURL() {
            return displayUrl;
        }

        public final boolean isDiskFile() {
            return disk;
        }

        public final String getLowerCaseProj() {
            return lowercaseProjName;
        }

        /**
         * Prints the fragment when present; otherwise it renders the same pairs in the same order,
         * so output is independent of caching.
         */
        public final void writeJSON(final PrintWriter out) {
            if (json == null) { // no precomputed JSON
                writeJSONNameValuePair(out, "url", displayUrl, false);
                writeJSONNameValuePair(out, "dir", Integer.valueOf(directory ? 1 : 0), true);
                writeJSONNameValuePair(out, "disk", Integer.valueOf(disk ? 1 : 0), true);
                writeJSONNameValuePair(out, "sz", Long.valueOf(byteSize), true);
                writeJSONNameValuePair(out, "dt", lastModified, true);
                writeJSONNameValuePair(out, "sv", Integer.valueOf(supportsVersionControl ? 1 : 0), true);
                writeJSONNameValuePair(out, "vc", Integer.valueOf(versionControlled ? 1 : 0), true);
                writeJSONNameValuePair(out, "v", Integer.valueOf(version), true);
                writeJSONNameValuePair(out, "proj", lowercaseProjName, true);
            } else {
                out.print(json);
            }
        }
    }

    /** Description / description entry data extracted for rendering details view for directory listing entries (immutable) */
    private record DescriptionMetadata(String descriptionText,
                                       long descriptionEntryFqid,
                                       String json) {
        /**
         * Reads the raw description text from the file; the description entry fqid comes from
         * ProxyEntryUtil and is Long.MIN_VALUE when there is none or the lookup fails.
         */
        public static final DescriptionMetadata createInstance(final AbstractFileInternal file, final boolean willBeInSharedCache) {
            final String descriptionText = file.getDescription();
            final long descriptionEntryFqid = getDescriptionEntryFqid(file);
            final StringBuilder json;
            if (willBeInSharedCache) {
                json = new StringBuilder();
                // Only the raw text goes into the fragment under r; the entry fqid is turned into
                // HTML per request by getDescriptionEntryHtml.
                writeJSONNameValuePair(json, "r", descriptionText, false);
            } else {
                json = null;
            }
            return new DescriptionMetadata(descriptionText, descriptionEntryFqid, json == null ? null : json.toString());
        }

        public void writeJSON(final PrintWriter out) {
            if (json != null) {
                out.print(json);
            } else {
                writeJSONNameValuePair(out, "r", descriptionText, false);
            }
        }
    }

    /**
     * Gathers the metadata for the given file, timed by the metadata gather meter.
     */
    static final FileViewMetadata createInstance(final AbstractFileInternal file, final boolean willBeCached) {
        // try-with-resources closes the timer, so the gather time is recorded even when gathering
        // throws.
        try (Resource runningTimer = Meter.documentsFileMetadataGather.getTimer().start()) {
            return createInstanceImpl(file, willBeCached);
        }
    }

    private static final FileViewMetadata createInstanceImpl(final AbstractFileInternal file, final boolean willBeInSharedCache) {
        file.isVersionControlled();
        final User lastModifier = file.getLastModifiedBy();
        final User lockOwner = file.getLockOwner();
        final User checkoutOwer = file.getCheckOutOwner();
        final Project project = file.getProject();
        // A missing user becomes Integer.MIN_VALUE, which getUserMetadata maps to null, so the
        // usr, lck and co properties are then omitted.
        return new FileViewMetadata(BasicMetadata.createInstance(file, willBeInSharedCache),
                                    DescriptionMetadata.createInstance(file, willBeInSharedCache),
                                    getIconMetadata(file, willBeInSharedCache),
                                    lastModifier == null ? Integer.MIN_VALUE : lastModifier.getId(),
                                    lockOwner == null ? Integer.MIN_VALUE : lockOwner.getId(),
                                    checkoutOwer == null ? Integer.MIN_VALUE : checkoutOwer.getId(),
                                    getAssocatedEntryFqid(file),
                                    ThumbnailMetadata.createInstance(file, willBeInSharedCache),
                                    project == null ? null : project.getName().toLowerCase());
    }

    /**
     * Logs both EntryOutOfRangeException and any RuntimeException as a warning and maps them to
     * Long.MIN_VALUE, so a failing proxy entry does not stop gathering the other metadata.
     */
    private static final long getDescriptionEntryFqid(final AbstractFileInternal file) {
        try {
            final TractionId descriptionEntryId = ProxyEntryUtil.getDescriptionEntryId(file);
            if (descriptionEntryId == null) {
                return Long.MIN_VALUE;
            }
            return descriptionEntryId.getFqid();
        } catch (EntryOutOfRangeException | RuntimeException ex) {
            Debug.logWarning(Debug.proxies, ex, "Failed to load proxy entry for " + file);
            return Long.MIN_VALUE;
        }
    }

    /**
     * Long.MIN_VALUE marks "no associated entry"; getAssociatedEntry checks for it before
     * resolving anything.
     */
    private static final long getAssocatedEntryFqid(final AbstractFileInternal file) {
        final TractionId associatedId = file.getEntryTractionId();
        if (associatedId == null) {
            return Long.MIN_VALUE;
        }
        return associatedId.getFqid();
    }

    // User metadata is cached in the context's shared data
    private static final UserMetadata getUserMetadata(final Context context, final int userId) {
        // The sentinel set in createInstanceImpl short-circuits here, so no user lookup or cache
        // entry is made for an absent user.
        if (userId == Integer.MIN_VALUE) {
            return null;
        }

        // Keyed per user id, for example "_file_metadata_user_42", so files sharing a modifier,
        // lock owner or checkout owner reuse one instance from the context's shared data; the
        // factory builds it when the key is absent.
        return context.getSharedData().getOrCreateAndPut("_file_metadata_user_" + userId, UserMetadata.class,
                                                         () -> UserMetadata.createInstance(context, userId));
    }

    private static final IconMetadata getIconMetadata(final AbstractFileInternal file, final boolean willBeInSharedCache) {
        // The icon is requested with a fresh clean journal request from the file's own context.
        final Icon icon = file.getIcon(file.getContext().createCleanJournalRequest());
        // Keyed by the icon image's direct URL, so files showing the same image share one
        // IconMetadata; the willBeInSharedCache flag of whichever call creates it decides whether
        // the cached instance carries a fragment.
        return file.getContext().getSharedData().getOrCreateAndPut("_file_metadata_user_" + icon.getImageFileInfo().getDirectURL(null), IconMetadata.class,
                                                                   () -> IconMetadata.createInstance(file, icon, willBeInSharedCache));
    }

    /**
     * Returns null when the parent directory cannot be retrieved, after logging a warning;
     * getDescriptionExtendedDetailsHtml then returns null for the d property.
     */
    private static final ProxyEntryUtil.ProxyEntryFqidsByTypeResult getProxyEntryFqidsByType(final AbstractFileInternal file) {
        final File dir;
        try {
            dir = file.getParent();
        } catch (AuthenticationException | DocumentLoadFailedException | RuntimeException ex) {
            Debug.logWarning(Debug.file, ex, "Failed to retrieve parent file for containing directory of " + file + "?");
            return null;
        }
        // The result covers all children of the directory and is cached per directory path
        return dir.getContext().getSharedData().getOrCreateAndPut("__ProxyEntryUtil.ProxyEntryFqidsByTypeResult_" + dir.getPath(),
                                                                  ProxyEntryUtil.ProxyEntryFqidsByTypeResult.class,
                                                                  () -> {
                                                                      try {
                                                                          return ProxyEntryUtil.getProxyEntryFqidsByTypeForDirectoryChildren(dir);
                                                                      } catch (IOException ioe) {
                                                                          // The supplier lambda cannot throw a checked
                                                                          // exception, so an IOException is wrapped as a
                                                                          // TractionRuntimeException.
                                                                          throw TractionRuntimeException.fromException(ioe);
                                                                      }
                                                                  });
    }

    /**
     * Returns the singular message for a count of exactly 1 and the plural for every other count,
     * so ("task", 3) gives the Tasks message; tag uses the reclassification message keys.
     */
    private static final String getDescriptionExtendedDetailsLabelForType(final String typeName, final int count) {
        return switch (typeName) {
            case "comment" -> count == 1 ? i18n.core("Comment") : i18n.core("Comments");
            case "share" -> count == 1 ? i18n.core("Share") : i18n.core("Shares");
            case "task" -> count == 1 ? i18n.core("Task") : i18n.core("Tasks");
            case "tag" -> count == 1 ? i18n.core("index_entry_type_display_name_reclassification") : i18n.core("index_entry_type_type_filter_display_name_reclassification");
            case null, default -> "?"; // THIS (SHOULDN'T) HAPPEN
        };
    }

    /**
     * Emits pairs in map iteration order, and wrote records whether any pair has been written so
     * the first non-null value gets no comma: {a:null, b:1, c:2} produces "b":1,"c":2.
     */
    private static final void writeJSONNameValuePairs(final StringBuilder buff, final Map<String, Object> data) {
        final Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
        if ( ! iter.hasNext()) {
            return;
        }

        Map.Entry<String, Object> e = iter.next();
        boolean wrote = writeJSONNameValuePair(buff, e.getKey(), e.getValue(), false);

        while (iter.hasNext()) {
            e = iter.next();
            final boolean currentWrote = writeJSONNameValuePair(buff, e.getKey(), e.getValue(), wrote);
            if (currentWrote) {
                wrote = true;
            }
        }
    }

    /**
     * Same algorithm as the StringBuilder overload, but it streams straight to the writer.
     */
    private static final void writeJSONNameValuePairs(final PrintWriter out, final Map<String, Object> data) {
        final Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
        if ( ! iter.hasNext()) {
            return;
        }

        Map.Entry<String, Object> e = iter.next();
        boolean wrote = writeJSONNameValuePair(out, e.getKey(), e.getValue(), false);

        while (iter.hasNext()) {
            e = iter.next();
            final boolean currentWrote = writeJSONNameValuePair(out, e.getKey(), e.getValue(), wrote);
            if (currentWrote) {
                wrote = true;
            }
        }
    }

    /**
     * Writes nothing and returns false for a null value; strings are quoted after JSONUtil
     * escaping, Dates become epoch milliseconds, and anything else is appended in its string form,
     * which suits numbers.
     */
    private static final boolean writeJSONNameValuePair(final StringBuilder buff, final String key,
                                                        final Object value, final boolean prependSeparator) {
        if (value == null) {
            return false;
        }
        if (prependSeparator) {
            buff.append(",\"");
        } else {
            buff.append("\"");
        }
        // Keys are written unescaped, so they must be plain JSON-safe names, as all the literal
        // keys in this class are.
        buff.append(key).append("\":");
        if (value instanceof String) {
            buff.append("\"").append(JSONUtil.getJsonLiteral(value.toString())).append("\"");
        } else if (value instanceof Date) {
            buff.append(((Date) value).getTime());
        } else {
            buff.append(value);
        }
        return true;
    }

    /**
     * Mirrors the StringBuilder overload for a PrintWriter, so both produce byte-identical pairs.
     */
    private static final boolean writeJSONNameValuePair(final PrintWriter out, final String key,
                                                        final Object value, final boolean prependSeparator) {
        if (value == null) {
            return false;
        }
        if (prependSeparator) {
            out.print(",\"");
        } else {
            out.print("\"");
        }
        out.print(key);
        out.print("\":");
        if (value instanceof String) {
            out.print("\"");
            out.print(JSONUtil.getJsonLiteral(value.toString()));
            out.print("\"");
        } else if (value instanceof Date) {
            out.print(((Date) value).getTime());
        } else {
            out.print(value);
        }
        return true;
    }

    /**
     * Null metadata leaves the key out instead of storing a null value.
     */
    private static void putAsMap(final Map<String, Object> data, final String key, final MapBackedMetadata metadata) {
        if (metadata != null) {
            data.put(key, metadata.asMap());
        }
    }

    private FileViewMetadata(final BasicMetadata basicMetadata,
                             final DescriptionMetadata descMetadata,
                             final IconMetadata iconMetadata,
                             final int lastModifierId,
                             final int lockOwnerId,
                             final int checkoutOwnerId,
                             final long associatedEntryFqid,
                             final ThumbnailMetadata thumbnail,
                             final String lowercaseProjName) {
        this.basicMetadata = basicMetadata;
        this.descMetadata = descMetadata;
        this.iconMetadata = iconMetadata;
        this.lastModifierId = lastModifierId;
        this.lockOwnerId = lockOwnerId;
        this.checkoutOwnerId = checkoutOwnerId;
        this.associatedEntryFqid = associatedEntryFqid;
        this.thumbnail = thumbnail;
        this.lowercaseProjName = lowercaseProjName;
    }

    /**
     * Returns the JSON object (starting on the open curly brace, properties separated by commas) for this file's metadata.
     */
    final String getJSON(final DirectoryListingJSONRenderRequest request) {
        // Captures the streamed output of writeJSON into a String.
        return StringWriteUtil.getPrintedString(out -> writeJSON(request, out));
    }

    final void writeJSON(final DirectoryListingJSONRenderRequest request, final PrintWriter out) {
        // The timer covers both render paths, and an IOException from the map-encoding path is
        // rethrown unchecked.
        try (Resource runningTimer = Meter.documentsFileMetadataJsonGenerate.getTimer().start()) {
            writeJSONImpl(request, out);
        } catch (IOException ioe) {
            throw TractionRuntimeException.fromException(ioe);
        }
    }

    private final void writeJSONImpl(final DirectoryListingJSONRenderRequest request, final PrintWriter out) throws IOException {
        // useCache selects the streaming path built from fragments; otherwise the full map is
        // built and JSONUtil encodes it.
        if (request.useCache()) {
            writeWithSharedJSON(request, out);
        } else {
            JSONUtil.writePropertiesAsJsonEncoding(out, getAllAsMap(request), false);
        }
    }

    /**
     * Writes the JSON using the precomputed fragments of the metadata parts where available.
     */
    private final void writeWithSharedJSON(final DirectoryListingJSONRenderRequest request, final PrintWriter out) throws IOException {
        final Context context = request.getContext();
        out.print('{');
        // Basic pairs come first because they begin without a comma; every later pair is written
        // with prependSeparator set to true.
        basicMetadata.writeJSON(out);
        // Per-request values such as URLs are never part of any fragment, so they are appended
        // here on every render.
        writeJSONNameValuePair(out, "dUrl", request.getCurrentDetailsURL(), true);
        writeJSONNameValuePair(out, "href", request.getCurrentURL(), true);
        final long byteSize = basicMetadata.byteSize();
        // szB is the locale-formatted byte count and szFmt the size formatted by AbstractFile;
        // both are derived from the one cached byteSize.
        writeJSONNameValuePair(out, "szB", i18n.getFormattedNumber(byteSize), true);
        writeJSONNameValuePair(out, "szFmt", AbstractFile.getFormattedSize(byteSize), true);
        // Formats the cached modification date with the context's default relative-date options,
        // so the text can differ between renders of one snapshot.
        writeJSONNameValuePair(out, "dtFmt", UTCDisplayDateFormats.getFormattedDate(new SimplestUTCDisplayDate(DateType.NONE, basicMetadata.lastModified(), false), context.getDefaultRelativeDateFormatOptions()), true);
        // Icon and thumbnail fragments carry no braces, so the braces are printed around them
        // here.
        out.print(",\"icon\":{");
        iconMetadata.writeJSON(out);
        out.print('}');
        writeJSONNameValuePair(out, "perms", request.getCurrentPermissionsEncoding(), true);
        writeJSONNameValuePair(out, "adv", Integer.valueOf(request.getCurrentShowAdvancedUI() ? 1 : 0), true);
        // dEd is always present and becomes {} when the file offers no direct-edit option.
        out.print(",\"dEd\":{");
        final Map<String, Object> directEditMap = getDirectEditMap(request);
        if (directEditMap != null && ! directEditMap.isEmpty()) {
            writeJSONNameValuePairs(out, directEditMap);
        }
        out.print('}');
        // lck, usr and co appear only when the matching user id is not the sentinel.
        final UserMetadata lockOwner = getLockOwnerMetadata(context);
        if (lockOwner != null) {
            out.print(",\"lck\":");
            lockOwner.writeJSON(out);
        }
        out.print(",\"thm\":{");
        thumbnail.writeJSON(out);
        out.print("}");
        final UserMetadata lastModifier = getLastModifierMetadata(context);
        if (lastModifier != null) {
            out.print(",\"usr\":");
            lastModifier.writeJSON(out);
        }
        final UserMetadata checkoutOwer = getCheckoutOwnerMetadata(context);
        if (checkoutOwer != null) {
            out.print(",\"co\":");
            checkoutOwer.writeJSON(out);
        }
        // Taken from the current scope's snippet variable and added only when it is set.
        final String snippet = context.getCurrentScope().getVariable("snippet", String.class);
        if (snippet != null) {
            writeJSONNameValuePair(out, "snip", snippet, true);
        }
        if (request.includeExtendedDetails()) {
            final String displayUrl = basicMetadata.getDisplayURL();
            // A directory display URL gets a trailing slash before the notification path lookup:
            // /docs becomes /docs/, while /docs/ and file URLs stay as they are.
            final String notificationPath = basicMetadata.directory() && displayUrl.charAt(displayUrl.length() - 1) != '/' ? displayUrl + "/" : displayUrl;
            writeJSONNameValuePair(out, "watchurl", FileNotificationSubjects.getAdjustedNotificationPath(context, notificationPath).path, true);
        }
        out.print('}');
    }

    /**
     * Collects all properties into a Map.
     */
    final Map<String, Object> getAllAsMap(final DirectoryListingJSONRenderRequest request) {
        final Context context = request.getContext();
        // LinkedHashMap keeps insertion order, so JSON key order follows the puts below; some
        // values here, such as e, dEd and proj, may be null.
        final Map<String, Object> data = new LinkedHashMap<>();
        final String displayUrl = basicMetadata.getDisplayURL();
        final boolean directory = basicMetadata.directory();
        data.put("url", displayUrl);
        data.put("dUrl", request.getCurrentDetailsURL());
        data.put("href", request.getCurrentURL());
        data.put("dir", Integer.valueOf(directory ? 1 : 0));
        data.put("icon", iconMetadata.asMap());
        data.put("disk", Integer.valueOf(basicMetadata.isDiskFile() ? 1 : 0));
        final long byteSize = basicMetadata.byteSize();
        data.put("sz", Long.valueOf(byteSize)); // also add more convenient *formatted* value
        data.put("szB", i18n.getFormattedNumber(byteSize));
        data.put("szFmt", AbstractFile.getFormattedSize(byteSize));
        final Date lastModified = basicMetadata.lastModified();
        // Calls getTime directly, so this path needs a non-null modification date.
        data.put("dt", Long.valueOf(lastModified.getTime()));
        data.put("dtFmt", UTCDisplayDateFormats.getFormattedDate(new SimplestUTCDisplayDate(DateType.NONE, lastModified, false), context.getDefaultRelativeDateFormatOptions()));
        // Resolves the description and associated entries from their fqids through the request's
        // context at render time.
        data.put("desc", getDescriptionMap(request));
        data.put("e", getAssociatedEntryMap(context)); // e is the single associated entry
        data.put("sv", Integer.valueOf(basicMetadata.supportsVersionControl() ? 1 : 0));
        data.put("vc", Integer.valueOf(basicMetadata.versionControlled() ? 1 : 0));
        data.put("v", Integer.valueOf(basicMetadata.version()));
        putAsMap(data, "usr", getLastModifierMetadata(context));
        data.put("perms", request.getCurrentPermissionsEncoding());
        data.put("adv", Integer.valueOf(request.getCurrentShowAdvancedUI() ? 1 : 0));
        // May store null here, whereas the streaming path writes an empty object.
        data.put("dEd", getDirectEditMap(request));
        putAsMap(data, "lck", getLockOwnerMetadata(context));
        data.put("thm", thumbnail.asMap());
        putAsMap(data, "co", getCheckoutOwnerMetadata(context));
        final String snippet = context.getCurrentScope().getVariable("snippet", String.class);
        if (snippet != null) {
            data.put("snip", snippet);
        }
        if (request.includeExtendedDetails()) {
            final String notificationPath = directory && displayUrl.charAt(displayUrl.length() - 1) != '/' ? displayUrl + "/" : displayUrl;
            data.put("watchurl", FileNotificationSubjects.getAdjustedNotificationPath(context, notificationPath).path);
        }
        // Reads proj from the instance field; basicMetadata computes the same lower-cased name.
        data.put("proj", lowercaseProjName);
        return data;
    }

    /**
     * e holds the rendered description entry HTML and r the raw text; d is added only when
     * extended details are requested.
     */
    private final Map<String, Object> getDescriptionMap(final DirectoryListingJSONRenderRequest request) {
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("e", getDescriptionEntryHtml(request));
        data.put("r", descMetadata.descriptionText());
        if (request.includeExtendedDetails()) {
            data.put("d", getDescriptionExtendedDetailsHtml(request));
        }
        return data;
    }

    /**
     * Returns id name, title URL and title HTML, or null when getAssociatedEntry yields no entry.
     */
    private final Map<String, Object> getAssociatedEntryMap(final Context context) {
        final Entry associatedEntry = getAssociatedEntry(context);
        if (associatedEntry == null) {
            return null;
        }
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", associatedEntry.getTractionId().getName());
        data.put("url", associatedEntry.getTitleURL(null));
        data.put("title", associatedEntry.getTitleHtmlText());
        return data;
    }

    /**
     * Returns null when there is no description entry fqid or the entry cannot be loaded.
     */
    private final String getDescriptionEntryHtml(final DirectoryListingJSONRenderRequest request) {
        final long descriptionEntryFqid = descMetadata.descriptionEntryFqid();
        if (descriptionEntryFqid == Long.MIN_VALUE) {
            return null;
        }
        final Entry desc = SdkServiceUtil.getEntryFromFqid(request.getContext(), descriptionEntryFqid);
        if (desc == null) {
            return null;
        }
        final StringBuilder ret = new StringBuilder();
        // The title goes in its own div, then each item after the first two gets an i div;
        // Iterators.advance stops early when fewer than two items exist.
        ret.append("<div class=\"title\">").append(desc.getTitleHtmlText()).append("</div>");
        final ItemIterator items = desc.getItems();
        Iterators.advance(items, 2);
        while (items.hasNext()) {
            ret.append("<div class=\"i\">").append(items.next().getContent()).append("</div>");
        }
        return ret.toString();
    }

    /** Extended details includes # of comments / shares / tasks / tags */
    private final String getDescriptionExtendedDetailsHtml(final DirectoryListingJSONRenderRequest request) {
        // Uses the request's current file, and the directory-wide result is looked up by that
        // file's filename.
        final AbstractFileInternal file = request.getCurrentFile();

        final ProxyEntryUtil.ProxyEntryFqidsByTypeResult result = getProxyEntryFqidsByType(file);
        if (result == null) {
            return null;
        }
        // The per-file value maps a type name such as comment or task to the fqids of its entries;
        // a file with no entry returns null.
        final Map<String, List<Long>> map = (Map) result.getData().get(file.getFilename());
        if (map == null) {
            return null;
        }
        request.getContext();

        final Iterator<Map.Entry<String, List<Long>>> entries = map.entrySet().iterator();
        // With exactly one type, its rendering is returned directly, which is null when that type
        // counts zero.
        if (map.size() == 1) { // single result; shortcut string join
            return getDescriptionExtendedDetailsHtmlForType(request, entries.next());
        }

        // With several types, each non-null link is kept and the links are joined with " | ", for
        // example the 2 Comments link, then " | ", then the 1 Task link.
        final List<String> renderings = new ArrayList<>();
        while (entries.hasNext()) {
            final String rendering = getDescriptionExtendedDetailsHtmlForType(request, entries.next());
            if (rendering != null) {
                renderings.add(rendering);
            }
        }
        // Returns null when every type counted zero, so d carries no empty string.
        if (renderings.isEmpty()) {
            return null;
        }
        return StringUtil.join(renderings, " | ");
    }

    private final String getDescriptionExtendedDetailsHtmlForType(final DirectoryListingJSONRenderRequest request, final Map.Entry<String, List<Long>> forType) {
        int count = 0;
        final String typeName = forType.getKey();
        final Context context = request.getContext();
        // Two comments with 3 and 0 replies count as (3 + 1) + (0 + 1) = 5.
        if ("comment".equals(typeName)) { // each comment entry plus its replies
            final EntryIterator related = SdkServiceUtil.getEntriesFromFqids(context, forType.getValue());
            while (related.hasNext()) {
                count += related.next().getCommentThread().getCount() + 1;
            }
        } else { // count the valid ids the user may read
            final TractionSecurityManager_ security = (TractionSecurityManager_) context.getSecurityManager();
            // Keeps only ids that are valid and pass the read check in PERMISSION moderation mode;
            // the long count is narrowed to int.
            count = (int) forType.getValue()
                                 .stream()
                                 .mapToLong(Long::longValue)
                                 .mapToObj(context.getSdkFactory()::createTractionId)
                                 .filter(TractionId::isValid)
                                 .filter(id -> security.checkReadQ(id, PermissionsTestModerationMode.PERMISSION))
                                 .count();
        }
        // A zero count drops this type from the joined output.
        if (count == 0) {
            return null;
        }
        final int useCount = count;
        // Renders a link to the current details URL with text such as "5 Comments".
        return StringWriteUtil.getPrintedString(out -> HtmlUtil.printLink(out, request.getCurrentDetailsURL(), useCount + " " + getDescriptionExtendedDetailsLabelForType(typeName, useCount), ImmutableMap.of()));
    }

    private final Entry getAssociatedEntry(final Context context) {
        // The sentinel skips the entry lookup entirely.
        if (associatedEntryFqid == Long.MIN_VALUE) {
            return null;
        }
        return SdkServiceUtil.getEntryFromFqid(context, associatedEntryFqid);
    }

    private final UserMetadata getLastModifierMetadata(final Context context) {
        // The user lookups below resolve lazily against the given context's shared data, so the
        // snapshot itself holds only ids.
        return getUserMetadata(context, lastModifierId);
    }

    private final UserMetadata getLockOwnerMetadata(final Context context) {
        return getUserMetadata(context, lockOwnerId);
    }

    private final UserMetadata getCheckoutOwnerMetadata(final Context context) {
        return getUserMetadata(context, checkoutOwnerId);
    }


    /**
     * A supported direct-edit application gives its type name, a localized button text and the
     * file's direct URL from the setup FQ-mode generator; otherwise an advanced-view file gets the
     * Explorer web-folder option, and any other file gets null.
     */
    private final Map<String, Object> getDirectEditMap(final DirectoryListingJSONRenderRequest request) {
        final AbstractFileInternal file = request.getCurrentFile();
        final FileOperationSupport.DirectEditApplicationType type = FileOperationSupport.getSupportedDirectEditApplicationType(file);
        if (type != null) {
            return ImmutableMap.of("app", type.getTypeName(),
                                   "txt", i18n.msg("@core", "edit_file_button_long", new Object[]{type.getDisplayName()}),
                                   "path", file.getDirectURL(request.getSetupFqModeUrlGenerator()));
        } else if (FileOperationSupport.shouldShowAdvanced(file)) {
            return ImmutableMap.of("app", "Explorer",
                                   "txt", i18n.core("cfi_open_as_web_folder_link_text"),
                                   "path", file.getDirectURL(request.getSetupFqModeUrlGenerator()));
        }
        return null;
    }

    /** Basic file properties copied out once */
    private final BasicMetadata basicMetadata;

    /** Description data extracted immediately (because we have to go hunt the entry, for example) */
    private final DescriptionMetadata descMetadata;

    /** Icon data, shared through the context's shared data */
    private final IconMetadata iconMetadata;

    /**
     * last modifier id int key, to be used to look up lazy metadata from context cache
     */
    private final int lastModifierId;

    /**
     * lock owner id int key, to be used to look up lazy metadata from context cache
     */
    private final int lockOwnerId;

    /**
     * checkout owner id int key, to be used to look up lazy metadata from context cache
     */
    private final int checkoutOwnerId;

    /**
     * fqid of the directly associated entry, or Long.MIN_VALUE if there isn't one
     */
    private final long associatedEntryFqid;

    /** Thumbnail data extracted when the metadata is created */
    private final ThumbnailMetadata thumbnail;

    /** Lower-cased project name, or null if the file has no project */
    private final String lowercaseProjName;
}
