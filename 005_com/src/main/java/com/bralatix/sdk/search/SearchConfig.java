/*
 * Reads a search engine's settings once, in the constructor, from a GetProperty source into final
 * fields: batch limits with megabytes converted to bytes, document types to index, file-name
 * patterns, custom facets, indexing mode and query timing. The collection name is the one piece of
 * mutable state. It lives in the inner CollectionId, is loaded from the journal during
 * construction, and changes through setCollection or forgetCollection only after a journal write
 * succeeds. Subclasses supply the engine name, URLs and connection check. getEngineName and two
 * other overridables run inside this constructor, before any subclass constructor body has run.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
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
 * Keeps the settings of a search engine.
 *
 */
public abstract class SearchConfig
{
    /**
     * Characters for the random collection-name suffix: 57 in all, leaving out 0, 1, I, O and l.
     */
    private static final String COLLECTION_NAME_PALETTE = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    /**
     * Reports a collection rename; changed() uses Objects.equals, so a null old name with a
     * non-null new name counts as a change.
     */
    public static class CollectionChangeResult
    {
        private final String oldName;
        private final String newName;
        public CollectionChangeResult(String oldName, String newName)
        {
            this.oldName = oldName;
            this.newName = newName;
        }
        public final String getOldName()
        {
            return oldName;
        }
        public final String getNewName()
        {
            return newName;
        }
        public final boolean changed()
        {
            return !Objects.equals(oldName, newName);
        }
    }

    /**
     * ON tracks changes and updates the index, TRACK_ONLY tracks without updating the index, and
     * OFF does neither.
     */
    private enum IndexingMode
    {
        ON(true, true),
        TRACK_ONLY(true, false),
        OFF(false, false);

        private final boolean track;
        private final boolean index;

        IndexingMode(boolean track, boolean index)
        {
            this.track = track;
            this.index = index;
        }
    }

    /*
     * Predicates for selecting the engines that should track changes, and the engines that should update their
     * index, respectively.
     */
    public static final Predicate<SearchEngine<?, ?>> SHOULD_TRACK_CHANGES_ENGINES_ONLY =
            new Predicate<SearchEngine<?, ?>>()
    {
        @Override
        public final String toString()
        {
            return "track changes only";
        }
        @Override
        public final boolean test(SearchEngine<?, ?> engine)
        {
            // Short-circuit order means getSearchConfig is only read for engines that are both
            // initialised and configured.
            return engine.checkInitQ() && engine.checkConfiguredQ() &&
                    engine.getSearchConfig().shouldTrackChanges();
        }
    };

    public static final Predicate<SearchEngine<?, ?>> SHOULD_UPDATE_INDEX_ENGINES_ONLY =
            new Predicate<SearchEngine<?, ?>>()
    {
        @Override
        public final String toString()
        {
            return "update index only";
        }
        @Override
        public final boolean test(SearchEngine<?, ?> engine)
        {
            // Same gate as above; shouldUpdateIndex additionally requires connection properties.
            return engine.checkInitQ() && engine.checkConfiguredQ() &&
                    engine.getSearchConfig().shouldUpdateIndex();
        }
    };

    /*
     * Reserved field names in the search index.
     */
    public static final String INDEX_ID = "id";
    public static final String INDEX_DOCID = "documentid";
    public static final String INDEX_AUTHOR = "author";
    public static final String INDEX_LABELS = "label";
    public static final String INDEX_PROJECT = "p";
    public static final String INDEX_PROJECTS_READ = "r";
    public static final String INDEX_CHARSET = "charset";
    public static final String INDEX_DATA = "data";
    public static final String INDEX_TYPE = "type";
    public static final String INDEX_URL = "url";
    public static final String INDEX_PATH = "path";
    public static final String INDEX_DESCRIPTION = "description";
    public static final String INDEX_CONTENTID = "contentid";
    public static final String INDEX_LANGUAGE = "language";
    public static final String INDEX_PROPERTIES = "props";
    public static final String INDEX_STATUS = "status";
    public static final String INDEX_AUTHOR_ID = "authorid";
    public static final String INDEX_EDITOR_ID = "editorid";
    public static final String INDEX_ASSIGNEEID = "assigneeid";
    public static final String INDEX_OWNERID = "ownerid";
    public static final String INDEX_MEMBERID = "memberid";
    public static final String INDEX_STARTDATE = "startdate";
    public static final String INDEX_DUEDATE = "duedate";
    public static final String INDEX_ESTIMATE = "estimate";
    public static final String INDEX_DURATION = "duration";
    public static final String INDEX_PROJECTID = "projectid";
    public static final String INDEX_MILESTONEID = "milestoneid";
    public static final String INDEX_DATE = "creationdate";
    public static final String INDEX_LASTMODTIME = "lastmod";
    public static final String INDEX_TAGS = "tags";
    public static final String INDEX_MIMETYPE = "mimetype";
    public static final String INDEX_TRACTIONID = "tractionid";
    public static final String INDEX_FQID = "fqid";
    public static final String INDEX_NAME = "filename";
    public static final String INDEX_SOURCE = "source";
    public static final String SOURCE_NAME_TRACTION = "traction";
    public static final String INDEX_TITLE = "title";
    public static final String INDEX_DOCUMENT_BODY = "text"; // for document body content
    public static final String INDEX_CONTENT = "content";
    public static final String INDEX_SUBCONTENT = "subcontent";
    public static final String INDEX_TEMPLATE = "_template_b";
    public static final String INDEX_UNIQUE_ID = "id_unique";
    public static final String INDEX_CONTENT_HASH = "content_hash";

    /*
     * Default batch limits; sizes are in megabytes.
     */
    private static final int DEFAULT_BATCH_MAX_PENDING_DOCUMENTS = 100;
    /**
     * Megabyte defaults are converted to bytes with mb2b in the constructor.
     */
    private static final long DEFAULT_BATCH_MAX_PENDING_MEGABYTES = 100;
    private static final int DEFAULT_BATCH_MAX_PENDING = 10;
    private static final int DEFAULT_BATCH_MAX_DOCUMENTS = 100;
    private static final long DEFAULT_BATCH_MAX_MEGABYTES = 20;
    private static final long DEFAULT_BATCH_MAX_FILE_MEGABYTES = 100;

    /**
     * Names of the document types to index.
     */
    private final List<String> indexDocumentTypes;
    /**
     * Defaults to a StandardBooster when the "booster" setting names no class.
     */
    private final DocumentBooster booster;
    /**
     * Maximum number of pending (not yet committed) documents.
     */
    public final int batchMaxPendingDocuments;
    /**
     * Maximum number of pending (not yet committed) bytes.
     */
    public final long batchMaxPendingBytes;
    /**
     * Maximum number of pending (not yet committed) batches.
     */
    public final int batchMaxPending;
    /**
     * Maximum number of documents per batch of documents sent in for indexing.
     */
    public final int batchMaxDocuments;
    /**
     * Max size, in bytes, of a single batch.
     */
    public final long batchMaxBytes;
    /**
     * Maximum size, in bytes, of a binary file that can be sent to the search engine.
     */
    public final long batchMaxFileBytes;
    /**
     * Maximum age of documents to index.
     */
    public final Age maximumDocumentAge;
    /**
     * Either pattern is null when its setting is blank or fails to compile, which makes the
     * setting behave as if absent.
     */
    private final Pattern skipIndexPattern;
    private final Pattern separateIndexPattern;

    /**
     * Raw settings, kept because getCredentials reads the username and password lazily on each
     * call.
     */
    private final GetProperty props;

    /**
     * Returns an empty Properties when the file cannot be loaded, and logs only when loading
     * succeeds.
     */
    protected static final Properties loadProperties(File propertiesFile)
    {
        Properties props = new Properties();
        if (PropertiesUtil.loadProperties(props, propertiesFile, Debug.log))
        {
            Debug.logInfo("Found search engine settings file " + propertiesFile);
        }
        return props;
    }

    /**
     * Uses the ServerConfiguration search factory and passes getDefaultCollectionName as the
     * fallback supplier for an engine with no recorded name.
     */
    public static final String getCollectionNameFromJournal(String enginePrefix)
    {
        return ServerConfiguration.getInstance().getSearchFactory().getExternalSearchCollectionName(enginePrefix,
                SearchConfig::getDefaultCollectionName);
    }

    /**
     * Returns the factory's success flag, which CollectionId.replace relies on before it updates
     * its cached name.
     */
    public static final boolean setExternalCollectionNameInJournal(String enginePrefix, String collectionName)
    {
        return ServerConfiguration.getInstance().getSearchFactory().setExternalCollectionName(enginePrefix,
                collectionName);
    }

    /**
     * Returns "teampage-" plus a random 10-character suffix.
     *
     * @return the randomly generated collection name
     */
    public static final String getDefaultCollectionName()
    {
        return "teampage-"
                + StringUtil.getRandomSequence(10, COLLECTION_NAME_PALETTE);
    }

    /**
     * Prefers the bootstrap configuration once it is ready and otherwise falls back to the server
     * configuration.
     */
    private static final SearchFactory getSearchFactory()
    {
        BootstrapConfiguration bootstrapConfig = BootstrapConfiguration.getInstanceIfReady();
        return bootstrapConfig != null ? bootstrapConfig.getSearchFactory()
                : ServerConfiguration.getInstance().getSearchFactory();
    }

    /**
     * The int product 1,048,576 is widened to long before multiplying, so 100 MB gives 104,857,600
     * bytes without int overflow.
     */
    private static final long mb2b(long mb)
    {
        return mb * (1024 * 1024);
    }

    /**
     * @param patternSpec
     * @return null if patternSpec is blank or could not be compiled
     */
    private static final Pattern loadIndexPattern(String patternSpec)
    {
        // A missing or whitespace-only spec means no pattern.
        if (StringUtils.isBlank(patternSpec))
        {
            return null;
        }

        Pattern pattern;
        try
        {
            // The pattern is later applied with matches(), so it must match the whole filename:
            // ".*\.tmp" matches "a.tmp" but not "a.tmp.bak".
            pattern = Pattern.compile(patternSpec);
        }
        catch (PatternSyntaxException ex)
        {
            Debug.logError(ex, "Failed to process pattern '" + patternSpec + "'");
            // A bad pattern is logged and treated like a blank one rather than failing
            // construction.
            pattern = null;
        }
        return pattern;
    }

    /**
     * Identity of the engine's collection, returned by getCollectionId; equality and hash read the
     * engine name, current collection name and server URL live, so they change when the name is
     * replaced.
     */
    private final class CollectionId
    {
        /*
         * The name is only changed after it has been written to the journal successfully.
         */
        private String name;
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof CollectionId)
            {
                CollectionId otherId = (CollectionId) other;
                if (!engineName().equals(otherId.engineName()) ||
                        !collectionName().equals(otherId.collectionName()) ||
                        !serverAddress().equals(otherId.serverAddress()))
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            else
            {
                return false;
            }
        }
        @Override
        public final int hashCode()
        {
            return Objects.hash(engineName(), collectionName(), serverAddress());
        }
        @Override
        public final String toString()
        {
            StringBuilder ret = new StringBuilder("Collection ID for ");
            ret.append(engineName());
            ret.append(":");
            ret.append(collectionName());
            ret.append("@");
            ret.append(serverAddress());
            return ret.toString();
        }
        /**
         * Reads the name from the journal; getEngineName is called here from the SearchConfig
         * constructor.
         */
        private synchronized void init()
        {
            name = SearchConfig.getCollectionNameFromJournal(SearchConfig.this.getEngineName());
        }
        /**
         * @param newName
         * @return the old and the new collection name, or null if the journal could not be updated
         */
        private CollectionChangeResult replace(String newName)
        {
            // A blank name throws before the lock is taken or the journal is touched.
            StringUtil.checkNotBlankX(newName, "collection ID");
            // The old name is read under the lock, so concurrent replaces see each other's names.
            CollectionChangeResult result;
            synchronized (this)
            {
                // With an unchanged name, no journal write happens and the returned result reports
                // changed() false.
                result = new CollectionChangeResult(name, newName);
                if (result.changed())
                {
                    // Update in Journal, attempt.
                    if (setExternalCollectionNameInJournal(SearchConfig.this.getEngineName(), newName))
                    {
                        // Only update the cached name after a successful write to the journal.
                        name = newName;
                    }
                    else
                    {
                        // A failed journal write leaves the cached name as it was and makes the
                        // method return null.
                        result = null;
                    }
                }
            }
            if (result == null)
            {
                return null;
            }
            // Logged outside of the lock.
            if (result.changed())
            {
                Debug.logImportantInfo("Now using " + SearchConfig.this.getEngineName() + " collection "
                        + result.getNewName() + " instead of " + result.getOldName() + ".");
            }
            return result;
        }
        private final CollectionChangeResult forget()
        {
            // The new default name is random, so for example "teampage-" plus 10 palette
            // characters almost always differs and triggers a journal write.
            return replace(getDefaultCollectionName());
        }
        private final String engineName()
        {
            return SearchConfig.this.getEngineName();
        }
        /**
         * Synchronized so readers see a name published by replace.
         */
        private final synchronized String collectionName()
        {
            return name;
        }
        private final String serverAddress()
        {
            return SearchConfig.this.getServerBaseUrl();
        }
    }

    /**
     * Facet name to facet, filled once in the constructor from the engine's custom-facet setting.
     */
    private final Map<String, Facet> name2customFacet = new ConcurrentHashMap<>();
    private final boolean thumbnailPreviewsAvailable;
    private final CollectionId collectionId;
    private final IndexingMode indexingMode;
    private final boolean indexMetadataForUnindexedFiles;
    private final OperationDurationChecker queryDurationChecker;

    public SearchConfig(GetProperty props)
    {
        // collectionId must exist before init, and props is assigned first so that an overridden
        // getEngineName reading getRawProperties sees it.
        collectionId = new CollectionId();
        this.props = props;
        collectionId.init();
        // Each limit falls back to its DEFAULT_ constant when its property is not set.
        batchMaxPendingDocuments = SimpleProperties.loadInt(props, "batch_max_pending_documents",
                DEFAULT_BATCH_MAX_PENDING_DOCUMENTS);
        batchMaxPendingBytes = mb2b(SimpleProperties.loadLong(props, "batch_max_pending_megabytes",
                DEFAULT_BATCH_MAX_PENDING_MEGABYTES));
        batchMaxPending = SimpleProperties.loadInt(props, "batch_max_pending",
                DEFAULT_BATCH_MAX_PENDING);
        batchMaxDocuments = SimpleProperties.loadInt(props, "batch_max_documents",
                DEFAULT_BATCH_MAX_DOCUMENTS);
        batchMaxBytes = mb2b(SimpleProperties.loadLong(props, "batch_max_megabytes",
                DEFAULT_BATCH_MAX_MEGABYTES));
        batchMaxFileBytes = mb2b(SimpleProperties.loadLong(props, "batch_max_file_megabytes",
                DEFAULT_BATCH_MAX_FILE_MEGABYTES));
        booster = SimpleProperties.loadInstance(props, "booster", DocumentBooster.class,
                new StandardBooster());
        indexDocumentTypes = new CopyOnWriteArrayList<>();
        // Without an "index_document_types" setting, all document types of the search factory are indexed.
        if (!SimpleProperties.loadList(props, "index_document_types", indexDocumentTypes, 1))
        {
            List<? extends DocumentType> types = getSearchFactory().getDocumentTypes();
            for (DocumentType type: types)
            {
                indexDocumentTypes.add(type.getName());
            }
        }
        // Parsed from the raw "document_max_age" value.
        maximumDocumentAge = Age.fromEncoding(props.getProperty("document_max_age"));
        skipIndexPattern = loadIndexPattern(SimpleProperties.loadString(props, "skip_index_pattern", null));
        separateIndexPattern = loadIndexPattern(SimpleProperties.loadString(props, "separate_index_pattern", null));
        // Each trimmed non-empty line is "name=display name", split at the first '=':
        // "status=Workflow Status" gives name "status", "a=b=c" gives display "b=c", and a line
        // without '=' uses itself for both; a repeated name keeps the last line.
        StringUtil.getTrimmedNonEmptyLines(SimpleProperties.loadString(props, getCustomFacetSettingName())).forEach(
                pair ->
                {
                    int eq = pair.indexOf('=');
                    String name, displayName;
                    if (eq != -1)
                    {
                        name = pair.substring(0, eq);
                        displayName = pair.substring(eq + 1);
                    }
                    else
                    {
                        name = pair;
                        displayName = pair;
                    }
                    name2customFacet.put(name, new SimpleFacet(name, displayName));
                });
        thumbnailPreviewsAvailable =
                SimpleProperties.loadBoolean(props, "thumbnail_previews", getDefaultThumbnailPreviewsAvailable());
        // Falls back to ON as the default when "indexing_mode" does not give a mode.
        indexingMode = (IndexingMode) ObjectsUtil.enumFromString(IndexingMode.class,
                SimpleProperties.loadString(props, "indexing_mode"), IndexingMode.ON);
        indexMetadataForUnindexedFiles =
                SimpleProperties.loadBoolean(props, "index_metadata_for_unindexed_files", true);
        queryDurationChecker = OperationDurationChecker.getInstance(props.getNamespace("query_duration_slow"));
    }

    /**
     * Null means no authentication; the password is read with an empty-string default.
     */
    public HttpCredentials getCredentials()
    {
        String userName = props.getProperty("username");
        if (StringUtils.isBlank(userName))
        {
            return null;
        }
        return new BasicCredentials(userName, SimpleProperties.loadLicenseEncrypted(props,
                "password", ""), null);
    }

    /**
     * Setting name is namespaced by the engine name, and it is read from the constructor.
     */
    protected String getCustomFacetSettingName()
    {
        return SimplePropertyNameMapper.ns(getEngineName(), "custom_facets");
    }

    public final boolean thumbnailPreviewsAvailable()
    {
        return thumbnailPreviewsAvailable;
    }

    /**
     * Subclasses may override; it is called from the constructor as the default for
     * "thumbnail_previews".
     */
    protected boolean getDefaultThumbnailPreviewsAvailable()
    {
        return false;
    }

    public final GetProperty getRawProperties()
    {
        return props;
    }

    public DocumentBooster getBooster()
    {
        return booster;
    }

    /**
     * Reflects the latest successful setCollection or forgetCollection.
     */
    public String getCollectionName()
    {
        return collectionId.collectionName();
    }

    public abstract String getEngineName();

    /**
     * Compares by type name against the configured or factory-supplied list.
     */
    public boolean isIndexed(DocumentType type)
    {
        return indexDocumentTypes.contains(type.getName());
    }

    /**
     * Files are indexed unless their whole filename matches the skip pattern; with no pattern
     * every file is indexed.
     */
    public boolean isFileIndexed(com.bralatix.sdk.File file)
    {
        return skipIndexPattern == null ||
                !skipIndexPattern.matcher(file.getFilename()).matches();
    }

    public boolean shouldIndexMetadataForUnindexedFiles()
    {
        return indexMetadataForUnindexedFiles;
    }

    /**
     * False when no separate-index pattern is set.
     */
    public boolean isFileIndexedSeparately(com.bralatix.sdk.File file)
    {
        return separateIndexPattern != null &&
                separateIndexPattern.matcher(file.getFilename()).matches();
    }

    public boolean isDocumentIndexedSeparately(Document document)
    {
        // Only File documents can be indexed separately; every other document type gives false.
        return document instanceof com.bralatix.sdk.File f ? isFileIndexedSeparately(f) : false;
    }

    /**
     * Any property at all counts as the engine being configured.
     */
    public boolean exists()
    {
        // At least one property, regardless of which.
        if (props.getPropertyNames().length > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public abstract String getServerBaseUrl();

    public abstract String getAdminBaseUrl();

    public List<? extends Facet> getCustomFacets()
    {
        // Returns a new list, so callers cannot change the facet map; its order follows the
        // ConcurrentHashMap and is not fixed.
        return new ArrayList<>(name2customFacet.values());
    }

    public Facet getCustomFacet(String name)
    {
        return name2customFacet.get(name);
    }

    /**
     * Exposed as Object, so callers only compare it with equals and hashCode.
     */
    public final Object getCollectionId()
    {
        return collectionId;
    }

    public final boolean shouldTrackChanges()
    {
        return indexingMode.track;
    }

    public final boolean shouldUpdateIndex()
    {
        // Index updates need both an indexing mode that allows them and connection properties.
        return indexingMode.index && hasConnectionProperties();
    }

    public abstract boolean hasConnectionProperties();

    /**
     * @return The root address of the search collection to be used for searching and querying.
     */
    public abstract URI getClientConnectRoot();

    /**
     * @return The address of the logical server or server instance that is to handle all other connections.
     */
    public abstract URI getClientConnect();

    /**
     * Replaces the collection name with a newly generated default one. Requires server admin rights.
     *
     * @return the old and the new collection name, or null if the journal could not be updated
     */
    public final CollectionChangeResult forgetCollection(Context context) throws AuthenticationException
    {
        // The admin check throws before the collection name or the journal is touched.
        context.getSecurityManager().checkServerAdminX();
        return collectionId.forget();
    }

    /**
     * Sets the collection name to be used for this search engine. Requires server admin rights.
     *
     * @param id the new collection name; must not be blank.
     *
     * @return the old and the new collection name, or null if the journal could not be updated
     */
    public final CollectionChangeResult setCollection(Context context, String id)
            throws AuthenticationException
    {
        // Same admin gate; a blank id then fails in replace.
        context.getSecurityManager().checkServerAdminX();
        return collectionId.replace(id);
    }

    public OperationDurationChecker getQueryDurationChecker()
    {
        return queryDurationChecker;
    }
}
