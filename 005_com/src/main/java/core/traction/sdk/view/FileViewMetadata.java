/*
 * Takes a snapshot of the data a directory listing shows for one file, read from an
 * AbstractFileInternal, and later writes it as one JSON object for each listing request.
 * createInstance reads everything up front into nested holder types. When the snapshot will sit in
 * a shared cache, each holder also pre-renders its fixed JSON pairs, so later renders can print
 * them directly. At render time writeJSON takes one of two paths: with request caching it streams
 * the pre-rendered pairs plus request-specific values; otherwise it builds an ordered map and
 * hands it to JSONUtil. Users, the associated entry and the description entry are stored only as
 * ids and are looked up through the request's Context on each render, and user and icon holders
 * are placed in that context's shared data.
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
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.HtmlUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.UTCDisplayDateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.ProxyEntryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.sdl.tag.FileNotificationSubjects;

/**
 * Information about the display of a single file.
 *
 * This does not include any context-aware information - that is generated on demand.
 *
 */
public final class FileViewMetadata
{
    /**
     * Information about the basics of the file.
     */
    private final BasicMetadata basicMetadata;

    /**
     * Information about the file's description.
     */
    private final DescriptionMetadata descMetadata;
    /**
     * The file's icon.
     */
    private final IconMetadata iconMetadata;
    /**
     * The file's thumbnail.
     */
    private final ThumbnailMetadata thumbnail;

    // Information about various file metadata properties that are associated with users
    private final int lastModifierId, lockOwnerId, checkoutOwnerId;
    // ...the file's associated entry
    private final long associatedEntryFqid;

    // Information about the current file's project state
    private final String lowercaseProjName;

    /**
     * Metadata backed by an immutable map, with optionally pre-rendered JSON.
     */
    private static abstract class MapBackedMetadata
    {
        /**
         * Fixed name/value data, exposed as a map for the map-based render path and, when present,
         * as pre-rendered JSON for the streaming path.
         */
        private final ImmutableMap<String, Object> map;
        /**
         * Holds name/value pairs only, without enclosing braces, or null when the holder was not
         * built for a shared cache; writeJSON then renders the map on each call instead.
         */
        private final String json;

        MapBackedMetadata(ImmutableMap<String, Object> map, String json)
        {
            this.map = map;
            this.json = json;
        }

        /**
         * Gets the map.
         *
         * @return the data, never null
         */
        public final ImmutableMap<String, Object> asMap()
        {
            return map;
        }

        /**
         * Gets a key from the metadata.
         *
         * @param propName the name of the key
         * @return the value, or null if not found
         */
        public final Object get(String propName)
        {
            return map.get(propName);
        }

        /**
         * Writes the pairs without braces, so callers print the surrounding braces and any leading
         * key themselves.
         */
        public void writeJSON(PrintWriter out) throws IOException
        {
            if ( json != null )
            {
                out.print(json);
            }
            else
            {
    			// The first written pair gets no comma and null values are dropped, by the rules
    			// of writeJSONNameValuePairs.
    			writeJSONNameValuePairs(out, map);
            }
        }
    }

    /**
     * Display name, URL, id and optional small avatar of one user, looked up by user id and
     * rendered as the whole value of a user key.
     */
    private static final class UserMetadata
    extends MapBackedMetadata
    {
    	public static final UserMetadata createInstance(Context context, int userId)
    	{
    		final User user = context.getSdkFactory().createUser(userId);

			// The Guava builder keeps insertion order, and the id is stored as a string rather
			// than a number.
			final ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();
    			map.put("id", String.valueOf(userId));
    			map.put("name", user.getDisplayName());
    			map.put("url", user.getUrl(context.getCurrentScope().getCurrentUrlGenerator()));

    		// A missing avatar does not stop the build: the failure is logged at info level and
    		// the map is built without the avatar key.
    		try
			{
    			final ProfilePicture profilePic = user.getUserPreferences(context).getProfilePicture(ProfilePicture.DisplayType.SMALL);
    			// The avatar is a nested map, so it renders as an avatar object holding a single
    			// url key.
    			map.put("avatar",
    				ImmutableMap.of(
    					"url", profilePic.getImage().getImageURL(null)
    				)
    			);
			}
    		catch (AuthenticationException | IOException e)
			{
    			Debug.logInfo(Debug.file, e, "Failed to load profile picture for " + user);
			}

    		return new UserMetadata(map.build());
    	}

    	private UserMetadata(ImmutableMap<String, Object> map)
    	{
    		// No pre-rendered JSON is kept, so writeJSON always encodes the map.
    		super(map, null);
    	}

		/**
		 * Renders through JSONUtil rather than the brace-less pair helpers; callers print only the
		 * key before it (for example ,"lck":), so this output has to form the whole value.
		 */
		@Override
		public final void writeJSON(PrintWriter out) throws IOException
		{
			JSONUtil.writePropertiesAsJsonEncoding(asMap(), out, false);
		}
    }

    /**
     * Icon URL, width, height and the configured font icon name for a file's icon.
     */
    private static final class IconMetadata
    extends MapBackedMetadata
    {
        public static final IconMetadata createInstance(AbstractFileInternal file, Icon icon, boolean willBeInSharedCache)
        {
        	// ImmutableMap.of rejects null keys and values, so each of these four calls must
        	// return non-null; fa falls back to an empty string when no fa-icon setting is
        	// configured.
        	final ImmutableMap<String, Object> map =
            ImmutableMap.of(
        		// the image URL
        		"url", icon.getImageURL(null),

        		// the image width
           		"w", icon.getWidth(),

           		// the image height
           		"h", icon.getHeight(),

           		// the file icon config-generated fa icon
           		"fa", SimpleProperties.loadString(file.getIconConfig().getConfiguration(), "fa-icon", "")
            );

        	final StringBuilder json;
        	// Pre-rendering happens only when the holder is meant for the shared cache; otherwise
        	// the map is rendered on demand.
        	if ( willBeInSharedCache )
        	{
        		json = new StringBuilder();
        		// Example: url /i.png, w 16, h 16 and an empty fa render as
        		// "url":"/i.png","w":16,"h":16,"fa":"" in the map's insertion order.
        		writeJSONNameValuePairs(json, map);
        	}
        	else
        	{
        		json = null;
        	}

        	return new IconMetadata(map, json == null ? null : json.toString());
        }

        private IconMetadata(ImmutableMap<String, Object> map, String json)
        {
        	super(map, json);
        }
    }


    /**
     * Thumbnail holder in which only the URL comes from the file.
     */
    private static final class ThumbnailMetadata
    extends MapBackedMetadata
    {
        public static ThumbnailMetadata createInstance(AbstractFileInternal file, boolean willBeInSharedCache)
        {
        	// The width and height of -1 are constants written into every thumbnail's data.
        	final ImmutableMap<String, Object> map =
				ImmutableMap.of(
					// the image URL
					"url", file.getThumbnail(null).getImageURL(null),

					// the image width
					"w", -1,

					// the image height
					"h", -1
				);

        	final StringBuilder json;
        	if ( willBeInSharedCache )
        	{
        		json = new StringBuilder();
        		writeJSONNameValuePairs(json, map);
        	}
        	else
        	{
        		json = null;
        	}


        	return new ThumbnailMetadata(map, json == null ? null : json.toString());
        }

        private ThumbnailMetadata(ImmutableMap<String, Object> data, String json)
        {
            super(data, json);
        }
    }

    /**
     * The container for basic information about a file.
     */
    private static final class BasicMetadata
    {
        private final String displayUrl;
        /**
         * disk is true when the file is not WebDAV-backed; the other flags are copied straight
         * from the file.
         */
        private final boolean directory, disk, supportsVersionControl, versionControlled;
        private final long byteSize;
        /**
         * Written to JSON as epoch milliseconds.
         */
        private final Date lastModified;
        private final int version;

        private final String lowercaseProjName;

        /**
         * Pre-rendered pairs, or null when not built for the shared cache; see writeJSON.
         */
        private final String json;

        /**
         * Reads each basic value from the file once, so later renders do not touch the file for
         * these values.
         */
        private static final BasicMetadata createInstance(AbstractFileInternal file, boolean willBeInSharedCache)
        {
        	final String displayUrl = file.getDisplayURL(null);
        	final boolean directory = file.isDirectory(), disk = ! file.isWebDAV();
			final long byteSize = file.getByteSize();
			final Date lastModified = file.getLastModified();
			final boolean supportsVersionControl = file.isVersionControlSupported(), versionControlled = file.isVersionControlled();
			final int version = file.getVersion();

			final Project project = file.getProject();
			// The lowercased project name, or null when the file has no project; a null value
			// drops the proj pair from the JSON.
			final String lowercaseProjName =
				project == null
				?
				null
				:
				project.getName().toLowerCase();

			final StringBuilder json;
			if ( willBeInSharedCache )
			{
	    		json = new StringBuilder();

				// url is written without a comma because writeWithSharedJSON prints this fragment
				// right after the opening brace; each later pair carries a leading comma.
				writeJSONNameValuePair(json, "url", displayUrl, false);
				// Booleans become 1 or 0, so a directory gives "dir":1.
				writeJSONNameValuePair(json, "dir", directory? 1 : 0, true);
				writeJSONNameValuePair(json, "disk", disk ? 1 : 0, true);
				writeJSONNameValuePair(json, "sz", byteSize, true);
				// The Date takes the Date branch of writeJSONNameValuePair and is written as epoch
				// milliseconds.
				writeJSONNameValuePair(json, "dt", lastModified, true);
				writeJSONNameValuePair(json, "sv", supportsVersionControl ? 1 : 0, true);
				writeJSONNameValuePair(json, "vc", versionControlled ? 1 : 0, true);

				writeJSONNameValuePair(json, "v", version, true);
				writeJSONNameValuePair(json, "proj", lowercaseProjName, true);
			}
			else
			{
				json = null;
			}

			return new BasicMetadata(displayUrl, directory, disk, byteSize, lastModified, supportsVersionControl, versionControlled, version, lowercaseProjName, json == null ? null : json.toString());
        }

        private BasicMetadata(
    		String displayUrl,
    		boolean directory,
    		boolean disk,
    		long byteSize,
    		Date lastModified,
    		boolean supportsVersionControl,
    		boolean versionControlled,
    		int version,
    		String lowercaseProjName,
    		String json
		)
        {
            this.displayUrl = displayUrl;
            this.directory = directory;
            this.disk = disk;
            this.byteSize = byteSize;
            this.lastModified = lastModified;
            this.supportsVersionControl = supportsVersionControl;
            this.versionControlled = versionControlled;
            this.version = version;
            this.lowercaseProjName = lowercaseProjName;
            this.json = json;
        }

        /**
         * Gets the URL to display for this file.
         * @return the url
         */
        public final String getDisplayURL()
        {
            return displayUrl;
        }

        /**
         * Returns true if this item is a directory.
         * @return true if a directory, false otherwise
         */
        public final boolean isDirectory() { return directory; }

        public final boolean isDiskFile() { return disk; }

        public final long getByteSize() { return byteSize; }

        public final Date getLastModified() { return lastModified; }

        public final boolean supportsVersionControl() { return supportsVersionControl; }

        public final boolean versionControlled() { return versionControlled; }

        public final int getVersion() { return version; }

        public final String getLowerCaseProj() { return lowercaseProjName; }

        /**
         * Uses the same pairs in the same order as the pre-rendered fragment, so both branches
         * print the same text for the same values.
         */
        public final void writeJSON(PrintWriter out)
        {
        	if ( json == null )
        	{
        		writeJSONNameValuePair(out, "url", displayUrl, false);
        		writeJSONNameValuePair(out, "dir", directory? 1 : 0, true);
        		writeJSONNameValuePair(out, "disk", disk ? 1 : 0, true);
        		writeJSONNameValuePair(out, "sz", byteSize, true);
        		writeJSONNameValuePair(out, "dt", lastModified, true);
        		writeJSONNameValuePair(out, "sv", supportsVersionControl ? 1 : 0, true);
        		writeJSONNameValuePair(out, "vc", versionControlled ? 1 : 0, true);

        		writeJSONNameValuePair(out, "v", version, true);
            	writeJSONNameValuePair(out, "proj", lowercaseProjName, true);
        	}
        	else
        	{
        		out.print(json);
        	}
        }
    }

    /**
     * The container for description information about a file.
     */
    private static final class DescriptionMetadata
    {
        /**
         * The file's description.
         */
        private final String descriptionText;
        /**
         * The fqid of the description entry, or a value < 1 if no description entry.
         */
        private final long descriptionEntryFqid;

        /**
         * The r pair only, or null when not pre-rendered.
         */
        private final String json;

        /**
         * Captures the description text and the fqid of its proxy entry; only the text is
         * pre-rendered.
         */
        public static final DescriptionMetadata createInstance(AbstractFileInternal file, boolean willBeInSharedCache)
        {
            final String descriptionText = file.getDescription();
            // Long.MIN_VALUE when there is no description entry or it failed to load.
            final long descriptionEntryFqid = getDescriptionEntryFqid(file);

            final StringBuilder json;
            if ( willBeInSharedCache )
            {
            	json = new StringBuilder();
            	// A null description writes nothing, which leaves the fragment empty.
            	writeJSONNameValuePair(json, "r", descriptionText, false);
            }
            else
            {
            	json = null;
            }

            return new DescriptionMetadata(descriptionText, descriptionEntryFqid, json == null ? null : json.toString());
        }

        private DescriptionMetadata(String descriptionText, long descriptionEntryFqid, String json)
        {
        	this.descriptionText = descriptionText;
        	this.descriptionEntryFqid = descriptionEntryFqid;
        	this.json = json;
        }

    	/**
    	 * Write as JSON to the output.
    	 *
    	 * @param out the output
    	 * @throws IOException
    	 */
        public void writeJSON(PrintWriter out) throws IOException
        {
        	if ( json != null )
        	{
        		out.print(json);
        	}
        	else
        	{
            	writeJSONNameValuePair(out, "r", descriptionText, false);
        	}
        }

        /**
         * Gets the description text for the file, if any.
         * @return the text or null if none
         */
        public final String getDescriptionText()
        {
            return descriptionText;
        }

        /**
         * Returns the fqid for the file's description entry (if any), or a value < 1 if there is no description entry.
         * @return a fqid, or a value < 1
         */
        public final long getDescriptionEntryFqid()
        {
            return descriptionEntryFqid;
        }
    }

    /**
     * Creates a new instance using the given file.
     *
     * The file is expected to be data loaded, so calling any metadata prop-like methods should have
     * the same effect as reading a data entry.
     *
     * @param file the file instance
     * @return the metadata information
     */
    final static FileViewMetadata createInstance(AbstractFileInternal file, boolean willBeCached)
    {
        // The timer is stopped in the finally block, so gathers that throw are still measured.
        final Timer timer = Meter.documentsFileMetadataGather.getTimer();
        timer.start();
        try
        {
            return createInstanceImpl(file, willBeCached);
        }
        finally
        {
            timer.stop();
        }
    }

    /**
     * Loads the user and project references and builds each holder; users are reduced to ids, with
     * Integer.MIN_VALUE meaning none, so the snapshot holds no User objects.
     */
    private final static FileViewMetadata createInstanceImpl(AbstractFileInternal file, boolean willBeInSharedCache)
    {
        // for preloading
    	file.isVersionControlled();

        final User lastModifier = file.getLastModifiedBy();
        final User lockOwner = file.getLockOwner();
        final User checkoutOwnUser = file.getCheckOutOwner();

        // The project name is read here and again inside BasicMetadata.createInstance, lowercased
        // both times.
        final Project project = file.getProject();

        // Argument order must match the private constructor: basic, description, icon, the three
        // user ids, the associated fqid, the thumbnail, then the project.
        return
                new FileViewMetadata(
                    // file basics
                    BasicMetadata.createInstance(file, willBeInSharedCache),

                    // description
                    DescriptionMetadata.createInstance(file, willBeInSharedCache),

                    // file icon
                    getIconMetadata(file, willBeInSharedCache),

                    // last modifier id
                    lastModifier == null ? Integer.MIN_VALUE : lastModifier.getId(),

                    // lock owner id
                    lockOwner == null ? Integer.MIN_VALUE : lockOwner.getId(),

                    // checkout owner id
                    checkoutOwnUser == null ? Integer.MIN_VALUE : checkoutOwnUser.getId(),

                    // associated entry mapped to this file
                    getAssocatedEntryFqid(file),

                    // the thumbnail of the file
                    ThumbnailMetadata.createInstance(file, willBeInSharedCache),

                    project == null ? null : project.getName().toLowerCase()
                );
    }

    /**
     * Gets the fqid of the file's corresponding description entry (if any), or a value < 1 if there is no description entry.
     * @param file the file instance
     * @return a fqid, or a value < 1
     */
    private static final long getDescriptionEntryFqid(AbstractFileInternal file)
    {
    	// Proxy lookup failures are logged as warnings and treated as no description, so one bad
    	// entry does not stop metadata gathering for the file.
    	try
    	{
	        final TractionId descriptionEntryId = ProxyEntryUtil.getDescriptionEntry(file);
	        if ( descriptionEntryId == null )
	        {
	        	// Long.MIN_VALUE is the none marker that getDescriptionEntryHtml compares against.
	        	return Long.MIN_VALUE;
	        }
	        else
	        {
	        	return descriptionEntryId.getFqid();
	        }
    	}
    	catch (EntryOutOfRangeException | RuntimeException e)
    	{
    		Debug.logWarning(Debug.proxies, e, "Failed to load proxy entry for " + file);
    		return Long.MIN_VALUE;
    	}
    }

    /**
     * Gets the fqid of the entry associated with this file (if any), or a value < 1, if none.
     *
     * @param file the file instance
     * @return the fqid, or a value < 1 if the file has no associated entry
     */
    @SuppressWarnings("deprecation")
	private static final long getAssocatedEntryFqid(AbstractFileInternal file)
    {
		// This accessor is deprecated, which is why the method suppresses deprecation warnings.
		final TractionId associatedId = file.getEntryTractionId();

		// Long.MIN_VALUE marks no entry; getAssociatedEntry checks for exactly this value.
		return associatedId == null ? Long.MIN_VALUE : associatedId.getFqid();
    }

    /**
     * Turns a stored user id into its render holder from the context's shared data;
     * Integer.MIN_VALUE gives null, and callers then leave that user's key out.
     */
    private final static UserMetadata getUserMetadata(Context context, int userId)
    {
    	if ( userId == Integer.MIN_VALUE )
    	{
    		return null;
    	}

		// The key is built from the user id, so files in one listing with the same modifier or
		// owner ask for the same key; the lambda supplies the holder when the store needs to
		// create it.
		return context
                .getSharedData()
                .getOrCreateAndPut(
                    "_file_metadata_user_" + userId,
                    UserMetadata.class,
                    () -> UserMetadata.createInstance(context, userId)
                );
    }

    /**
     * Icon holders are stored in shared data under a key built from the icon image's direct URL,
     * so files with the same icon ask for the same key.
     */
    private final static IconMetadata getIconMetadata(AbstractFileInternal file, boolean willBeInSharedCache)
    {
    	// The icon is requested with a fresh clean journal request created from the file's
    	// context.
    	final Icon icon = file.getIcon(file.getContext().createCleanJournalRequest());

    	return file.getContext()
            .getSharedData()
            .getOrCreateAndPut(
                "_file_metadata_user_"
                + icon.getImageFileInfo().getDirectURL(null),
                IconMetadata.class,
                () -> IconMetadata.createInstance(file, icon, willBeInSharedCache)
            );
    }

    /**
     * Gets the proxy entry fqids, grouped by type, for the children of this file's parent
     * directory, or null if the parent cannot be loaded.
     */
    private final static ProxyEntryUtil.ProxyEntryFqidsByTypeResult getProxyEntryFqidsByType(AbstractFileInternal file)
    {
    	final File directory;

    	try
		{
    		directory = file.getParent();
		}
    	catch (AuthenticationException | DocumentLoadFailedException | RuntimeException e)
		{
    		Debug.logWarning(Debug.file, e, "Failed to retrieve parent file for containing directory of " + file + "?");
    		return null;
		}

        // The key is built from the directory path, so all siblings in the same directory ask for
        // the same shared result.
        return
        	directory
            .getContext()
            .getSharedData()
            .getOrCreateAndPut(
                "__ProxyEntryUtil.ProxyEntryFqidsByTypeResult_" + directory.getPath(),
                ProxyEntryUtil.ProxyEntryFqidsByTypeResult.class,
                () ->
                {
                	try
					{
                		// The supplier cannot throw checked exceptions, so an IOException is
                		// rethrown unchecked and reaches the caller of
                		// getDescriptionExtendedDetailsHtml.
                		return ProxyEntryUtil.getProxyEntryFqidsByTypeForDirectoryChildren(directory);
					}
                	catch (IOException e)
					{
						throw TractionRuntimeException.fromException(e);
					}
                }
            );
    }

    /**
     * Chooses the singular label for a count of 1 and the plural for any other count; unknown type
     * names give "?". Example: ("task", 3) gives the Tasks label.
     */
    private final static String getDescriptionExtendedDetailsLabelForType(String typeName, int count)
    {
    	switch ( typeName )
    	{
    		case "comment" :
    			return count == 1 ? /*__NSI__*/i18n.core("Comment") : /*__NSI__*/i18n.core("Comments");

    		case "share" :
    			return count == 1 ? /*__NSI__*/i18n.core("Share") : /*__NSI__*/i18n.core("Shares");

    		case "task" :
    			return count == 1 ? /*__NSI__*/i18n.core("Task") : /*__NSI__*/i18n.core("Tasks");

    		case "tag" :
    			// Tags use index entry type message keys rather than plain words.
    			return count == 1 ? /*__NSI__*/i18n.core("index_entry_type_display_name_reclassification") : /*__NSI__*/i18n.core("index_entry_type_type_filter_display_name_reclassification");

    		default :
    			return "?";
    	}
    }


    /**
     * Writes each non-null entry of data as a comma-separated pair in iteration order, without
     * braces. wrote records whether any pair has been written yet, so the first written pair gets
     * no comma even when earlier values were null. Example: {a:null, b:1, c:"x"} gives
     * "b":1,"c":"x".
     */
    private final static void writeJSONNameValuePairs(StringBuilder buff, Map<String, Object> data)
    {
    	final Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();

    	// An empty map writes nothing.
    	if ( ! iter.hasNext() )
    	{
    		return;
    	}

    	Map.Entry<String, Object> e = iter.next();

    	boolean wrote = writeJSONNameValuePair(buff, e.getKey(), e.getValue(), false);

    	while ( iter.hasNext() )
    	{
    		e = iter.next();

    		final boolean currentWrote = writeJSONNameValuePair(buff, e.getKey(), e.getValue(), wrote);

    		// Once any pair has been written, every later non-null pair needs a leading comma.
    		if ( currentWrote )
    		{
    			wrote = true;
    		}
    	}
    }

    /**
     * PrintWriter counterpart of the StringBuilder overload above, with the same rules.
     */
    private final static void writeJSONNameValuePairs(PrintWriter out, Map<String, Object> data)
    {
    	final Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();

    	if ( ! iter.hasNext() )
    	{
    		return;
    	}

    	Map.Entry<String, Object> e = iter.next();

    	boolean wrote = writeJSONNameValuePair(out, e.getKey(), e.getValue(), false);

    	while ( iter.hasNext() )
    	{
    		e = iter.next();

    		final boolean currentWrote = writeJSONNameValuePair(out, e.getKey(), e.getValue(), wrote);

    		if ( currentWrote )
    		{
    			wrote = true;
    		}
    	}
    }

    /**
     * Appends one pair and returns true, or appends nothing and returns false when value is null.
     * Strings are escaped by JSONUtil.cvtString and quoted, Dates become epoch milliseconds, and
     * other values are appended in their string form without quotes, so numbers stay numbers.
     * Example: key sz, value 2048L and a separator give ,"sz":2048.
     */
    private final static boolean writeJSONNameValuePair(StringBuilder buff, String key, Object value, boolean prependSeparator)
    {
    	if ( value == null )
    	{
    		return false;
    	}

		if ( prependSeparator )
		{
			buff.append(",\"");
		}
		else
		{
			buff.append("\"");
		}

		// The key is appended unescaped, so keys have to be plain names like the constants used in
		// this class.
		buff.append(key);
		buff.append("\":");

		if ( value instanceof String )
		{
			buff.append("\"");
			buff.append(JSONUtil.cvtString(value.toString()));
			buff.append("\"");
		}
    	else if ( value instanceof Date )
    	{
    		buff.append(((Date)value).getTime());
    	}
		else
		{
			buff.append(value);
		}

		return true;
    }

    /**
     * PrintWriter counterpart of the overload above, with the same null, separator and type
     * handling.
     */
    private final static boolean writeJSONNameValuePair(PrintWriter out, String key, Object value, boolean prependSeparator)
    {
    	if ( value == null )
    	{
    		return false;
    	}

		if ( prependSeparator )
		{
			out.print(",\"");
		}
		else
		{
			out.print("\"");
		}

		out.print(key);
		out.print("\":");

		if ( value instanceof String )
		{
			out.print("\"");
			out.print(JSONUtil.cvtString(value.toString()));
			out.print("\"");
		}
    	else if ( value instanceof Date )
    	{
    		out.print(((Date)value).getTime());
    	}
		else
		{
			out.print(value);
		}

		return true;
    }

    /**
     * Leaves the key out entirely when the holder is null, rather than mapping it to null.
     */
    private static void putAsMap(Map<String, Object> data, String key, MapBackedMetadata metadata)
    {
        if ( metadata != null )
        {
            data.put(key, metadata.asMap());
        }
    }

    // use the factory method(s)
    private FileViewMetadata(
        BasicMetadata basicMetadata,
        DescriptionMetadata descMetadata, IconMetadata iconMetadata,
        int lastModifierId, int lockOwnerId, int checkoutOwnerId,
        long associatedEntryFqid,
        ThumbnailMetadata thumbnail,
        String lowercaseProjName
    )
    {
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
	 * Renders the same output as writeJSON, but into a string.
	 */
	final String getJSON(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request)
	{
		return StringUtil.getPrintedString((out) -> { writeJSON(request, out) ; });
	}

    /**
     * Timed render; an IOException from the holders is rethrown unchecked, so callers need not
     * handle it.
     */
    final void writeJSON(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request, PrintWriter out)
    {
        final Timer timer = Meter.documentsFileMetadataJsonGenerate.getTimer();
        timer.start();
	    try
	    {
	    		writeJSONImpl(request, out);
	    }
	    catch (IOException e)
		{
			throw TractionRuntimeException.fromException(e);
		}
		finally
		{
			timer.stop();
		}
    }

    private final void writeJSONImpl(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request, PrintWriter out) throws IOException
    {
    	// useCache selects the streaming path that prints pre-rendered fragments; otherwise all
    	// data is put into one map and encoded in a single call.
    	if ( request.useCache() )
    	{
    		writeWithSharedJSON(request, out);
    	}
    	else
    	{
    		JSONUtil.writePropertiesAsJsonEncoding(getAllAsMap(request), out, false);
    	}
    }

    /**
     * Writes one JSON object by hand: the opening brace, the basic fragment, then request-specific
     * pairs that each carry a leading comma, then the closing brace. Holder fragments have no
     * braces, so nested objects such as icon and thm are wrapped here. User holders are looked up
     * for each request, and their keys are left out when no such user is set.
     */
    private final void writeWithSharedJSON(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request, PrintWriter out) throws IOException
    {
    	final Context context = request.getContext();

    	out.print('{');

    	final Map<String, Object> directEditMap;

			// basic and icon metadata
			{
		    // This comes first because its url pair carries no leading comma.
		    basicMetadata.writeJSON(out);

		    // detail url
		    writeJSONNameValuePair(out, "dUrl", request.getCurrentDetailsURL(), true);

		    // item url model (used in many methods)
		    writeJSONNameValuePair(out, "href", request.getCurrentURL(), true);

		    // The size appears raw as sz in the basic fragment, and here as the locale-formatted
		    // number szB and the readable size szFmt.
		    final long szB = basicMetadata.getByteSize();

		    writeJSONNameValuePair(out, "szB", i18n.getFormattedNumber(szB), true);

		    writeJSONNameValuePair(out, "szFmt", AbstractFile.getFormattedSize(szB), true);

		    // formatted date
		    writeJSONNameValuePair(
					out,
					"dtFmt",
					UTCDisplayDateFormats.getFormattedDate(
						new SimplestUTCDisplayDate(DateType.NONE, basicMetadata.getLastModified(), false),
						context.getDefaultRelativeDateFormatOptions()
					),
					true
			);

		    // icon data
		    {
		    	// The icon pairs go inside their own braces, giving "icon":{"url":...}.
		    	out.print(",\"icon\":{");
		    	iconMetadata.writeJSON(out);
		    	out.print('}');
		    }

				// current permissions string
				writeJSONNameValuePair(out, "perms", request.getCurrentPermissionsEncoding(), true);
				// is advanced UI being used?
				writeJSONNameValuePair(out, "adv", request.getCurrentShowAdvancedUI() ? 1 : 0, true);

				// direct edit data
		    {
		    	out.print(",\"dEd\":{");
		    	// Null or empty edit data still yields "dEd":{}, so this path always writes the
		    	// key.
		    	directEditMap = getDirectEditMap(request);

		    	if ( directEditMap != null && ! directEditMap.isEmpty() )
		    	{
		    		writeJSONNameValuePairs(out, directEditMap);
		    	}

		    	out.print('}');
		    }

			}

			// lock owner data
			{
				// lck is written only when the file has a lock owner.
				final UserMetadata lockOwner = getLockOwnerMetadata(context);

				if ( lockOwner != null )
				{
					out.print(",\"lck\":");
					lockOwner.writeJSON(out);
				}
			}

			// thumbnail data
			{
				out.print(",\"thm\":{");
					thumbnail.writeJSON(out);
				out.print("}");
			}

			// last modifier data
			{
				final UserMetadata lastModifier = getLastModifierMetadata(context);

				if ( lastModifier != null )
				{
					out.print(",\"usr\":");
					lastModifier.writeJSON(out);
				}
			}

			// checkout owner data
			{
				final UserMetadata checkoutOwner = getCheckoutOwnerMetadata(context);

				if ( checkoutOwner != null )
				{
					out.print(",\"co\":");
					checkoutOwner.writeJSON(out);
				}
			}

			{
				// snippet
				final String snippet = context.getCurrentScope().getVariable("snippet", String.class);

				// The snippet comes from the current scope's snippet variable and is added only
				// when that variable is set.
				if ( snippet != null )
				{
					writeJSONNameValuePair(out, "snip", snippet, true);
				}
			}

			// extended details
			if ( request.includeExtendedDetails() )
			{
				{
					// Only with extended details: the notification watch path, with a trailing
					// slash added for directories.
					final String displayUrl = basicMetadata.getDisplayURL();

					// Example: a directory with URL /docs/reports gives /docs/reports/, while
					// /docs/ or any non-directory URL is used unchanged.
					final String notificationPath =
						(
							basicMetadata.isDirectory() && displayUrl.charAt(displayUrl.length() - 1) != '/'
							?
							(displayUrl + "/")
							:
							displayUrl
						);

					// The path field of the adjusted notification path becomes watchurl.
					writeJSONNameValuePair(out, "watchurl", FileNotificationSubjects.getAdjustedNotificationPath(context, notificationPath).path, true);
				}
			}

			// Closes the object opened at the start of the method.
			out.print('}');
    }

    /**
     * Builds the values for the non-cached path in a LinkedHashMap, so JSON keys follow insertion
     * order. Unlike the streaming path, it also includes the description map desc and the
     * associated entry map e.
     */
    private final Map<String, Object> getAllAsMap(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request)
    {
    	final Context context = request.getContext();
        final Map<String, Object> data = new LinkedHashMap<>();
        final String displayUrl = basicMetadata.getDisplayURL();
        final boolean directory = basicMetadata.isDirectory();

        // the main file url (not the detail link)
        data.put("url", displayUrl);

        // detail url
        data.put("dUrl", request.getCurrentDetailsURL());

        // item url model (used in many methods)
        data.put("href", request.getCurrentURL());

        // is directory?
        data.put("dir", directory ? 1 : 0);

        // file icon data
        data.put("icon", iconMetadata.asMap());

        // file disk location?
        data.put("disk", basicMetadata.isDiskFile() ? 1 : 0);

        final long szB = basicMetadata.getByteSize();

        // file byte size
        data.put("sz", szB);

        // szB is the locale-formatted byte count and szFmt the readable size, both derived from
        // the same raw value.
        data.put("szB", i18n.getFormattedNumber(szB));

        data.put("szFmt", AbstractFile.getFormattedSize(szB));

        // Converted to epoch milliseconds for dt, matching the Date handling of the streaming
        // path.
        final Date lastModified = basicMetadata.getLastModified();

        // file last modified time
        data.put("dt", lastModified.getTime());

        // formatted date
        data.put(
        	"dtFmt",
        	UTCDisplayDateFormats.getFormattedDate(
        		new SimplestUTCDisplayDate(DateType.NONE, lastModified, false),
        		context.getDefaultRelativeDateFormatOptions()
        	)
        );

        // description
        data.put("desc", getDescriptionMap(request));

        // associated entry for this file
        data.put("e", getAssociatedEntryMap(context));

        // version-control specific props
        data.put("sv", basicMetadata.supportsVersionControl() ? 1 : 0);
        data.put("vc", basicMetadata.versionControlled() ? 1 : 0);
        data.put("v", basicMetadata.getVersion());

        // last modifier data
        putAsMap(data, "usr", getLastModifierMetadata(context));

        // current permissions string
        data.put("perms", request.getCurrentPermissionsEncoding());
        // is advanced UI being used?
        data.put("adv", request.getCurrentShowAdvancedUI() ? 1 : 0);

        // direct edit data
        data.put("dEd", getDirectEditMap(request));

        // lock owner data
        putAsMap(data, "lck", getLockOwnerMetadata(context));

        // thumbnail data
        data.put("thm", thumbnail.asMap());

        // checkout owner data
        putAsMap(data, "co", getCheckoutOwnerMetadata(context));

        {
        	// snippet
        	final String snippet = context.getCurrentScope().getVariable("snippet", String.class);

        	if ( snippet != null )
        	{
        		data.put("snip", snippet);
        	}
        }

        // extended details
        if ( request.includeExtendedDetails() )
        {
				{
					// Same trailing-slash rule as the streaming path: for a directory,
					// /docs/reports becomes /docs/reports/.
					final String notificationPath = (directory && displayUrl.charAt(displayUrl.length() - 1) != '/') ? (displayUrl  + "/") : displayUrl;
					data.put("watchurl", FileNotificationSubjects.getAdjustedNotificationPath(context, notificationPath).path);
				}
        }

        // file project data
		data.put("proj", lowercaseProjName);

        return data;
    }

    // description map
    private final Map<String, Object> getDescriptionMap(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request)
    {
        // e holds HTML built from the description entry, r the raw text, and d the extended
        // details when they are requested.
        final Map<String, Object> data = new LinkedHashMap<>();

        data.put("e", getDescriptionEntryHtml(request));
        data.put("r", descMetadata.getDescriptionText());

        if ( request.includeExtendedDetails() )
        {
            // May be null when there is no proxy data or every count is zero.
            data.put("d", getDescriptionExtendedDetailsHtml(request));
        }

        return data;
    }

    // associated entry map
    private final Map<String, Object> getAssociatedEntryMap(final Context context)
    {
    	// Null when no entry fqid is stored or the entry is not found, in which case e maps to
    	// null.
    	final Entry associatedEntry = getAssociatedEntry(context);

    	if ( associatedEntry == null )
    	{
    		return null;
    	}
    	else
    	{
    		final Map<String, Object> data = new LinkedHashMap<>();

    		// The entry name, title URL and title HTML are read fresh on each render.
    		data.put("id", associatedEntry.getTractionId().getName());
    		data.put("url", associatedEntry.getTitleURL(null));
    		data.put("title", associatedEntry.getTitleHtmlText());

    		return data;
    	}
    }

    /**
     * Gets an HTML representation of the description associated with this file, if any.
     *
     * For efficiency, this may contain partial representations.
     *
     * @param request the current request
     * @return the HTML markup, or null if there is no description entry
     */
    private final String getDescriptionEntryHtml(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request)
    {
    	// The entry is loaded from the fqid on every render; a missing fqid or an entry that
    	// cannot be found gives null.
    	final long descriptionEntryFqid = descMetadata.getDescriptionEntryFqid();

    	if ( descriptionEntryFqid == Long.MIN_VALUE )
    	{
    		return null;
    	}
    	else
    	{
    		final Entry desc = SdkServiceUtil.getEntryFromFqid(request.getContext(), descriptionEntryFqid);

    		if ( desc == null )
    		{
    			return null;
    		}
    		else
    		{
    			// a simple html representation here to avoid loading the full html content unnecessarily
    			final StringBuilder ret = new StringBuilder();

    			// the title
    			ret.append("<div class=\"title\">");
    				ret.append(desc.getTitleHtmlText());
    					ret.append("</div>");

    				// Iterators.advance skips up to two items and stops early if there are fewer,
    				// so short entries yield only the title div.
    				final ItemIterator items = desc.getItems();

    				// skip the first two items
    				Iterators.advance(items, 2);

    				// Each remaining item is wrapped in a div of class i, and its content is
    				// appended as-is.
    				while ( items.hasNext() )
    				{
    					ret.append("<div class=\"i\">");
    						ret.append(items.next().getContent());
    					ret.append("</div>");
    				}

    			return ret.toString();
    		}
    	}
    }

    /**
     * Gets an HTML representation of metadata associated with the description proxy entry.
     *
     * If all counts are zero, this returns null instead.
     *
     * @param request the current request
     * @return the HTML, or null
     */
    private final String getDescriptionExtendedDetailsHtml(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request)
    {
    	// Uses the request's current file, not the snapshot, to find its parent's per-type proxy
    	// data.
    	final AbstractFileInternal file = request.getCurrentFile();
        final ProxyEntryUtil.ProxyEntryFqidsByTypeResult result = getProxyEntryFqidsByType(file);

        if ( result == null )
        {
        	return null;
        }

	    // The result's data is keyed by child filename; for each file it maps entry type names to
	    // lists of fqids.
	    @SuppressWarnings("unchecked")
	    final Map<String, List<Long>> map =
        (Map<String, List<Long>>) result.getData().get(file.getFilename());
      // No proxy data for this file means no extended details.
      if ( map == null )
      {
      	return null;
      }

      request.getContext();

      final Iterator<Map.Entry<String, List<Long>>> entries = map.entrySet().iterator();

      // With one type, that type's rendering is returned directly and may be null; with several,
      // null renderings are dropped and the rest are joined with " | ", for example "2 Comments |
      // 1 Share".
      if ( map.size() == 1 )
      {
      	return getDescriptionExtendedDetailsHtmlForType(request, entries.next());
      }
      else
      {
      	final List<String> renderings = new ArrayList<>();

      	while ( entries.hasNext() )
      	{
      		final String rendering = getDescriptionExtendedDetailsHtmlForType(request, entries.next());

      		if ( rendering != null )
      		{
      			renderings.add(rendering);
      		}
      	}

      	// Null when every type counted zero.
      	if ( renderings.isEmpty() )
      	{
      		return null;
      	}
      	else
      	{
      		return FormUtil.join(renderings, " | ");
      	}
      }
    }

    /**
     * Counts the items of one type and renders a link to the details URL with text such as "3
     * Tasks"; a count of zero gives null.
     */
    private final String getDescriptionExtendedDetailsHtmlForType(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request, final Map.Entry<String, List<Long>> forType)
    {
      int count = 0;

      final String typeName = forType.getKey();

      final Context context = request.getContext();

      // Comments count each related entry plus every comment in its thread. Example: two entries
      // whose threads hold 3 and 0 comments give (3+1)+(0+1) = 5.
      if ( "comment".equals(typeName) )
      {
      	final EntryIterator related = SdkServiceUtil.getEntriesFromFqids(context, forType.getValue());

      	while ( related.hasNext() )
      	{
      		count += related.next().getCommentThread().getCount() + 1;
      	}
      }
      else
      {
      	// count only the valid ids the current user can read
      	final TractionSecurityManager_ security = (TractionSecurityManager_)context.getSecurityManager();

      	// Other types count only ids that are valid and that the current user can read in
      	// PERMISSION moderation mode; the long stream count is narrowed to int.
      	count =
          (int)forType
              .getValue()
                  .stream()
                  .map((fqid) -> context.getSdkFactory().createTractionId(context, fqid.longValue()))
                  .filter(TractionId::isValid)
                  .filter((id) -> security.checkReadQ(id, PermissionsTestModerationMode.PERMISSION))
                  .count();
      }

      if ( count == 0 )
      {
      	return null;
      }

      final StringWriter result = new StringWriter();
      final PrintWriter out = new PrintWriter(result);

      // The label's wording depends on the count, for example "1 Task" versus "4 Tasks".
      final String linkText = count + " " + getDescriptionExtendedDetailsLabelForType(typeName, count);

      // The link points at the current details URL with no extra attributes.
      HtmlUtil.writeLink(out, request.getCurrentDetailsURL(), linkText, ImmutableMap.of());

      // Flushing makes sure the StringWriter holds the whole link before it is read.
      out.flush();

      return result.toString();
    }

    /**
     * Looks up the stored fqid fresh each time; Long.MIN_VALUE means there is no associated entry.
     */
    private final Entry getAssociatedEntry(final Context context)
    {
    	if ( associatedEntryFqid == Long.MIN_VALUE )
    	{
    		return null;
    	}
    	else
    	{
    		return SdkServiceUtil.getEntryFromFqid(context, associatedEntryFqid);
    	}
    }

    /**
     * The three user getters all go through getUserMetadata, each passing its own stored id.
     */
    private final UserMetadata getLastModifierMetadata(final Context context)
    {
    	return getUserMetadata(context, lastModifierId);
    }

    private final UserMetadata getLockOwnerMetadata(final Context context)
    {
    	return getUserMetadata(context, lockOwnerId);
    }

    private final UserMetadata getCheckoutOwnerMetadata(final Context context)
    {
    	return getUserMetadata(context, checkoutOwnerId);
    }

    /**
     * Direct-edit data for the request's current file: a supported direct-edit application type
     * comes first; failing that, an Explorer web-folder option is offered when advanced options
     * apply; otherwise the result is null.
     */
    private final Map<String, Object> getDirectEditMap(final FileViewMetadataManager.DirectoryListingJSONRenderRequest request)
    {
    		final AbstractFileInternal file = request.getCurrentFile();

        final FileOperationSupport.DirectEditApplicationType type = FileOperationSupport.getSupportedDirectEditApplicationType(file);

        if ( type != null )
        {
            // app is the type name, txt is the localized edit button text naming the application,
            // and path is the file's direct URL from the request's setup URL generator.
            return
                ImmutableMap.of(
                    "app", type.getTypeName(),
                    "txt",
                    i18n.msg("@core", "edit_file_button_long", new Object[] { type.getDisplayName() }),
                    "path", file.getDirectURL(request.getSetupFqModeUrlGenerator())
                );
        }

        // The fallback uses the same path but a fixed app name and the open-as-web-folder text.
        if ( FileOperationSupport.shouldShowAdvanced(file) )
    	{
            return
                ImmutableMap.of(
                    "app", "Explorer",
                    "txt",
                    /*__NSI__*/i18n.core("cfi_open_as_web_folder_link_text"),
                    "path", file.getDirectURL(request.getSetupFqModeUrlGenerator())
                );
    	}

    		return null;
    }
}
