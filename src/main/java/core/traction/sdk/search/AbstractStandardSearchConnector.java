/*
 * Provides the shared front end of a search engine connector: entry points for collection
 * administration and batch indexing check the caller's server-admin rights and the engine's
 * configured or ready state, and the administrative ones also refuse to run while the index-admin
 * lock property is set, before delegating to abstract *Impl methods that a concrete engine
 * supplies. Existence checks and the create, forget, delete and optimize operations run under a
 * read or write lock fetched by collection id from a static striped lock manager, and timed
 * operations run inside a timer resource that feeds meters and debug logs. Whether the collection
 * exists is cached as a boolean journal property and otherwise asked of the engine, with outcomes
 * wrapped in small result classes that carry a status, a value or an error. Document ids in the
 * engine are the configured collection name, a colon and the caller's id, and a nested iterator
 * pages through id search results in chunks with retries.
 */
package core.traction.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.JournalSettingsChange;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.Batch;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.BatchForMetadataAdd;
import com.bralatix.sdk.search.BatchForMetadataUpdate;
import com.bralatix.sdk.search.BatchForRemove;
import com.bralatix.sdk.search.BatchForUpdate;
import com.bralatix.sdk.search.BatchManager;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.search.SearchChunkFailedException;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.SearchEngineIndexModificationException;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;
import com.bralatix.sdk.search.unified.SearchResultScorer;
import com.bralatix.sdk.search.unified.SimpleContentSearchSuggestion;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StripedReadWriteLockManager;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.search.shared.tag.QueryResultFacetBucketsTag;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * C is the engine's config type, S the incoming query, Q the engine-specific query object that
 * createQueryObject builds from S, and R the result that searchImpl returns to search.
 */
public abstract class AbstractStandardSearchConnector<C extends SearchConfig, S extends SearchQuery<Q, ?>,Q, R> implements SearchConnector {

    /**
     * Key read by checkIndexAdminUnlockedQ from the engine's external search properties, and
     * written under the engine-name namespace of the journal properties by
     * setIndexAdministrationLockStatusJournalProperty.
     */
    private static final String JOURNAL_ENGINE_PROP_NAME_INDEX_ADMIN_LOCKED = "index_admin_locked";

    protected static final int DEFAULT_DOCUMENT_ID_ENUMERATOR_CHUNK_SIZE = 10000;

    
    /**
     * Base for the existence results; it only holds the collection name and leaves actualStatus to
     * the subclasses.
     */
    protected static abstract class AbstractCollectionExistenceStatusCheckResult implements CollectionExistenceStatusCheckResult {

        private final String collectionName;

        AbstractCollectionExistenceStatusCheckResult(String collectionName) {
            this.collectionName = collectionName;
        }

        public final String collectionName() {
            return collectionName;
        }

    }

    
    /**
     * Result for a check that could not reach a verdict; it keeps the error together with whether
     * the journal property had recorded the collection as existing, so callers still see the
     * recorded value.
     */
    protected static abstract class AbstractUnknownCollectionExistenceStatusCheckResult<X extends Exception>
    extends AbstractCollectionExistenceStatusCheckResult {

       
        protected final X error;

        private final boolean recordedAsExisting;

        
        
        AbstractUnknownCollectionExistenceStatusCheckResult(String collectionName, boolean recordedAsExisting, X error) {
            super(collectionName);
            this.recordedAsExisting = recordedAsExisting;
            this.error = error;
        }

        /**
         * Maps the recorded flag onto the two UNKNOWN statuses; ensureCollectionExists and
         * createCollection treat both alike and turn the stored error into a failed operation
         * result.
         */
        public final CollectionExistsStatus actualStatus() {
            if (recordedAsExisting) {
                return CollectionExistsStatus.UNKNOWN_RECORDED_YES;
            } else {
                return CollectionExistsStatus.UNKNOWN_RECORDED_NO;
            }
        }

    }

    
    /**
     * Result used when the collection is known to exist, either from the journal flag in
     * collectionExists or from the engine check.
     */
    protected static final class ExistentCollectionResultExistence extends AbstractCollectionExistenceStatusCheckResult {

        
        public ExistentCollectionResultExistence(String collectionName) {
            super(collectionName);
        }

        public final CollectionExistsStatus actualStatus() {
            return CollectionExistsStatus.YES;
        }

    }

    
    protected static final class NonExistentCollectionResultExistence
    extends AbstractCollectionExistenceStatusCheckResult {

        public NonExistentCollectionResultExistence(String collectionName) {
            super(collectionName);
        }

        public final CollectionExistsStatus actualStatus() {
            return CollectionExistsStatus.NO;
        }

    }

    
    /**
     * Unknown-status result caused by a configuration problem; getOperationResultForUnknownStatus
     * looks at configError first, so this type becomes a ConfigurationErrorOperationResult.
     */
    protected static final class ConfigurationErrorCollectionExistenceStatusCheckResult
    extends AbstractUnknownCollectionExistenceStatusCheckResult<ConfigurationException> {

        
        
        public ConfigurationErrorCollectionExistenceStatusCheckResult(String collectionName,
                boolean recordedExisting, ConfigurationException e) {
            super(collectionName, recordedExisting, e);
        }

        @Override
        public final ConfigurationException configError() {
            return error;
        }

    }

    
    /**
     * Unknown-status result for any other failure; its error ends up wrapped by
     * FailedOperationResult.createInstance.
     */
    protected static final class FailedCollectionExistenceStatusCheckResult
    extends AbstractUnknownCollectionExistenceStatusCheckResult<Exception> {

        
        
        public FailedCollectionExistenceStatusCheckResult(String collectionName,
                boolean recordedExisting, Exception e) {
            super(collectionName, recordedExisting, e);
        }

        @Override
        public final Exception error() {
            return error;
        }

    }

    
    protected static abstract class AbstractOperationResult<R> implements OperationResult<R> {
        private final String collectionName;

        AbstractOperationResult(String colName) {
            this.collectionName = colName;
        }

        public final String collectionName() {
            return collectionName;
        }

    }

    
    /**
     * Carries the value of a successful operation; for ensureCollectionExists the Boolean is TRUE
     * only when a collection was actually created.
     */
    protected static final class SuccessfulOperationResult<R> extends AbstractOperationResult<R> {

        private final R result;

        public SuccessfulOperationResult(String colName, R result) {
            super(colName);
            this.result = result;
        }

        @Override
        public final OperationStatus status() {
            return OperationStatus.SUCCESS;
        }

        @Override
        public final R result() {
            return result;
        }

    }

    
    /**
     * FAILURE result whose cause is a configuration error; configError holds it and error returns
     * null, the reverse of FailedOperationResult.
     */
    protected static final class ConfigurationErrorOperationResult<R> extends AbstractOperationResult<R> {
        private final ConfigurationException e;

        
        static <R> ConfigurationErrorOperationResult<R> createInstance(String colName,
                ConfigurationException e) {
            return new ConfigurationErrorOperationResult<>(colName, e);
        }

        
        private ConfigurationErrorOperationResult(String colName, ConfigurationException e) {
            super(colName);
            this.e = e;
        }

        public final OperationStatus status() {
            return OperationStatus.FAILURE;
        }

        public final R result() {
            return null;
        }

        public final ConfigurationException configError() {
            return e;
        }

        public final SearchEngineIndexModificationException error() {
            return null;
        }

    }

    
    protected static final class FailedOperationResult<R> extends AbstractOperationResult<R> {
        private final SearchEngineIndexModificationException e;

        
        /**
         * Keeps an existing SearchEngineIndexModificationException as it is and wraps any other
         * exception in one, so error() always has that type; the IllegalStateException that
         * createCollection builds for an existing collection arrives wrapped this way.
         */
        public static <R> FailedOperationResult<R> createInstance(String colName, Exception e) {
            SearchEngineIndexModificationException useError;
            if (e instanceof SearchEngineIndexModificationException sx) {
                useError = sx;
            } else {
                useError = new SearchEngineIndexModificationException(e);
            }
            return new FailedOperationResult<>(colName, useError);
        }

        private FailedOperationResult(String colName, SearchEngineIndexModificationException e) {
            super(colName);
            this.e = e;
        }

        public final OperationStatus status() {
            return OperationStatus.FAILURE;
        }

        public final R result() {
            return null;
        }

        public final ConfigurationException configError() {
            return null;
        }

        public final SearchEngineIndexModificationException error() {
            return e;
        }

    }

    
    /**
     * Supplies a fresh timer per call; callers start it in try-with-resources, so closing the
     * returned Resource ends the measurement.
     */
    protected interface Timers {
        Timer add();
        Timer update();
        Timer remove();
        Timer query();
        Timer createCollection();
        Timer removeAll();
        Timer deleteCollection();
        Timer optimize();
    }

    
    /**
     * Static, so every connector instance shares this manager, and connectors configured with the
     * same collection id obtain their locks from it by that id.
     */
    private static final StripedReadWriteLockManager COLLECTION_LOCKS = StripedReadWriteLockManager.getInstance(4);

    private final SearchEngine_<?, C> engine;
    private final Timers timers;

    

    
    /**
     * Timers are built here, while the engine supplies the config, tracker, batches and readiness
     * checks for every later call.
     */
    public AbstractStandardSearchConnector(SearchEngine_<?, C> engine) {
        this.timers = new TimersImpl();
        this.engine = engine;
    }

    /**
     * Answers from the journal flag when it records the collection as existing, without asking the
     * engine; only when the flag is false or absent does checkCollectionExistsImpl query the
     * engine, with false as the recorded value. Holding the read lock keeps create, forget, delete
     * and optimize, which take the write lock, from running during the check.
     */
    public final CollectionExistenceStatusCheckResult collectionExists(Context context) {
        Objects.requireNonNull(context, "Context");
        final String collectionName = config().getCollectionName();
        final Lock lock = getCollectionReadLock();
        lock.lock();
        try {
            if (collectionExistsFromJournalProps(context, collectionName)) {
                return new ExistentCollectionResultExistence(collectionName);
            } else {
                return checkCollectionExistsImpl(context, collectionName, false);
            }
        } finally {
            lock.unlock();
        }
    }

    
    /**
     * Requires server-admin rights and a configured engine; a failure to save the new flag is
     * logged rather than thrown, so the call can return normally with the old value still stored.
     */
    public final void setIndexAdministrationLockStatus(Context context, boolean locked)
    throws AuthenticationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        engine.checkConfiguredX();
        setIndexAdministrationLockStatusJournalProperty(context, locked);
    }

    
    /**
     * Maps the existence check onto a Boolean result: YES gives FALSE because nothing was created,
     * NO tries a creation that gives TRUE on success, and an unknown status becomes a
     * configuration or failure result. The read lock is released before any creation is tried, and
     * collectionExists takes the same read lock again inside it.
     */
    public final OperationResult<Boolean> ensureCollectionExists(Context context) {
        final Lock lock = getCollectionReadLock();
        final CollectionExistenceStatusCheckResult checkResult;
        lock.lock();
        try {
            checkResult = collectionExists(context);
        } finally {
            lock.unlock();
        }
        
        final OperationResult<Boolean> result;
        switch (checkResult.actualStatus()) {
        case YES:
            result = new SuccessfulOperationResult<>(checkResult.collectionName(), Boolean.FALSE);
            break;
        case NO:
            // Throws ForbiddenException, instead of returning a result, when index administration
            // is locked.
            result = tryToCreateForEnsureCollection(context);
            break;
        case UNKNOWN_RECORDED_YES:
        case UNKNOWN_RECORDED_NO:
            result = getOperationResultForUnknownStatus(checkResult);
            break;
        default:
            throw new MatchException(null, null);
        }
        return result;
    }

    
    /**
     * Runs the engine check under the write lock, passing the journal flag as the recorded value,
     * and treats an already existing collection as a failure. Any exception inside the locked
     * block, including one raised by the subclass, is logged and rethrown as
     * ConfigurationException; the timer resource is closed before that handler runs, and the lock
     * is released in every case.
     */
    public final OperationResult<Void> createCollection(Context context)
    throws AuthenticationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        engine.checkConfiguredX();
        checkIndexAdminUnlockedX();
        final Lock lock = getCollectionWriteLock();
        lock.lock();
        try (Resource rx = getTimers().createCollection().start()) {
            final CollectionExistenceStatusCheckResult checkResult = checkCollectionExistsImpl(context);
            final OperationResult<Void> result;
            switch (checkResult.actualStatus()) {
            case YES:
                result = FailedOperationResult.createInstance(checkResult.collectionName(),
                        new IllegalStateException("Collection "
                                + checkResult.collectionName() + " already exists."));
                break;
            case NO:
                result = createNonExistentCollection(context);
                break;
            case UNKNOWN_RECORDED_YES:
            case UNKNOWN_RECORDED_NO:
                result = getOperationResultForUnknownStatus(checkResult);
                break;
            default:
                throw new MatchException(null, null);
            }
            return result;
        } catch (Exception e) {
            Debug.logError(e, "Failed to create collection in the Solr server");
            throw new ConfigurationException(e);
        } finally {
            lock.unlock();
        }
    }

    
    /**
     * Configuration and lock errors come back as result objects rather than exceptions, while a
     * failed admin check still throws; the subclass work then runs under the write lock.
     */
    @Override
    public final OperationResult<SearchConfig.CollectionChangeResult> forgetCollection(
            Context context) throws AuthenticationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        try {
            engine.checkConfiguredX();
            checkIndexAdminUnlockedX();
        } catch (ConfigurationException e) {
            return ConfigurationErrorOperationResult.createInstance(config().getCollectionName(), e);
        } catch (ForbiddenException e) {
            return FailedOperationResult.createInstance(config().getCollectionName(), e);
        }
        final Lock lock = getCollectionWriteLock();
        lock.lock();
        try {
            return forgetCollectionImpl(context);
        } finally {
            lock.unlock();
        }
    }

    
    /**
     * Same preliminary checks and error mapping as forgetCollection; setCollectionImpl is then
     * called directly with the requested name.
     */
    @Override
    public final OperationResult<SearchConfig.CollectionChangeResult> setCollection(Context context,
            String newColName)
    throws AuthenticationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        try {
            engine.checkConfiguredX();
            checkIndexAdminUnlockedX();
        } catch (ConfigurationException e) {
            return ConfigurationErrorOperationResult.createInstance(config().getCollectionName(), e);
        } catch (ForbiddenException e) {
            return FailedOperationResult.createInstance(config().getCollectionName(), e);
        }
        return setCollectionImpl(context, newColName);
    }

    
    /**
     * Checks existence under the write lock and passes that result to deleteCollectionImpl, so the
     * subclass can act on YES, NO or an unknown status; the log line is written only when the
     * subclass returns without throwing.
     */
    public final void deleteCollection(Context context)
    throws AuthenticationException, SearchEngineIndexModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        engine.checkConfiguredX();
        checkIndexAdminUnlockedX();
        final Lock lock = getCollectionWriteLock();
        lock.lock();
        try (Resource rx = getTimers().deleteCollection().start()) {
            final CollectionExistenceStatusCheckResult checkResult = collectionExists(context);
            deleteCollectionImpl(context, checkResult);
            Debug.logImportantInfo("Deleted " +  engine.getDisplayName() + " collection " + checkResult.collectionName());
        } finally {
            lock.unlock();
        }
    }

    
    /**
     * Unlike deleteCollection it requires the engine to be ready to modify the index, not just
     * configured; the log records only that optimization was started, and the subclass decides
     * what to do from the existence result.
     */
    public final void optimize(Context context)
    throws AuthenticationException, SearchEngineIndexModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        engine.checkReadyToModifyIndexX();
        checkIndexAdminUnlockedX();
        final Lock lock = getCollectionWriteLock();
        lock.lock();
        try (Resource rx = getTimers().optimize().start()) {
            final CollectionExistenceStatusCheckResult checkResult = collectionExists(context);
            optimizeImpl(context, checkResult);
            Debug.logImportantInfo("Optimization initiated for " +  engine.getDisplayName() + " collection " + checkResult.collectionName());
        } finally {
            lock.unlock();
        }
    }

    
    /**
     * The batch methods share one order: admin check, early return on an empty batch, then the
     * readiness check and the subclass call under a timer. Because the empty check comes first, an
     * empty batch succeeds even when the engine is not ready; no collection lock is taken.
     */
    public final void addToIndex(Context context, BatchForAdd batch)
    throws AuthenticationException, SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        if (batch.isEmpty()) {
            return;
        }
        engine.checkReadyToModifyIndexX();
        try (Resource rx = getTimers().add().start()) {
            addToIndexImpl(context, batch);
        }
    }

    
    /**
     * Metadata additions are measured by the same add timer as full additions.
     */
    public final void addMetadataToIndex(Context context, BatchForMetadataAdd batch)
    throws AuthenticationException, SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        if (batch.isEmpty()) {
            return;
        }
        engine.checkReadyToModifyIndexX();
        try (Resource rx = getTimers().add().start()) {
            addMetadataToIndexImpl(context, batch);
        }
    }

    
    public final void updateInIndex(Context context, BatchForUpdate batch)
    throws AuthenticationException, SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        if (batch.isEmpty()) {
            return;
        }
        engine.checkReadyToModifyIndexX();
        try (Resource rx = getTimers().update().start()) {
            updateInIndexImpl(context, batch);
        }
    }

    
    /**
     * Metadata updates share the update timer with full updates.
     */
    public final void updateMetadataInIndex(Context context, BatchForMetadataUpdate batch)
    throws AuthenticationException, SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        if (batch.isEmpty()) {
            return;
        }
        engine.checkReadyToModifyIndexX();
        try (Resource rx = getTimers().update().start()) {
            updateMetadataInIndexImpl(context, batch);
        }
    }


    
    /**
     * Follows the same order as addToIndex, measured by the remove timer.
     */
    public final void removeFromIndex(Context context, BatchForRemove batch)
    throws AuthenticationException, SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        if (batch.isEmpty()) {
            return;
        }
        engine.checkReadyToModifyIndexX();
        try (Resource rx = getTimers().remove().start()) {
            removeFromIndexImpl(context, batch);
        }
    }

    
    /**
     * Unlike the batch methods it needs only a configured engine, not a ready one, and it refuses
     * to run while index administration is locked.
     */
    public final void removeAll(Context context)
    throws AuthenticationException, SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(context, "Context");
        context.getSecurityManager().checkServerAdminX();
        engine.checkConfiguredX();
        checkIndexAdminUnlockedX();
        try (Resource rx = getTimers().removeAll().start()) {
            removeAllImpl(context);
        }
    }

    /**
     * A missing value falls back to false, so administration counts as unlocked unless the
     * property says otherwise.
     */
    public final boolean checkIndexAdminUnlockedQ() {
        return ! NativeTypeConversion.string2boolean(enginePropValue(JOURNAL_ENGINE_PROP_NAME_INDEX_ADMIN_LOCKED),
                false);
    }

    /**
     * Admin operations call this after their configuration check, so a misconfigured engine is
     * reported before a lock.
     */
    public final void checkIndexAdminUnlockedX() {
        if (!checkIndexAdminUnlockedQ()) {
            throw new ForbiddenException(i18n.core("extsearch_admin_operation_error_message_operations_locked"));
        }
    }

    
    /**
     * Uses the fixed all-documents parameters, so only the context and the events come from the
     * caller.
     */
    public final Iterator<TrackedDocumentId> getAllSearchableDocuments(Context context, DocumentTrackerOperations.OperationEvents opEvents) throws AuthenticationException, SearchFailedException {
        final SearchQuery.Parameters params = ALL_SEARCHABLE_DOCUMENTS_QUERY_PARAMETERS;
        return getSearchableDocumentsImpl(context, params, opEvents);
    }

    
    /**
     * Qualifies an id with the current collection name, so collection docs and id 42 give docs:42;
     * it does not look for an existing prefix, which addCollectionToIdIfNecessary does.
     */
    public final String addCollectionToId(String tractionDocumentId) {
        return getCollectionDocumentIdPrefix() + tractionDocumentId;
    }

    /**
     * Strips the prefix only when it starts the id, matching case, so docs:42 gives 42 while
     * other:42 comes back unchanged; null stays null.
     */
    public final String removeCollectionFromId(String collectionQualifiedDocumentId) {
        if (collectionQualifiedDocumentId == null) {
            return null;
        }
        final String prefix = getCollectionDocumentIdPrefix();
        return Strings.CS.removeStart(collectionQualifiedDocumentId, prefix);
    }

    
    /**
     * Treats null and any id lacking the current collection prefix as external, so after the
     * collection name changes, ids written under the old name also count as external.
     */
    public boolean isDocumentExternal(String id) {
        if (id == null) {
            return true;
        }
        if (id.startsWith(getCollectionDocumentIdPrefix())) {
            return false;
        } else {
            return true;
        }
    }

    
    /**
     * Has the tracker retry its pending documents and then clears the batch manager; retryAll
     * clears the batches first and then retries everything.
     */
    public final void retryPending(Context context)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        context.getSecurityManager().checkServerAdminX();
        tracker().retryPending();
        batches().clear();
    }

    
    public final void retryAll(Context context)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        context.getSecurityManager().checkServerAdminX();
        batches().clear();
        tracker().retryAll();
    }

    
    /**
     * Rejects a null context or null parameters with NullPointerException before delegating.
     */
    public final Iterator<TrackedDocumentId> getSearchableDocuments(Context context, SearchQuery.Parameters params,
            DocumentTrackerOperations.OperationEvents operationEvents)
    throws AuthenticationException, SearchFailedException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(params, "search parameters");
        return getSearchableDocumentsImpl(context, params, operationEvents);
    }

    
    /**
     * The engine must be ready to search; the query object is built before the timer starts, so
     * only searchImpl is measured, and the timer resource closes whether searchImpl returns or
     * throws.
     */
    public final R search(CJournalRequest jrequest, S query)
    throws SearchFailedException, ConfigurationException, LicenseException {
        engine.checkReadyToSearchX();
        final Q queryImpl = createQueryObject(query, jrequest);
        try (Resource rx = startQueryTimer(jrequest, queryImpl)) {
            return searchImpl(jrequest, query, queryImpl);
        }
    }

    /**
     * Qualifies only when needed: docs:42 stays docs:42 and 42 becomes docs:42, and null returns
     * null.
     */
    public final String addCollectionToIdIfNecessary(String documentId) {
        if (documentId == null) {
            return null;
        }
        final String prefix = getCollectionDocumentIdPrefix();
        if (documentId.startsWith(prefix)) {
            return documentId;
        } else {
            return addCollectionToId(documentId);
        }
    }

    /**
     * Read from the config on every call, so a collection change takes effect on the next id
     * conversion.
     */
    protected final String getCollectionDocumentIdPrefix() {
        return config().getCollectionName() + ":";
    }

    protected final BatchManager batches() {
        return engine.batches();
    }

    protected final DocumentTracker tracker() {
        return engine.tracker();
    }

    
    protected final C config() {
        return engine.getSearchConfig();
    }

    
    /**
     * Locks are picked by collection id, while ids and property keys are built from the collection
     * name.
     */
    protected final Lock getCollectionReadLock() {
        return COLLECTION_LOCKS.getReadLock(config().getCollectionId());
    }

    
    protected final Lock getCollectionWriteLock() {
        return COLLECTION_LOCKS.getWriteLock(config().getCollectionId());
    }

    
    /**
     * Passes the journal flag as the recorded value, so an unknown result can report whether the
     * collection had been recorded as existing.
     */
    protected final CollectionExistenceStatusCheckResult checkCollectionExistsImpl(Context context) {
        final String collectionName = config().getCollectionName();
        return checkCollectionExistsImpl(context, collectionName,
                collectionExistsFromJournalProps(context, collectionName));
    }

    
    /**
     * Must report YES, NO or an unknown status carrying recordedAsExisting; the callers in this
     * class hold the read or write lock while it runs.
     */
    protected abstract CollectionExistenceStatusCheckResult checkCollectionExistsImpl(Context context,
            String collectionName, boolean recordedAsExisting);

    
    /**
     * Called by createCollection under the write lock and by tryToCreateForEnsureCollection, whose
     * switch handles SUCCESS, NO_OP, CONFIGURATION_ERROR, FAILURE and CONNECTION_ERROR.
     */
    protected abstract OperationResult<Void> createNonExistentCollectionImpl(Context context);

    
    protected abstract OperationResult<SearchConfig.CollectionChangeResult> forgetCollectionImpl(Context context)
    throws AuthenticationException;

    
    protected abstract OperationResult<SearchConfig.CollectionChangeResult> setCollectionImpl(Context context,
            String newColName)
    throws AuthenticationException;

    
    protected abstract void deleteCollectionImpl(Context context, CollectionExistenceStatusCheckResult checkResult)
    throws SearchEngineIndexModificationException, ConfigurationException;

    
    protected abstract void optimizeImpl(Context context, CollectionExistenceStatusCheckResult checkResult)
    throws SearchEngineIndexModificationException, ConfigurationException;

    
    protected abstract Q createQueryObject(S query, CJournalRequest jrequest);

    
    protected abstract R searchImpl(CJournalRequest jrequest, S query, Q queryObject)
    throws SearchFailedException;

    
    protected abstract void addToIndexImpl(Context context, BatchForAdd batch)
    throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    
    protected abstract void addMetadataToIndexImpl(Context context, BatchForMetadataAdd batch)
    throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    
    protected abstract void updateInIndexImpl(Context context, BatchForUpdate batch)
    throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    
    protected abstract void updateMetadataInIndexImpl(Context context, BatchForMetadataUpdate batch)
    throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    
    protected abstract void removeFromIndexImpl(Context context, BatchForRemove batch)
    throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    
    protected abstract void removeAllImpl(Context context)
    throws SearchEngineIndexModificationException, SearchEngineDocumentTrackerModificationException;

    protected abstract Iterator<TrackedDocumentId> getSearchableDocumentsImpl(Context context, SearchQuery.Parameters params,
            DocumentTrackerOperations.OperationEvents operationEvents)
    throws AuthenticationException, SearchFailedException;

    /**
     * Returns search results as a series of chunk iterators: each next() fetches one page at the
     * running offset through getNextChunkResults and converts it with resultToTrackedDocumentId.
     */
    protected abstract static class AbstractDocumentIdChunkIterator<L,T,D> implements Iterator<Iterator<TrackedDocumentId>> {

        /**
         * Number of retries after the first failure, so a chunk is attempted at most six times.
         */
        private static final int MAX_ATTEMPTS = 5;

        protected final L searchClient;

        protected final T query;

        /**
         * A chunk with fewer results than this is taken as the last one, so a page size below it
         * would stop iteration after the first chunk.
         */
        private final int maxPerChunk;

        private final DocumentTrackerOperations.OperationEvents operationEvents;

        /**
         * Equal to {@code null} when the next chunk has not been loaded.
         */
        private Iterator<TrackedDocumentId> next = null;

        /**
         * Equal to <code>-1</code> when there are no more additional chunks of
         * search results available.
         */
        private int nextOffset = 0;

        /**
         * A null events object is replaced by the log-only events.
         */
        protected AbstractDocumentIdChunkIterator(L searchClient, T query, int maxPerChunk,
                DocumentTrackerOperations.OperationEvents operationEvents) {
            this.searchClient = searchClient;
            this.query = query;
            this.maxPerChunk = maxPerChunk;
            this.operationEvents = ObjectUtils.getIfNull(operationEvents, DocumentTrackerOperations.LOG_ONLY_OPERATION_EVENTS);
        }

        /**
         * True until the last chunk has been handed out; next() always clears the loaded chunk, so
         * next is null between calls and nextOffset alone decides.
         */
        @Override
        public final boolean hasNext() {
            if (next == null && nextOffset >= 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Loads the chunk on demand; once the last chunk has been returned, further calls return
         * null rather than throwing.
         */
        @Override
        public final Iterator<TrackedDocumentId> next() {
            ensureNextLoaded();
            final Iterator<TrackedDocumentId> ret = next;
            next = null;
            return ret;
        }

        /**
         * Called from ensureNextLoaded once nextOffset has turned negative, both after the final
         * chunk and after the last failed retry.
         */
        protected abstract void onLastChunkOrError();

        /**
         * Returns the page starting at offset; a null or empty list means there are no more
         * results.
         */
        protected abstract List<? extends D> getNextChunkResults(int offset) throws Exception;

        protected abstract TrackedDocumentId resultToTrackedDocumentId(final D chunkResult);

        /**
         * Retries at once with no delay; each failure is wrapped, but only the error from the
         * final attempt is thrown as SearchChunkFailedException, after nextOffset is set to -1 so
         * hasNext turns false. Failures one to five raise attemptsSoFar from 1 to 5, and a sixth
         * failure throws.
         */
        private final void ensureNextLoaded() {
            if (next != null || nextOffset < 0) {
                return;
            }
            int attemptsSoFar = 0;
            boolean success = false;
            while (!success) {
                try {
                    next = getNext();
                    success = true;
                } catch (Exception e) {
                    SearchChunkFailedException error = new SearchChunkFailedException(new SearchFailedException(e));
                    if (attemptsSoFar < MAX_ATTEMPTS) {
                        attemptsSoFar++;
                    } else {
                        nextOffset = -1;
                        throw error;
                    }
                } finally {
                    if (nextOffset < 0) {
                        onLastChunkOrError();
                    }
                }
            }
        }

        /**
         * With maxPerChunk 10000 and 25000 matches, pages of 10000, 10000 and 5000 come back at
         * offsets 0, 10000 and 20000, and the short last page ends it; with exactly 20000 matches
         * a third fetch at 20000 returns nothing and yields an empty final chunk.
         */
        private final Iterator<TrackedDocumentId> getNext() throws Exception {
            List<? extends D> chunkResults = getNextChunkResults(nextOffset);
            if (CollectionsUtil.isNullOrEmpty(chunkResults)) {
                nextOffset = -1;
                return Collections.emptyIterator();
            }
            final int chunkResultCount = chunkResults.size();
            final List<TrackedDocumentId> ids = new ArrayList<>(chunkResultCount);
            chunkResults.stream().map(this::resultToTrackedDocumentId).forEach(ids::add);
            if (chunkResultCount < this.maxPerChunk) {
                this.nextOffset = -1;
            } else {
                this.nextOffset += chunkResultCount;
            }
            return ids.iterator();
        }
    }

    /**
     * Returns the {@link FacetBucket}s of an iterator as {@link ContentSearchSuggestion}s, up to a maximum count.
     */
    protected static final class FacetBuckets2ContentSearchSuggestionIterator
    implements Iterator<ContentSearchSuggestion> {

        Iterator<? extends FacetBucket> buckets;

        private final String queryText;

        private final SearchResultScorer<Object> scorer;

        private final int maxResults;

        private int returnedCount;

        public FacetBuckets2ContentSearchSuggestionIterator(Iterator<? extends FacetBucket> buckets,
                String queryText, int maxResults) {
            this.buckets = buckets;
            this.queryText = queryText;
            // The scorer is built once from the query text and reused for every bucket.
            this.scorer = CommonScoring.getSimpleFilteringScorer(queryText);
            this.maxResults = maxResults;
            this.returnedCount = 0;
        }

        /**
         * Stops after maxResults suggestions or when the buckets run out. A maxResults of zero or
         * less imposes no limit.
         */
        @Override
        public final boolean hasNext() {
            if (maxResults > 0 && returnedCount == maxResults) {
                return false;
            } else if (buckets.hasNext()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Counts before converting and calls buckets.next() without checking the limit, so callers
         * must check hasNext first.
         */
        @Override
        public final ContentSearchSuggestion next() {
            returnedCount++;
            return getContentSuggestionForFacetBucket(buckets.next(), queryText, scorer);
        }

    }

    /**
     * Delegates to the engine; an IndexingModifierException propagates to the caller.
     */
    protected final void applyIndexingModifiers(IndexingDocument<?> indexingDocument) throws IndexingModifierException {
        engine.applyIndexingModifiers(indexingDocument);
    }

    /**
     * The message names the batch through its toString and the engine by name, and keeps the fatal
     * error as the cause.
     */
    protected final SearchEngineIndexModificationException createExceptionForBatchFailure(Batch batch,
            Throwable fatalError) {
        return new SearchEngineIndexModificationException("Unable to submit " + batch + " to " + engine.getName(),
                fatalError);
    }

    /**
     * A missing property counts as false, so a collection never recorded is checked against the
     * engine by collectionExists.
     */
    protected final boolean collectionExistsFromJournalProps(Context context, String collectionName) {
        return SimpleProperties.loadBoolean(context.getJournal().getJournalProperties(),
                collectionExistsPropName(collectionName), false);
    }

    /**
     * Records the flag for the currently configured collection; a failed settings change is only
     * logged, so the stored flag can differ from the engine until a later save succeeds.
     */
    protected final void saveCollectionExistsInJournalProps(Context context, boolean exists) {
        final String collectionName = config().getCollectionName();
        try {
            JournalSettingsChange change = context.getSdkFactory().createJournalSettingsChange();
            PropStore props = change.getPropStore();
            SimpleProperties.saveBoolean(props, collectionExistsPropName(collectionName), exists);
            change.submit();
        } catch (SettingsChangeException| AuthenticationException e) {
            Debug.logError(e, "Failed to save property for the existence of the " + collectionName
                    + " collection in the " + engine.getName() + " search engine");
        }
    }

    /**
     * Reads the journal flag when the failure happens, so the result reports UNKNOWN_RECORDED_YES
     * or UNKNOWN_RECORDED_NO.
     */
    protected final FailedCollectionExistenceStatusCheckResult createFailedCollectionStatusCheckresult(
            Context context, String collectionName, Exception error) {
        return new FailedCollectionExistenceStatusCheckResult(collectionName,
                collectionExistsFromJournalProps(context, collectionName), error);
    }

    /**
     * Used in slow-query reports; not final, so subclasses can supply a more readable form.
     */
    protected String queryObjectDebugString(final Q queryObject) {
        return queryObject.toString();
    }

    /**
     * Splits the query text around the lowercased bucket name: with name Design and query ui
     * design review, the greedy groups give prefix ui design and suffix review with its leading
     * space. Matching is case-sensitive against the query text and takes the last occurrence;
     * without a match the prefix is the bucket name and the suffix is empty. Pattern.quote keeps
     * regex characters in the name literal.
     */
    protected final static ContentSearchSuggestion getContentSuggestionForFacetBucket(FacetBucket bucket,
            String queryText, SearchResultScorer<? super String> scorer) {
        final String suggestionText = bucket.getDisplayName();
        final Matcher m = Pattern.compile("(.*)(" + Pattern.quote(StringUtils.lowerCase(suggestionText)) + ")(.*)").matcher(queryText);
        String prefixText;
        String suffixText;
        if (m.matches()) {
            prefixText = m.group(1) + m.group(2);
            suffixText = m.group(3);
        } else {
            prefixText = suggestionText;
            suffixText = "";
        }
        final int score = QueryResultFacetBucketsTag.getScore(bucket, scorer);
        return new SimpleContentSearchSuggestion(suggestionText, prefixText, suffixText, score);
    }

    /**
     * Logs only on SUCCESS; every status is returned unchanged to createCollection.
     */
    private final OperationResult<Void> createNonExistentCollection(Context context) {
        OperationResult<Void> result = createNonExistentCollectionImpl(context);
        if (result.status() == OperationStatus.SUCCESS) {
            Debug.logImportantInfo("Created Solr collection " + result.collectionName() + ".");
        }
        return result;
    }

    /**
     * Translates the creation status: SUCCESS gives TRUE, NO_OP gives FALSE, a configuration error
     * stays a configuration error, and FAILURE or CONNECTION_ERROR becomes a failed result
     * wrapping error().
     */
    private final OperationResult<Boolean> tryToCreateForEnsureCollection(Context context) {
        checkIndexAdminUnlockedX();
        OperationResult<Void> result = createNonExistentCollectionImpl(context);
        final AbstractOperationResult<Boolean> ensureResult;
        switch (result.status()) {
        case SUCCESS:
            ensureResult = new SuccessfulOperationResult<>(result.collectionName(), Boolean.TRUE);
            break;
        case NO_OP:
            ensureResult = new SuccessfulOperationResult<>(result.collectionName(), Boolean.FALSE);
            break;
        case CONFIGURATION_ERROR:
            ensureResult = ConfigurationErrorOperationResult.createInstance(result.collectionName(), result.configError());
            break;
        case FAILURE:
        case CONNECTION_ERROR:
            ensureResult = FailedOperationResult.createInstance(result.collectionName(), result.error());
            break;
        default:
            throw new MatchException(null, null);
        }
        return ensureResult;
    }

    /**
     * Prefers the configuration error when present; otherwise error() is wrapped in a failed
     * result.
     */
    private final<T> OperationResult<T> getOperationResultForUnknownStatus(CollectionExistenceStatusCheckResult checkResult) {
        final ConfigurationException e = checkResult.configError();
        if (e != null) {
            return ConfigurationErrorOperationResult.createInstance(checkResult.collectionName(), e);
        } else {
            return FailedOperationResult.createInstance(checkResult.collectionName(), checkResult.error());
        }
    }

    /**
     * With engine name eng and collection docs the key is eng_collection_docs_exists, so each
     * engine and collection pair has its own flag.
     */
    private final String collectionExistsPropName(String collectionName) {
        return engine.getName() + "_collection_" + collectionName + "_exists";
    }

    /**
     * Read from the server-wide search factory under the engine name, not from the journal
     * properties.
     */
    protected final String enginePropValue(String propName) {
        return ServerConfiguration.getInstance().getSearchFactory().
                getExternalSearchProperty(engine.getName(), propName);
    }

    /**
     * Writes the flag under the engine-name namespace of the journal properties and logs, rather
     * than throws, on failure.
     */
    private  final void setIndexAdministrationLockStatusJournalProperty(Context context, boolean locked) {
        try {
            JournalSettingsChange change = context.getSdkFactory().createJournalSettingsChange();
            PropStore props = change.getPropStore();
            SimpleProperties.saveBoolean(props.getNamespace(engine.getName()), JOURNAL_ENGINE_PROP_NAME_INDEX_ADMIN_LOCKED, locked);
            change.submit();
        } catch (SettingsChangeException| AuthenticationException e) {
            Debug.logError(e, "Failed to toggle the index administration lock status for the " + engine.getName() + " search engine");
        }
    }

    protected final Timers getTimers() {
        return timers;
    }

    /**
     * Each call builds a new timer; createCollection, removeAll and deleteCollection pair a meter
     * timer with a debug-log timer that prints the start and finish messages, and query pairs a
     * meter with a stats counter.
     */
    private final class TimersImpl implements Timers {
        /**
         * Receives true for the start message and false for the finish message; the other two
         * message methods follow the same rule.
         */
        private final String messageCreateCollection(boolean start) {
            if (start) {
                return "Creating collection from " + engineName() + " index";
            } else {
                return "Finished creating collection from " + engineName() + " index";
            }
        }

        private final String messageRemoveAll(boolean start) {
            if (start) {
                return "Removing all documents from " + engineName() + " index";
            } else {
                return "Finished removing all documents from " + engineName() + " index";
            }
        }

        private final String messageDeleteCollection(boolean start) {
            if (start) {
                return "Deleting collection from " + engineName() + " index";
            } else {
                return "Finished deleting collection from " + engineName() + " index";
            }
        }

        @Override
        public final Timer add() {
            return Meter.extSearchFeedAdd.getTimer();
        }

        @Override
        public final Timer update() {
            return Meter.extSearchFeedUpdate.getTimer();
        }

        @Override
        public final Timer remove() {
            return Meter.extSearchFeedRemove.getTimer();
        }

        @Override
        public final Timer query() {
            return MultiTimer.forMeterAndStatsCounter(Meter.searchExtQuery, Stats.searchExtEngine);
        }

        @Override
        public final Timer createCollection() {
            return MultiTimer.forTimers(Meter.extSearchCreateCollection.getTimer(),
                    Debug.extsearch.getTimer(this::messageCreateCollection));
        }

        public final Timer removeAll() {
            return MultiTimer.forTimers(Meter.extSearchFeedRemoveAll.getTimer(),
                    Debug.extsearch.getTimer(this::messageRemoveAll));
        }

        @Override
        public final Timer deleteCollection() {
            return MultiTimer.forTimers(Meter.extSearchDeleteCollection.getTimer(),
                    Debug.extsearch.getTimer(this::messageDeleteCollection));
        }

        @Override
        public final Timer optimize() {
            return Meter.extSearchOptimize.getTimer();
        }

        private final String engineName() {
            return engine.getName();
        }

    }

    /**
     * Attaches the slow-query check only when the timer will run, so no callback is created while
     * timing is off.
     */
    private final Resource startQueryTimer(CJournalRequest jrequest, final Q queryObject) {
        final Timer timer = timers.query();
        if (timer.willRun()) {
            return timer.start((queryDuration) -> checkQueryDuration(jrequest, queryObject, queryDuration));
        } else {
            return timer.start();
        }
    }

    /**
     * Compares the duration with the config's checker; the scope is null when there is no request,
     * and the query description is built by a supplier rather than up front.
     */
    private final void checkQueryDuration(CJournalRequest jrequest, final Q queryObject, Duration queryDuration) {
        Debug.checkPerformanceIssue(Debug.extsearch,
                jrequest == null ? null : jrequest.getContext().getCurrentScope(),
                config().getQueryDurationChecker(),
                queryDuration,
                () -> queryObjectDebugString(queryObject) + " via " + engine);
    }

}
