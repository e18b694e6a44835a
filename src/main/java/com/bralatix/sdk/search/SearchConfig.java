package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.Age;
import com.bralatix.sdk.util.OperationDurationChecker;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.httpclient.BasicCredentials;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides access to all the configuration details required by an external search engine
 * integration.
 * 
 * The details for a specific engine are provided by an extension of this class.
 * 
 */
public abstract class SearchConfig {

    public static class CollectionChangeResult {

        private final String oldName;
        private final String newName;

        public CollectionChangeResult(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }

        public final String getOldName() {
            return oldName;
        }

        public final String getNewName() {
            return newName;
        }

        public final boolean changed() {
            return !Objects.equals(oldName, newName);
        }
    }

    /**
     * track controls change tracking and index controls index updates. TRACK_ONLY records changes
     * but does not update the index.
     */
    private enum IndexingMode {
        ON(true, true),

        TRACK_ONLY(true, false),

        OFF(false, false);

        private final boolean track;
        private final boolean index;

        IndexingMode(boolean track, boolean index) {
            this.track = track;
            this.index = index;
        }
    }

    /**
     * This matches only engines that are initialized and configured, and whose config tracks
     * changes.
     */
    public static final Predicate<SearchEngine> SHOULD_TRACK_CHANGES_ENGINES_ONLY =
            new Predicate<SearchEngine>() {

                @Override
                public final String toString() {
                    return "track changes only";
                }

                @Override
                public final boolean test(SearchEngine engine) {
                    if (engine.checkInitQ() && engine.checkConfiguredQ() //
                            && engine.getSearchConfig().shouldTrackChanges()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };

    /**
     * This matches only engines that are initialized and configured, and whose config allows index
     * updates. That in turn needs connection properties as well as the indexing mode.
     */
    public static final Predicate<SearchEngine> SHOULD_UPDATE_INDEX_ENGINES_ONLY =
            new Predicate<SearchEngine>() {

                @Override
                public final String toString() {
                    return "update index only";
                }

                @Override
                public final boolean test(SearchEngine engine) {
                    if (engine.checkInitQ() && engine.checkConfiguredQ() //
                            && engine.getSearchConfig().shouldUpdateIndex()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };

    public static final String INDEX_ID = "id";
    public static final String INDEX_DOCID = "documentid"; // type-md5 hash already available as id
    public static final String INDEX_AUTHOR = "author";
    public static final String INDEX_LABELS = "label";
    public static final String INDEX_PROJECT = "p"; // FQIDs
    public static final String INDEX_PROJECTS_READ = "r"; // FQIDs
    public static final String INDEX_CHARSET = "charset";
    public static final String INDEX_DATA = "data"; // This appears to be for object's contents.
    public static final String INDEX_TYPE = "type"; // document type
    public static final String INDEX_URL = "url";
    public static final String INDEX_PATH = "path"; // folder path
    public static final String INDEX_DESCRIPTION = "description"; // document description attribute
    public static final String INDEX_CONTENTID = "contentid"; // for file objects, the local or Filebox
                                                              // ID of the content
    public static final String INDEX_LANGUAGE = "language"; // document language
    public static final String INDEX_PROPERTIES = "props"; // searchable metadata from the file formats
    public static final String INDEX_STATUS = "status";
    public static final String INDEX_AUTHOR_ID = "authorid";
    public static final String INDEX_EDITOR_ID = "editorid";
    public static final String INDEX_ASSIGNEEID = "assigneeid"; // task assignee
    public static final String INDEX_OWNERID = "ownerid"; // portfolio owner
    public static final String INDEX_MEMBERID = "memberid";
    public static final String INDEX_STARTDATE = "startdate"; // task start
    public static final String INDEX_DUEDATE = "duedate"; // task due date
    public static final String INDEX_ESTIMATE = "estimate"; // task estimate hours
    public static final String INDEX_DURATION = "duration"; // duration
    public static final String INDEX_PROJECTID = "projectid"; // task project
    public static final String INDEX_MILESTONEID = "milestoneid"; // task milestone
    public static final String INDEX_DATE = "creationdate";
    public static final String INDEX_LASTMODTIME = "lastmod";
    public static final String INDEX_TAGS = "tags";
    public static final String INDEX_MIMETYPE = "mimetype";
    public static final String INDEX_TRACTIONID = "tractionid";
    public static final String INDEX_FQID = "fqid"; // type and integer length-prefixed local ID
    public static final String INDEX_NAME = "filename"; // object's name or filename, e.g., for
                                                        // comments or revisions
    public static final String INDEX_SOURCE = "source"; // item source, see below
    public static final String SOURCE_NAME_TRACTION = "traction"; // file source
    public static final String INDEX_TITLE = "title"; // text document's title from various formats
    public static final String INDEX_DOCUMENT_BODY = "text"; // text body
    public static final String INDEX_CONTENT = "content"; // for the full content attribute
    public static final String INDEX_SUBCONTENT = "subcontent"; // for cut-up portions of a very long
                                                                // value
    public static final String INDEX_TEMPLATE = "_template_b"; // for the not-content field
    public static final String INDEX_UNIQUE_ID = "id_unique"; // unique ID among shared versions
                                                              // in different projects
    public static final String INDEX_CONTENT_HASH = "content_hash"; // unique hash of content

    private static final int DEFAULT_BATCH_MAX_PENDING_DOCUMENTS = 1 * 100;
    private static final long DEFAULT_BATCH_MAX_PENDING_MEGABYTES = 100;
    private static final int DEFAULT_BATCH_MAX_PENDING = 10;

    private static final int DEFAULT_BATCH_MAX_DOCUMENTS = 100;
    private static final long DEFAULT_BATCH_MAX_MEGABYTES = 20;
    private static final long DEFAULT_BATCH_MAX_FILE_MEGABYTES = 100;

    private final List<String> indexDocumentTypes;
    private final DocumentBooster booster;

    public final int batchMaxPendingDocuments;
    public final long batchMaxPendingBytes;
    public final int batchMaxPending;

    public final int batchMaxDocuments;
    public final long batchMaxBytes;
    public final long batchMaxFileBytes;

    public final Age maximumDocumentAge;

    private final Pattern skipIndexPattern;

    private final Pattern separateIndexPattern;

    private final GetProperty props;

    protected static final Properties loadProperties(File propertiesFile) {
        Properties props = new Properties();
        if (PropertiesUtil.loadProperties(props, propertiesFile, Debug.ftsearch)) {
            Debug.logInfo("Found search engine settings file " + propertiesFile);
        }
        return props;
    }

    public static final String getCollectionNameFromJournal(String enginePrefix) {
        return ServerConfiguration.getInstance().getSearchFactory().getExternalSearchCollectionName(
                enginePrefix, SearchConfig::getDefaultCollectionName);
    }

    public static final boolean setExternalCollectionNameInJournal(String enginePrefix,
            String collectionName) {
        return ServerConfiguration.getInstance().getSearchFactory().setExternalCollectionName(
                enginePrefix, collectionName);
    }

    /**
     * The name is "teampage-" followed by 10 characters drawn from the palette.
     */
    public static final String getDefaultCollectionName() {
        return "teampage-" + StringUtil.getRandomSequence(
                10, SearchConfig.COLLECTION_NAME_PALETTE);
    }

    /**
     * The palette leaves out look-alike characters such as 0, 1, I, O and l, which makes generated
     * names easier to read and type.
     */
    private static final String COLLECTION_NAME_PALETTE =
            "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /**
     * The bootstrap configuration is preferred whenever it is ready. Otherwise the server
     * configuration's factory is used.
     */
    private static final SearchFactory getSearchFactory() {
        BootstrapConfiguration bootstrapConfig = BootstrapConfiguration.getInstanceIfReady();
        if (bootstrapConfig != null) {
            return bootstrapConfig.getSearchFactory();
        } else {
            return ServerConfiguration.getInstance().getSearchFactory();
        }
    }

    /**
     * Converts megabytes to bytes, with 1 MB = 1,048,576 bytes. For example, the default 20 MB
     * batch limit becomes 20,971,520 bytes.
     */
    private static final long mb2b(long mb) {
        return mb * 1048576L;
    }

    /**
     * A blank spec and an invalid regex both yield null, which callers treat as "no pattern". A
     * bad regex is logged and not thrown, so construction still succeeds.
     */
    private static final Pattern loadIndexPattern(String patternSpec) {
        if (StringUtils.isBlank(patternSpec)) {
            return null;
        }
        try {
            return Pattern.compile(patternSpec);
        } catch (PatternSyntaxException ex) {
            Debug.logError(ex, "Failed to process pattern '" + patternSpec + "'");
            return null;
        }
    }

    /**
     * Maintains information about an engine's collection designation.
     */
    private final class CollectionId {

        private String name;

        /**
         * Returns true if and only if the names of the engines and the collections they use and
         * their server addresses are the same.
         */
        public final boolean equals(Object other) {
            // Equality covers engine, collection name and server address. Two configs for the same
            // engine that point at different servers or collections therefore stay distinct. The
            // collection name can change through replace(), so a hash taken earlier may go stale.
            if (other instanceof CollectionId otherId) {
                if (engineName().equals(otherId.engineName()) //
                        && collectionName().equals(otherId.collectionName()) //
                        && serverAddress().equals(otherId.serverAddress())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        public final int hashCode() {
            return Objects.hash(engineName(), collectionName(), serverAddress());
        }

        public final String toString() {
            StringBuilder ret = new StringBuilder("Collection ID for ");
            ret.append(engineName());
            ret.append(":");
            ret.append(collectionName());
            ret.append("@");
            ret.append(serverAddress());
            // Since this is user-visible, don't add the class name.
            return ret.toString();
        }

        /**
         * This is called from the SearchConfig constructor before the settings are loaded.
         * getEngineName() is abstract, so a subclass implementation runs before the subclass's own
         * fields are initialized and must not depend on them.
         */
        private synchronized void init() {
            name = getCollectionNameFromJournal(getEngineName());
        }

        /**
         * The name is checked for blank before locking, so a blank name throws and leaves the
         * stored name and the journal untouched.
         */
        private CollectionChangeResult replace(String newName) {
            StringUtil.checkNotBlankX(newName, "collection ID");
            final CollectionChangeResult result;
            // The journal write and the field update share one lock, so the field changes only
            // after the journal accepts the new name. A rejected write returns null and keeps the
            // old name.
            synchronized (this) {
                CollectionChangeResult nextResult = new CollectionChangeResult(name, newName);
                if (nextResult.changed()) {
                    if (SearchConfig.setExternalCollectionNameInJournal(getEngineName(), newName)) {
                        name = newName; // success!
                        result = nextResult;
                    } else {
                        result = null;
                    }
                } else {
                    result = nextResult;
                }
            }
            // Null means the journal refused the new name. Callers get null rather than a result,
            // and nothing is logged.
            if (result == null) {
                return null;
            }
            // Logging happens outside the lock, so a slow log does not block readers of
            // collectionName(). An unchanged name returns a result whose changed() is false and
            // logs nothing.
            if (result.changed()) {
                // Now that we've completed the synchronized block, go ahead and
                // log the status change.
                Debug.logImportantInfo("Now using " + getEngineName() + " collection "
                        + result.getNewName() + " instead of " + result.getOldName() + ".");
            }
            return result;
        }

        /**
         * Forgetting switches to a newly generated random name. That name almost surely differs
         * from the current one, so the journal is normally written.
         */
        private final CollectionChangeResult forget() {
            return replace(getDefaultCollectionName());
        }

        private final String engineName() {
            return getEngineName();
        }

        private final synchronized String collectionName() {
            return name;
        }

        private final String serverAddress() {
            return getServerBaseUrl();
        }
    }

    private final Map<String, Facet> name2customFacet = new ConcurrentHashMap<>();

    private final boolean thumbnailPreviewsAvailable;

    private final CollectionId collectionId = new CollectionId();

    private final IndexingMode indexingMode;

    private final boolean indexMetadataForUnindexedFiles;

    private final OperationDurationChecker queryDurationChecker;

    public SearchConfig(GetProperty props) {
        this.props = props;

        // The collection name is read from the journal first. If the journal has none, the
        // supplier in getCollectionNameFromJournal produces a random default.
        collectionId.init();

        batchMaxPendingDocuments = SimpleProperties.loadInt(props, // box
                "batch_max_pending_documents", DEFAULT_BATCH_MAX_PENDING_DOCUMENTS);
        batchMaxPendingBytes = mb2b(SimpleProperties.loadLong(props, // box
                "batch_max_pending_megabytes", DEFAULT_BATCH_MAX_PENDING_MEGABYTES));
        batchMaxPending = SimpleProperties.loadInt(props, // box
                "batch_max_pending", DEFAULT_BATCH_MAX_PENDING);
        batchMaxDocuments =
                SimpleProperties.loadInt(props, "batch_max_documents", DEFAULT_BATCH_MAX_DOCUMENTS);
        batchMaxBytes = mb2b(SimpleProperties.loadLong(props, "batch_max_megabytes",
                DEFAULT_BATCH_MAX_MEGABYTES));
        batchMaxFileBytes = mb2b(SimpleProperties.loadLong(props, // box
                "batch_max_file_megabytes", DEFAULT_BATCH_MAX_FILE_MEGABYTES));

        booster = SimpleProperties.loadInstance(props, "booster", DocumentBooster.class,
                new StandardBooster());

        indexDocumentTypes = new CopyOnWriteArrayList<>();
        // If index_document_types is not set, every document type known to the search factory is
        // indexed, in the factory's order.
        if (!SimpleProperties.loadList(props, "index_document_types", indexDocumentTypes, 1)) {
            getSearchFactory().getDocumentTypes() //
                    .stream() //
                    .map(ConfiguredElement::getName) //
                    .forEachOrdered(indexDocumentTypes::add);
        }

        // An unset document_max_age is passed to Age.fromEncoding as null.
        maximumDocumentAge = Age.fromEncoding(props.getProperty("document_max_age"));

        skipIndexPattern = loadIndexPattern(SimpleProperties.loadString(props, // box
                "skip_index_pattern", null));
        separateIndexPattern = loadIndexPattern(SimpleProperties.loadString(props, // box
                "separate_index_pattern", null));

        // Each nonblank line is either "name=displayName" or a bare name, which is then used for
        // both. The split is at the first '=', so "a=b=c" gives the name "a" and the display name
        // "b=c". A duplicate name replaces the earlier entry.
        StringUtil.getTrimmedNonEmptyLines(SimpleProperties.loadString(props,
                getCustomFacetSettingName())).forEach(pair -> {
                    final String name;
                    final String displayName;
                    int eq = pair.indexOf('=');
                    if (eq != -1) {
                        name = pair.substring(0, eq);
                        displayName = pair.substring(eq + 1);
                    } else {
                        name = displayName = pair;
                    }
                    name2customFacet.put(name, new SimpleFacet(name, displayName));
                });

        thumbnailPreviewsAvailable = SimpleProperties.loadBoolean(props, // box
                "thumbnail_previews", getDefaultThumbnailPreviewsAvailable());

        // An absent or unrecognized indexing_mode falls back to ON.
        indexingMode = ObjectsUtil.enumFromString(IndexingMode.class,
                SimpleProperties.loadString(props, "indexing_mode"), IndexingMode.ON);

        indexMetadataForUnindexedFiles = SimpleProperties.loadBoolean(props,
                "index_metadata_for_unindexed_files", true);

        queryDurationChecker = OperationDurationChecker
                .getInstance(props.getNamespace("query_duration_slow"));
    }

    /**
     * Returns the authentication credentials for the engine.
     * 
     * @return The credentials, or null if none.
     */
    public HttpCredentials getCredentials() {
        // A blank user name means no credentials, and the password is never read. A missing
        // password becomes an empty string.
        String userName = props.getProperty("username");
        if (StringUtils.isBlank(userName)) {
            return null;
        } else {
            return new BasicCredentials(userName, SimpleProperties.loadLicenseEncrypted( //
                    props, "password", ""), null);
        }
    }

    /**
     * Returns the name of a SimpleProperties setting that holds information about the custom facets
     * used by the external search engine.
     */
    protected String getCustomFacetSettingName() {
        return SimplePropertyNameMapper.ns(getEngineName(), "custom_facets");
    }

    public final boolean thumbnailPreviewsAvailable() {
        return thumbnailPreviewsAvailable;
    }

    protected boolean getDefaultThumbnailPreviewsAvailable() {
        // Engine implementations may override this default, and the
        // property file may override it in turn.
        return false;
    }

    /**
     * Provides access to the raw (not necessarily decrypted) properties provided in the raw search
     * engine properties file that is used to complete the configuration. The properties may need
     * refinement to complete the configuration.
     * 
     * @return The properties.
     */
    public final GetProperty getRawProperties() {
        return props;
    }

    /**
     * Answers the factory used to obtain a document booster. The booster determines the relative
     * boost factor to assign to documents based on their properties.
     * 
     * @return The booster factory.
     */
    public DocumentBooster getBooster() {
        return booster;
    }

    /**
     * Returns the name of the external search collection used for this integration.
     * 
     * @return The collection name.
     */
    public String getCollectionName() {
        return collectionId.collectionName();
    }

    public abstract String getEngineName();

    /**
     * Returns true if and only if the specified type of document is selected for indexing by the
     * external collection.
     * 
     * @param type The document type to check.
     * @return The answer.
     */
    public boolean isIndexed(DocumentType type) {
        return indexDocumentTypes.contains(type.getName());
    }

    /**
     * Returns true if and only if the specified file is selected for indexing based on its file
     * name.
     * 
     * @param file The file to check.
     * @return The answer.
     */
    public boolean isFileIndexed(com.bralatix.sdk.File file) {
        // The skip pattern must match the whole file name. With no pattern, every file is indexed.
        return skipIndexPattern == null //
                || !skipIndexPattern.matcher(file.getFilename()).matches();
    }

    /**
     * Returns whether metadata should be indexed for files whose content is not indexed.
     */
    public boolean shouldIndexMetadataForUnindexedFiles() {
        return indexMetadataForUnindexedFiles;
    }

    /**
     * Returns true if and only if the specified file is selected for separate indexing based on its
     * file name.
     * 
     * @param file The file to check.
     * @return The answer.
     */
    public boolean isFileIndexedSeparately(com.bralatix.sdk.File file) {
        // With no pattern, no file is indexed separately. The pattern must match the whole file
        // name.
        return separateIndexPattern != null //
                && separateIndexPattern.matcher(file.getFilename()).matches();
    }

    /**
     * Returns true if and only if the specified document is selected for separate indexing based on
     * its type and (if applicable) its file name.
     * 
     * @param document The document to check.
     * @return The answer.
     */
    public boolean isDocumentIndexedSeparately(Document document) {
        if (document instanceof com.bralatix.sdk.File) {
            return isFileIndexedSeparately((com.bralatix.sdk.File) document);
        } else {
            return false;
        }
    }

    /**
     * Returns true if and only if there is an external search collection configured.
     * 
     * This may or may not mean that the collection is functional.
     * 
     * @return The answer.
     */
    public boolean exists() {
        // Any property at all, even one that is unrelated, counts as a configured collection.
        if (props.getPropertyNames().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public abstract String getServerBaseUrl();

    public abstract String getAdminBaseUrl();

    /**
     * Returns a list with all custom facets in use for the external search engine, not including
     * the engine's built-in facets.
     * 
     * @return The list.
     */
    public List<? extends Facet> getCustomFacets() {
        // This returns a copy, so callers can modify the list without changing the facet map.
        return new ArrayList<>(name2customFacet.values());
    }

    public Facet getCustomFacet(String name) {
        return name2customFacet.get(name);
    }

    /**
     * Return an object that uniquely identifies the external collection. The result designates this
     * object by server address, engine name, and the collection name that is used.
     */
    public final Object getCollectionId() {
        return collectionId;
    }

    public final boolean shouldTrackChanges() {
        return indexingMode.track;
    }

    public final boolean shouldUpdateIndex() {
        // Indexing needs both the mode flag and the engine's connection properties.
        if (indexingMode.index && hasConnectionProperties()) {
            return true;
        } else {
            return false;
        }
    }

    public abstract boolean hasConnectionProperties();

    /**
     * Provides the server URI for engine clients connecting to the server. The URI may or may not
     * be the same as what is used internally to communicate with the engine.
     * 
     * @return The base URI for connecting to the root of the installation.
     */
    public abstract URI getClientConnectRoot();

    /**
     * Provides the server URI for engine clients connecting to the main collection. The URI may or
     * may not be the same as what is used internally to communicate with the engine.
     * 
     * @return The base URI for connecting to the client connection point.
     */
    public abstract URI getClientConnect();

    /**
     * Causes the engine to start using a fresh collection. Returns an object that describes what
     * had been happening before and what is supposed to happen then.
     * 
     * @param context The context.
     * @throws AuthenticationException If the caller cannot administer the server.
     */
    public final CollectionChangeResult forgetCollection(Context context)
            throws AuthenticationException {
        // Throw an exception if the caller should not have access to this kind
        // of administration.
        context.getSecurityManager().checkServerAdminX();
        // The permission check comes first, so an unauthorized caller never changes the journal.
        // The result is null if the journal write fails.
        return collectionId.forget();
    }

    /**
     * Causes the engine to start using a specific new collection. Returns an object that describes
     * what had been happening before and what is supposed to happen then.
     * 
     * @param context The context.
     * @throws AuthenticationException If the caller cannot administer the server.
     */
    public final CollectionChangeResult setCollection(Context context, String id)
            throws AuthenticationException {
        // Throw an exception if the caller should not have access to this kind
        // of administration.
        context.getSecurityManager().checkServerAdminX();
        // A blank id throws from replace() after the permission check. The result is null if the
        // journal write fails.
        return collectionId.replace(id);
    }

    public OperationDurationChecker getQueryDurationChecker() {
        return queryDurationChecker;
    }
}
