package com.bralatix.sdk.search;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.UrlParam;
import com.bralatix.sdk.config.ProxyType;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.TemplateReference;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Interface to a search engine that may be used to provide support for document
 * searches.
 */
public abstract class SearchEngine extends ConfiguredElement {

    //----------------------------------------------------------------------
    // The config for a search engine may contain these, in addition to
    // anything by a more specific type.

    /** The view type.  See {@link #getViewType()}. */
    public static final String CONFIG_VIEW_TYPE = "view_type";

    /** The view display name.  See {@link #getViewDisplayName()}. */
    public static final String CONFIG_VIEW_DISPLAY_NAME = "view_display_name";

    /**
     * Name of the form parser to use.
     *
     * @see #getFormParserName()
     */
    public static final String CONFIG_FORM_PARSER = "form_parser";

    /** Name of the GWT-RPC form parser to use.
     *
     * @see #getGwtrpcFormParserName()
     */
    public static final String CONFIG_FORM_PARSER_GWTRPC = "form_parser_gwtrpc";

    /** The document tracker. */
    public static final String CONFIG_TRACKER = "tracker";

    /** The rendering type */
    public static final String CONFIG_RENDERER = "renderer";

    /** Error information. */
    public static final String CONFIG_ERRORS = "errors";

    // ----------------------------------------------------------------------
    // Property names within config files

    /**
     * Property name of the {@link IndexingModifier indexing modifiers}.
     */
    public static final String PROP_NAME_INDEXING_MODIFIERS = "modifiers";

    //================================================================
    // Basic operation abstractions

    /**
     * Conditions under which an {@link OperationType} may be available.
     *
     * @see OperationType#isAvailable
     */
    public static enum OperationAvailableCondition {

        /** The engine is configured; see {@link SearchEngine#checkConfiguredQ()}. */
        CONFIGURED,

        /** The engine is available for modifying the index; see {@link SearchEngine#checkReadyToModifyIndexQ()}. */
        READY,

        /** There is a search collection. */
        HAS_COLLECTION,

        /** Index administration is unlocked; see {@link SearchConnector#checkIndexAdminUnlockedQ()}. */
        INDEX_ADMIN_AVAILABLE,

        /** The status of the collection is known; see {@link SearchConnector.CollectionExistenceStatusCheckResult#statusIsKnown()}. */
        COLLECTION_STATUS_KNOWN,

        /** An operation of any kind is being executed, or is pending execution. */
        EXECUTING_OPERATION_ANY,

        /** A reset operation is being executed or is pending execution. */
        EXECUTING_OPERATION_RESET,

        /** A reset operation is running (not paused). */
        EXECUTING_OPERATION_RESET_RUNNING,

        /** A reset operation is paused. */
        EXECUTING_OPERATION_RESET_PAUSED,

        /** A {@link DocumentTrackerOperations.Type#VERIFY} operation is being executed or is pending execution. */
        EXECUTING_OPERATION_VERIFY,

        /** A {@link DocumentTrackerOperations.Type#VERIFY} operation is running (not paused). */
        EXECUTING_OPERATION_VERIFY_RUNNING,

        /** A {@link DocumentTrackerOperations.Type#VERIFY} operation is paused. */
        EXECUTING_OPERATION_VERIFY_PAUSED;

        static void add(ImmutableSet.Builder<OperationAvailableCondition> conditions, DocumentTrackerOperations.State state) {
            DocumentTrackerOperations.Type type = state.getType();
            // A null type means nothing is running or pending, so no EXECUTING_* condition is
            // added. Any other non-null type still adds EXECUTING_OPERATION_ANY.
            if (type == null) return;
            conditions.add(EXECUTING_OPERATION_ANY);
            switch (type) {
            case VERIFY:
                conditions.add(EXECUTING_OPERATION_VERIFY);
                if (state.isPaused()) {
                    conditions.add(EXECUTING_OPERATION_VERIFY_PAUSED);
                } else {
                    conditions.add(EXECUTING_OPERATION_VERIFY_RUNNING);
                }
                break;
            // All three reset phases count as one reset for availability purposes.
            case RESET_ADD:
            case RESET_UPDATE:
            case RESET_REMOVE:
                conditions.add(EXECUTING_OPERATION_RESET);
                if (state.isPaused()) {
                    conditions.add(EXECUTING_OPERATION_RESET_PAUSED);
                } else {
                    conditions.add(EXECUTING_OPERATION_RESET_RUNNING);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Generic/dynamic identification of possible operations for execution by
     * an engine.
     * <p>
     * Canonical implementation: {@link StandardOperationType}.
     *
     */
    public static interface OperationType {

        /**
         * Localized human-readable name of the operation, to be included
         * as status input to administrative screens (e.g. an admin console).
         *
         * @return the name
         *
         */
        public String getDisplayName();

        /**
         * Whether execution of the operation completes immediately when the operation is requested
         * (rather than executing, usually, asynchronously as an index batch operation).
         *
         * @return true if so
         *
         */
        public boolean completesImmediately();

        /**
         * Whether this operation is currently available, given the conditions specified.
         *
         * @return true if so
         *
         * @see OperationAvailableCondition for the conditions that may affect availability
         */
        public boolean isAvailable(Set<OperationAvailableCondition> conditions);
    }

    /**
     * Operation types that are supported as part of the standard search engine API.
     *
     * @see OperationType
     * @see SearchEngine#getOperationType
     * @see SearchEngine#requestOperation
     *
     */
    public static enum StandardOperationType implements OperationType {

        /**
         * Each constant takes three things: completes immediately, conditions that must hold, and
         * conditions that must not hold.
         */
        INDEXADMIN_LOCK(true,
            ImmutableSet.of(
                OperationAvailableCondition.READY, OperationAvailableCondition.HAS_COLLECTION
            ),
            ImmutableSet.of()
        ),
        /**
         * Unlocking has no conditions, so it is always available.
         */
        INDEXADMIN_UNLOCK(true, ImmutableSet.of(), ImmutableSet.of()),

        CREATE_COLLECTION(true,
            ImmutableSet.of(
                OperationAvailableCondition.READY, OperationAvailableCondition.COLLECTION_STATUS_KNOWN,
                OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.HAS_COLLECTION
            )
        ),

        /**
         * The false flag marks an operation that runs asynchronously as a tracker batch, not
         * immediately.
         */
        RESET(false,
            ImmutableSet.of(
                OperationAvailableCondition.CONFIGURED, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        ),
        RESET_PAUSE(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_RESET), ImmutableSet.of()),
        RESET_RESUME(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_RESET_PAUSED), ImmutableSet.of()),
        RESET_CANCEL(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_RESET), ImmutableSet.of()),

        VERIFY(false,
            ImmutableSet.of(
                OperationAvailableCondition.CONFIGURED, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        ),
        VERIFY_PAUSE(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_VERIFY), ImmutableSet.of()),
        VERIFY_RESUME(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_VERIFY_PAUSED), ImmutableSet.of()),
        VERIFY_CANCEL(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_VERIFY), ImmutableSet.of()),

        IGNORE(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY_TYPES(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY_PENDING(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY_ALL(true,
            ImmutableSet.of(
                OperationAvailableCondition.CONFIGURED, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        ),

        OPTIMIZE(true,
            ImmutableSet.of(
                OperationAvailableCondition.HAS_COLLECTION, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        ),

        REMOVE_ALL(true,
            ImmutableSet.of(
                OperationAvailableCondition.HAS_COLLECTION, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        ),

        FORGET_COLLECTION(true,
            ImmutableSet.of(
                OperationAvailableCondition.HAS_COLLECTION, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        ),

        SET_COLLECTION(true,
            ImmutableSet.of(
                OperationAvailableCondition.CONFIGURED, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        ),

        DELETE_COLLECTION(true,
            ImmutableSet.of(
                OperationAvailableCondition.HAS_COLLECTION, OperationAvailableCondition.INDEX_ADMIN_AVAILABLE
            ),
            ImmutableSet.of(
                OperationAvailableCondition.EXECUTING_OPERATION_ANY
            )
        );

        /**
         * Get the {@link StandardOperationType} for a name, or null if there is none.
         */
        public static final StandardOperationType fromName(String s) {
            return fromName(s, null);
        }

        /**
         * An exact enum name match is tried first. After that only the lowercase aliases
         * "retryall" and "retrypending" are recognised. Blank input or an unmatched name gives
         * defaultValue.
         */
        public static final StandardOperationType fromName(String s, StandardOperationType defaultValue) {
            if (StringUtils.isBlank(s)) return defaultValue;
            // First: straight evaluation
            final StandardOperationType itop = ObjectsUtil.enumFromString(StandardOperationType.class, s, null);
            if (itop != null) return itop;
            // Fallback is a conversion
            final StandardOperationType ret;
            switch (s.toLowerCase()) {
            case "retryall":     ret = RETRY_ALL; break;
            case "retrypending": ret = RETRY_PENDING; break;
            default:             ret = defaultValue; break;
            }
            return ret;
        }

        private final boolean completesImmediately;
        private final Set<OperationAvailableCondition> availableConditionsTrue;
        private final Set<OperationAvailableCondition> availableConditionsFalse;

        private StandardOperationType(boolean completesImmediately,
                                      Set<OperationAvailableCondition> availableConditionsTrue,
                                      Set<OperationAvailableCondition> availableConditionsFalse) {
            this.completesImmediately = completesImmediately;
            this.availableConditionsTrue = availableConditionsTrue;
            this.availableConditionsFalse = availableConditionsFalse;
        }

        @Override
        public final String getDisplayName() {
            return i18n.core("extsearch_admin_operation_standard_" + name().toLowerCase() + "_display_name");
        }
        @Override
        public final boolean completesImmediately() {
            return completesImmediately;
        }
        /**
         * An operation is available only when every required condition is present and none of the
         * blocking conditions is. Example: RESET needs CONFIGURED and INDEX_ADMIN_AVAILABLE, and
         * is blocked while any operation is executing.
         */
        @Override
        public final boolean isAvailable(Set<OperationAvailableCondition> conditions) {
            if (conditions.containsAll(availableConditionsTrue) &&
                Sets.intersection(conditions, availableConditionsFalse).isEmpty()) {
                return true;
            }
            return false;
        }

    }

    @FunctionalInterface
    protected static interface TrackerOperationForIds {

        public void accept(DocumentTracker tracker, Iterable<TrackedDocumentId> trackedIds)
        throws SearchEngineDocumentTrackerModificationException;

    }

    //================================================================
    // Document indexing definitions and utilities

    /**
     * See {@link Project#getSettings()}.
     */
    @Beta
    public static enum IndexIncludeMode {
        INCLUDE,
        METADATA_ONLY,
        EXCLUDE;
    }

    /**
     * Resulting status of a license report sending attempt.
     */
    public static interface LicenseReporterResult {

        /**
         * Whether the report was sent.
         *
         * @return true if so
         */
        public boolean wasSent();

        /**
         * Whether there were errors during the attempt to send the report.  If this is true, {@link #getException}
         * <em>may</em> return an exception that contains details of the failure.
         *
         * @return true if so
         */
        public boolean hadErrors();

        /**
         * If {@link #hadErrors()} is true, may return an exception that contains details of the failure.
         *
         * @return the exception, or null if none to return
         */
        public Exception getException();

    }

    /** Simple holder for a {@link LicenseReporterResult}; errors are reported when an exception is present. */
    private static final class SimpleLicenseReporterResult implements LicenseReporterResult {

        private final boolean sent;
        private final Exception e;

        private SimpleLicenseReporterResult(boolean sent, Exception e) {
            this.sent = sent;
            this.e = e;
        }

        @Override
        public boolean wasSent() {
            return sent;
        }

        @Override
        public final boolean hadErrors() {
            // Errors are inferred only from the presence of an exception.
            return e != null;
        }

        @Override
        public final Exception getException() {
            return e;
        }

    }

    public static enum DocumentIndexEligibilityStatus {

        /** The document is eligible for all indexing. */
        INCLUDE,

        /**
         * The document is eligible for indexing, but metadata only should
         * be indexed and any content body of the document must be ignored.
         */
        INCLUDE_METADATA_ONLY,

        /** The document is not eligible for indexing and should be ignored. */
        EXCLUDE;
    }

    public static interface DocumentIndexEligibilityTestResult {

        /** Defines the result of the test. */
        public DocumentIndexEligibilityStatus getStatus();

        /**
         * To be called to react to the result by updating the tracker accordingly.  Depending
         * on the result of the test, the document may be given a status in the tracker or
         * removed from it.
         *
         * @param tracker the tracker to which the result is applied
         *
         * @throws SearchEngineDocumentTrackerModificationException if there are problems in executing the result
         */
        public void setStatus(DocumentTracker tracker, Document document)
        throws SearchEngineDocumentTrackerModificationException;

        /**
         * Whether the status of this result is {@link DocumentIndexEligibilityStatus#EXCLUDE}.
         *
         * @return true if so
         */
        public default boolean wasExcluded() {
            // Only EXCLUDE counts as excluded. INCLUDE_METADATA_ONLY does not.
            if (getStatus() == DocumentIndexEligibilityStatus.EXCLUDE) return true;
            return false;
        }

    }

    /**
     * Post-test exclusion status processing in the form of a method to be run
     * against the document tracker.
     */
    public static interface DocumentTrackingStatusModification {

        public void apply(DocumentTracker tracker, Document document)
        throws SearchEngineDocumentTrackerModificationException;

    }

    /**
     * Sets the status of a document in the document tracker with a detail message intended
     * to provide some information on why this is being done.  One of these may
     * be attached to an {@link DocumentIndexEligibilityTestResult index eligibility test result}
     * to provide this detail when tracker modification ({@link DocumentIndexEligibilityTestResult#setStatus}) is executed.
     */
    public static abstract class SetStatusWithDetailMessageModification implements DocumentTrackingStatusModification {

        private final String i18nResourceNameForDetailMessage;
        private final String[] args;
        private SetStatusWithDetailMessageModification(String i18nResourceNameForDetailMessage, String[] args) {
            this.i18nResourceNameForDetailMessage = i18nResourceNameForDetailMessage;
            this.args = args;
        }

        protected String getDetailMessage() {
            if (args == null) {
                return i18n.core(i18nResourceNameForDetailMessage);
            } else {
                return i18n.core(i18nResourceNameForDetailMessage, args);
            }
        }

    }

    /** Marks a document as skipped in the tracker. */
    public static final class SkipDocumentTrackingStatusModification extends SetStatusWithDetailMessageModification {

        public static final SkipDocumentTrackingStatusModification getInstance(String i18nResourceNameForDetailMessage) {
            return getInstance(i18nResourceNameForDetailMessage, null);
        }

        public static final SkipDocumentTrackingStatusModification getInstance(String i18nResourceNameForDetailMessage, String[] args) {
            return new SkipDocumentTrackingStatusModification(i18nResourceNameForDetailMessage, args);
        }

        private SkipDocumentTrackingStatusModification(String i18nResourceNameForDetailMessage, String[] args) {
            super(i18nResourceNameForDetailMessage, args);
        }

        @Override
        public final void apply(DocumentTracker tracker, Document document)
        throws SearchEngineDocumentTrackerModificationException {
            // Every tracked ID created for the document gets the same skip message.
            tracker.skip(TrackedDocumentId.createInstances(document), getDetailMessage());
        }

    }

    /** Marks a document as not permitted in the tracker. */
    public static final class SetNotPermittedDocumentTrackingStatusModification extends SetStatusWithDetailMessageModification {

        public static final SetNotPermittedDocumentTrackingStatusModification getInstance(String i18nResourceNameForDetailMessage) {
            return getInstance(i18nResourceNameForDetailMessage, null);
        }

        public static final SetNotPermittedDocumentTrackingStatusModification getInstance(String i18nResourceNameForDetailMessage, String[] args) {
            return new SetNotPermittedDocumentTrackingStatusModification(i18nResourceNameForDetailMessage, args);
        }

        private SetNotPermittedDocumentTrackingStatusModification(String i18nResourceNameForDetailMessage, String[] args) {
            super(i18nResourceNameForDetailMessage, args);
        }

        @Override
        public final void apply(DocumentTracker tracker, Document document)
        throws SearchEngineDocumentTrackerModificationException {
            tracker.setNotPermitted(TrackedDocumentId.createInstances(document),
                getDetailMessage());
        }

    }

    public static enum StandardDocumentIndexIneligibleTestResult implements DocumentIndexEligibilityTestResult {

        /** The document is of a type that the search configuration does not index. */
        REMOVE_UNINDEXED_DOCUMENT_TYPE(DOCUMENT_TRACKING_STATUS_REMOVE),

        /**
         * The document type is an entry that is a type intentionally not to be indexed, such
         * as proxies.
         */
        REMOVE_UNINDEXED_ENTRY_TYPE(DOCUMENT_TRACKING_STATUS_REMOVE),

        /** The document is a file but not WebDAV and is therefore unsupported in the index. */
        REMOVE_FILE_NON_WEBDAV(DOCUMENT_TRACKING_STATUS_REMOVE),

        /** The object is for some reason not a valid document and cannot be processed. */
        SKIP_FILE_INVALID(SkipDocumentTrackingStatusModification.getInstance("extsearch_admin_error_message_missing_file")),

        /** The document is a file representing a directory. */
        REMOVE_DIRECTORY(DOCUMENT_TRACKING_STATUS_REMOVE),

        /** The document is a file that is bigger than the maximum allowed size. */
        SKIP_FILE_TOO_LARGE(SkipDocumentTrackingStatusModification.getInstance("extsearch_admin_error_message_file_too_large")),

        /** The document is a file that matches a skip pattern. */
        SKIP_FILE_PATTERN(SkipDocumentTrackingStatusModification.getInstance("extsearch_admin_error_message_file_matches_skip_pattern")),

        /** The object reports as being too large (approximate, maximum bytes exceeded). */
        SKIP_SIZE_TOO_LARGE(DOCUMENT_TRACKING_STATUS_SET_SKIPPED_OVERSIZED_FILE),

        /** No space; document is not permitted:  To be indexed, the document needs a space, as part of its permissioning. */
        SET_NOT_PERMITTED_NO_ASSOCIATED_SPACE(SetNotPermittedDocumentTrackingStatusModification.getInstance("extsearch_admin_error_message_document_not_associated_with_project")),

        /** Space is not included in the index according to its settings.  See {@link ProjectSettings#includeInExternalSearchEngineIndex()}. */
        SKIP_PROJECT_ASSOCIATED_SPACE_NOT_INCLUDED(SkipDocumentTrackingStatusModification.getInstance("extsearch_admin_error_message_document_associated_with_project_not_included")),

        /** Project share document excluded: share files are not indexed according to the project settings. */
        SKIP_PROJECT_SHARE_FILE_EXCLUDED(SkipDocumentTrackingStatusModification.getInstance("extsearch_admin_error_message_share_file_in_project_excluded")),

        ;

        private final DocumentTrackingStatusModification mod;
        private StandardDocumentIndexIneligibleTestResult(DocumentTrackingStatusModification mod) {
            this.mod = mod;
        }

        @Override
        public final DocumentIndexEligibilityStatus getStatus() {
            return DocumentIndexEligibilityStatus.EXCLUDE;
        }

        @Override
        public final void setStatus(DocumentTracker tracker, Document document)
        throws SearchEngineDocumentTrackerModificationException {
            // A null document is accepted and makes no change to the tracker.
            if (document != null) mod.apply(tracker, document);
        }

    }

    public static final class DocumentIndexIneligibleTooOldTestResult implements DocumentIndexEligibilityTestResult {

        /**
         * Both dates are turned into text right away for the detail message, so neither may be
         * null.
         */
        public static final DocumentIndexIneligibleTooOldTestResult getInstance(Date lastModified, Date earliestAllowed) {
            return new DocumentIndexIneligibleTooOldTestResult(
                SkipDocumentTrackingStatusModification.getInstance("extsearch_admin_error_message_document_too_old_excluded",
                    new String[] {
                        lastModified.toString(),
                        earliestAllowed.toString()
                    }
                )
            );
        }

        private final SkipDocumentTrackingStatusModification mod;

        public DocumentIndexIneligibleTooOldTestResult(SkipDocumentTrackingStatusModification mod) {
            this.mod = mod;
        }

        @Override
        public final DocumentIndexEligibilityStatus getStatus() {
            return DocumentIndexEligibilityStatus.EXCLUDE;
        }

        @Override
        public final void setStatus(DocumentTracker tracker, Document document)
        throws SearchEngineDocumentTrackerModificationException {
            if (document != null) mod.apply(tracker, document);
        }

    }

    //================================================================
    // Engine lookup

    /** Accepts engines that are initialized and configured. */
    public static final Predicate<SearchEngine> CONFIGURED_ENGINES_ONLY = new Predicate<SearchEngine>() {
        @Override
        public final String toString() { return "Configured engines only"; }
        @Override
        public final boolean test(SearchEngine engine) {
            // Initialization is checked first, so an uninitialized engine is never asked for its
            // configuration.
            if (engine.checkInitQ() && engine.checkConfiguredQ()) return true;
            return false;
        }
    };

    /**
     * Gets a search engine by name from the server's search factory.
     */
    public static final SearchEngine get(String name) {
        return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(name);
    }

    /**
     * Gets all search engines that are {@link #CONFIGURED_ENGINES_ONLY configured}.
     */
    public static final Iterable<SearchEngine> getConfiguredEngines() {
        // The filter is lazy, so the configured state is tested each time the result is iterated.
        return Iterables.filter(ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines(),
                                CONFIGURED_ENGINES_ONLY::test);
    }

    //================================================================
    // Queries and results

    protected static final class ProductDisplay {

        private final String name,  versionId;

        public ProductDisplay(String name, String versionId) {
            this.name = name;
            this.versionId = versionId;
        }

        /**
         * Formatted display text.
         *
         * @return the text
         */
        public final String getDisplayText() {
            // Joined with a single space. A missing part is whatever StringUtil.join does with
            // null.
            return StringUtil.join(Arrays.asList(new String[] { name, versionId }), ' ');
        }

        public final String getVersionId() {
            return versionId;
        }

        /**
         * Whether the product display instance has all the constituent parts
         * it should have.
         *
         * @return true if the instance is complete
         */
        public final boolean isComplete() {
            // Only a complete value is cached for ten minutes.
            return name != null && versionId != null;
        }

    }

    /**
     * Provider of product display information.
     */
    private final class ProductDisplayProvider implements Supplier<ProductDisplay> {

        private final Context context;

        private ProductDisplayProvider(Context context) {
            this.context = context;
        }

        @Override
        public final ProductDisplay get() {
            return getProductDisplayImpl(context);
        }

    }

    /**
     * Cache of product display information, with thread-safe updating as needed.
     */
    private final class ProductDisplayCache {

        private ProductDisplay value;
        private Date expires = new Date(0L);

        /**
         * Gets the cached value, refreshing it from the provider once it has expired.
         * A {@link ProductDisplay#isComplete() complete} value is kept for ten minutes;
         * otherwise the provider is asked again on the next call.  A null from the
         * provider leaves the previous value in place.
         *
         * @param provider to obtain an instance if needed
         * @return the instance, or null if the provider has never supplied one
         */
        public final synchronized ProductDisplay get(ProductDisplayProvider provider) {
            final Date now = provider.context.getTodaysDate();
            // The expiry starts at the epoch, so the first call always asks the provider. An
            // incomplete value never moves the expiry, so every later call asks again until a
            // complete value arrives.
            if (now.after(expires)) {
                final ProductDisplay newValue = provider.get();
                if (newValue != null) {
                    value = newValue;
                    if (newValue.isComplete()) {
                        // A complete value is kept for 10*60*1000 = 600000 ms, which is ten
                        // minutes, from the context's current date.
                        expires = new Date(now.getTime() + (10*60*1000));
                    }
                }
            }
            return value;
        }

    }

    private final ProductDisplayCache productDisplay = new ProductDisplayCache();

    //================================================================
    // Methods required of implementations.

    //------------------------------------------------
    // General administration

    /**
     * Perform initialization.  The search engine may initialize itself based on config
     * parameters defined by the getConfiguration() method.
     */
    public abstract void init(SearchFactory factory, DocumentTracker tracker);

    /**
     * Hook for registering the instance for setting search.
     */
    protected abstract void registerForSettingSearch();

    /**
     * Get the batch manager for this engine instance.
     *
     * @param context
     * @return the batch manager
     * @throws AuthenticationException if the context is not permitted to obtain it
     */
    public final BatchManager getBatchManager(Context context)
    throws AuthenticationException {
        return BatchManager.getInstance(context, this);
    }

    /**
     * Get the {@link DocumentTracker}.
     *
     * @throws AuthenticationException if the context is not privileged to view this data
     */
    public final DocumentTracker getDocumentTracker(Context context)
    throws AuthenticationException {
        // The admin check comes before the tracker is returned, so callers without rights never
        // receive it.
        context.getSecurityManager()
            .checkServerAdminX();
        return tracker();
    }

    /**
     * Interface with an external search engine.
     */
    public abstract SearchConnector getSearchConnector();

    /**
     * Access to this engine's configuration.
     */
    public abstract SearchConfig getSearchConfig();

    /** See {@link #checkInitQ} */
    public final void checkInitX()
    throws IllegalStateException {
        if (!checkInitQ()) {
            throw new IllegalStateException("This SearchEngine object has not yet been initialized.");
        }
    }

    /**
     * Whether this object has been initialized; see {@link #init(SearchFactory, DocumentTracker)}.
     *
     */
    public abstract boolean checkInitQ();

    /**
     * Whether the index is currently configured: this object is initialized and
     * its {@link SearchConfig#exists() configuration exists}.
     *
     * @return true if the search index is configured
     */
    public final boolean checkConfiguredQ() {
        if (checkInitQ()) {
            // The config is read only after init, because it is only meaningful once initialized.
            return getSearchConfig().exists();
        } else {
            return false;
        }
    }

    /** See {@link #checkConfiguredQ} */
    public final void checkConfiguredX()
    throws SearchEngineNotConfiguredException {
        if (!checkConfiguredQ()) {
            throw new SearchEngineNotConfiguredException(this);
        }
    }

    /**
     * Whether this engine is {@link #checkConfiguredQ() configured},
     * {@link #hasBeenMarkedEnabled() enabled} and {@link #mayBeUsed() may be used}.
     *
     * @return true if so
     * @see #mayBeUsed()
     */
    public final boolean isAvailable() {
        // Both hasBeenMarkedEnabled and mayBeUsed are called only after configuration has passed,
        // which is the precondition mayBeUsed documents.
        return checkConfiguredQ() && hasBeenMarkedEnabled() && mayBeUsed();
    }

    /**
     * Whether this search engine has been enabled, even if not fully configured and usable.
     */
    public abstract boolean hasBeenMarkedEnabled();

    /**
     * Whether this instance may be used, assuming {@link #checkInitQ()} and {@link #checkConfiguredQ()}
     * have already been called and have returned true.
     * <p>
     * The default implementation simply returns {@link #isLicensed()}.
     *
     * @return true if so
     */
    protected boolean mayBeUsed() {
        return isLicensed();
    }

    /**
     * Whether this implementation requires that {@link #isLicensed()} returns true
     * for the index to be {@link #checkReadyToModifyIndexQ() usable}.
     * <p>
     * The default is true.
     *
     * @return true if {@link #isLicensed()} must return true in order for {@link #checkReadyToModifyIndexQ()}
     *          to return true
     */
    protected boolean usageRequiresLicensed() {
        return true;
    }

    /**
     * Whether the index is ready to be modified.  This combines licensing and
     * configuration tests and returns true only if index modification may be performed.
     *
     * @return true if so
     */
    public final boolean checkReadyToModifyIndexQ() {
        if (!checkConfiguredQ()) return false;
        // The license check is skipped entirely when a subclass does not require licensing.
        if (usageRequiresLicensed() && !isLicensed()) return false;
        return true;
    }

    /**
     * If {@link #usageRequiresLicensed} returns true and this engine is not {@link #isLicensed()}, throws
     * an exception.
     *
     * @throws LicenseException if {@link #usageRequiresLicensed} returns true and this engine is not {@link #isLicensed()};
     *          no exception otherwise
     */
    public final void checkLicensedX() {
        // Passes without error when licensing is not required, even if the engine is unlicensed.
        if (usageRequiresLicensed() && !isLicensed()) {
            throw new LicenseException("This TeamPage server is not licensed to use the " + getDisplayName() + " search engine.");
        }
    }

    /**
     * Checks that this engine is licensed and configured.
     *
     * @throws LicenseException if not licensed
     * @throws SearchEngineNotConfiguredException if not configured
     */
    public final void checkReadyToSearchX() {
        // License is checked before configuration, so an unlicensed and unconfigured engine
        // reports the license problem.
        checkLicensedX();
        checkConfiguredX();
    }

    /**
     * Checks that this engine is licensed and configured.
     *
     * @throws LicenseException if not licensed
     * @throws SearchEngineNotConfiguredException if not configured
     */
    public final void checkReadyToModifyIndexX() {
        checkLicensedX();
        checkConfiguredX();
    }

    /**
     * Get the logo URL.
     * <p>
     * The default implementation returns the configured "logo_url" value.
     *
     * @return the URL, which may be null
     */
    public String getLogoUrl(Context context) {
        return SimpleProperties.loadString(getConfiguration(), "logo_url");
    }

    //------------------------------------------------
    // Configuration

    /**
     * Name of the {@link DocumentTracker} for this instance.
     *
     */
    public String getDocumentTrackerName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_TRACKER, null);
    }

    /**
     * Returns the view type.
     *
     * @see #CONFIG_VIEW_TYPE
     */
    public String getViewType() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_VIEW_TYPE, null);
    }

    /**
     * Get the view display name.
     *
     * @see #CONFIG_VIEW_DISPLAY_NAME
     */
    public String getViewDisplayName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_VIEW_DISPLAY_NAME, null);
    }

    /**
     * Identifies what kind of rendering should be used when rendering
     * index content.
     *
     * @return the configured value, or "extsearch" by default
     */
    public String getIndexContentRenderer() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_RENDERER, "extsearch");
    }

    /**
     * Get the name of the form parser to use.
     *
     * @see #CONFIG_FORM_PARSER
     */
    public String getFormParserName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_FORM_PARSER, null);
    }

    /**
     * Get the name of the syntax parser to use in a GWT Rpc request.
     *
     * @see #CONFIG_FORM_PARSER_GWTRPC
     */
    public String getGwtrpcFormParserName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_FORM_PARSER_GWTRPC, null);
    }

    //------------------------------------------------
    // Licensing

    /**
     * Reports whether this index is licensed.
     *
     * @return true if so
     */
    public abstract boolean isLicensed();

    /**
     * Reports whether this index is licensed for "plus" features.
     *
     * @return true if so
     */
    public abstract boolean isPlusLicensed();

    /**
     * Send the license report after checking that the report interval
     * has elapsed since the last report.
     *
     * @return the outcome of the attempt. May not return null.
     */
    public abstract LicenseReporterResult sendLicenseReportIfTime(Context context);

    /**
     * Send a license report.
     *
     * @param majorAction The major server action that initiated
     *        this license report.
     *
     * @return the outcome of the attempt. May not return null.
     */
    public abstract LicenseReporterResult sendLicenseReport(
        Context context, String majorAction);

    /** Result for a failed license report attempt. */
    public static final LicenseReporterResult licenseReporterResultForException(Exception e) {
        // A failed report counts as not sent, with errors. Skipped also counts as not sent but
        // without errors.
        return new SimpleLicenseReporterResult(false, e);
    }

    /** Result for a license report that was sent. */
    public static final LicenseReporterResult licenseReporterResultForSuccess() {
        return new SimpleLicenseReporterResult(true, null);
    }

    /** Result for a license report that was not sent, without errors. */
    public static final LicenseReporterResult licenseReporterResultForSkipped() {
        return new SimpleLicenseReporterResult(false, null);
    }

    //------------------------------------------------
    // Meta-data on searchable content

    /**
     * Gets an iterator for all {@link Entry entries} that have sections.
     *
     * @param jrequest
     *
     * @return the results, as an iterator; never null
     * @throws SearchFailedException for any errors
     * @throws NullPointerException if {@code jrequest} is null
     */
    public final EntryIterator getEntriesWithSections(CJournalRequest jrequest)
    throws SearchFailedException {
        Objects.requireNonNull(jrequest, "journal request");
        final SearchQuery<?, ?> query = createDefaultBaseQuery(jrequest.getContext());
        // Only entries flagged by the ThisArticleHasSections property match. The type list
        // restricts results to entry-like types.
        query.setQuery(SearchFilter.createEncoding("props", "ThisArticleHasSections"));
        query.setSearchType("simple");
        final String projs;
        // A null project spec means no project restriction.
        if (jrequest.includesAllProjects()) {
            projs = null;
        } else {
            projs = SearchQuery.expandProjectsForQuery(jrequest.getProjects());
        }
        query.setProjects(projs);
        query.setSortBy("newest");
        query.setTypes("e,c,m,t,task,goal,milestone,profile,status");
        final QueryResult<?, ?> result = query.run(jrequest);
        if (result.wasSuccessful()) {
            return result.getSearchResultIterator().toEntryIterator(jrequest);
        } else {
            throw new SearchFailedException(result.getError());
        }
    }


    /**
     * Gets the last-modified date of the most recently modified document in a
     * project, found by a search.
     *
     * @return the date, or null if not known
     */
    @Beta
    public final Date getLastDocumentDate(Context context, Project project)
    throws SearchFailedException {
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(project, "Project");
        if (!project.isValid()) {
            throw new MessageException("Invalid Project.");
        }
        final SearchQuery<?, ?> query = createDefaultBaseQuery(context);
        // Duplicates are shown so that the newest document is not hidden by duplicate collapsing.
        query.setAttributes(ATTRIBUTES_SHOW_DUPLICATES);
        query.setQuery("*:*");
        query.setSearchType("simple");
        query.setProjects(project.getName());
        // Sorting by descending last-modified with a maximum of one result returns only the newest
        // document.
        query.setSortBy("-lastmod");
        final JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setMaxResults(1);
        final QueryResult<?, ?> result = query.run(jrequest);
        if (!result.wasSuccessful()) {
            throw new SearchFailedException(result.getError());
        }
        final SearchResultIterator<?> iter = result.getSearchResultIterator();
        if (!iter.hasNext()) {
            return null;
        } else {
            try {
                return iter.next().getDocument(jrequest).getDateLastModified();
            } catch (DocumentLoadFailedException | AuthenticationException e) {
                Debug.logWarning(Debug.extsearch, e, "Failed to retrieve document for latest activity in " + project);
                return null; // we should not fail here
            }
        }
    }
    /**
     * A fixed attribute set that reports only showDuplicates=true. Every other name gives null.
     */
    private static final SearchQuery.Attributes ATTRIBUTES_SHOW_DUPLICATES = new SearchQuery.Attributes() {
        @Override
        public final void foreachCompleteValue(String key, Consumer<String> callback) { /* Not supported */ }
        @Override
        public final String getProperty(String name) {
            if (StringUtils.isBlank(name)) return null;
            if ("showDuplicates".equals(name)) return "true";
            return null;
        }
        @Override
        public final Set<String> getPropertyNames() {
            return ImmutableSet.of("showDuplicates");
        }
    };

    //----------------------------------------------------------------------
    // Queries

    /**
     * Creates a query for this engine with the given parameters.
     *
     * @param context provides personalization, authorization and other information
     *          for creating or executing the query; non-null
     *
     * @return the query
     */
    public abstract SearchQuery<?, ?> createQuery(Context context, SearchQuery.Parameters parameters);

    /**
     * Creates a query for this engine with no parameters applied.
     */
    public abstract SearchQuery<?, ?> createDefaultBaseQuery(Context context);

    /**
     * Applies the parameters to the query.  A missing sort order or query type is taken
     * from the user's preferences for this engine.  Does nothing if {@code parameters} is null.
     */
    protected final void applyParameters(Context context, SearchQuery.Parameters parameters, SearchQuery<?, ?> query) {
        // With null parameters the query keeps its defaults, including sort and type.
        if (parameters == null) return;
        query.setQuery(parameters.getQuery());
        query.setFilters(parameters.getFilters());
        String sortBy = parameters.getSortBy();
        if (sortBy == null) {
            // Only null falls back to the sort preference, while a blank query type also falls
            // back. An empty sortBy string is passed through as is.
            sortBy = getPreferredSortBy(context);
        }
        query.setSortBy(sortBy);
        query.setTypes(parameters.getTypes());
        query.setStatuses(parameters.getStatuses());
        query.setFacets(parameters.getFacets());
        query.setProjects(parameters.getProj());
        String queryType = parameters.getQueryType();
        if (StringUtils.isBlank(queryType)) {
            queryType = getPreferredQueryType(context);
        }
        query.setSearchType(queryType);
        query.setSimilarTo(parameters.getSimilarTo());
        query.setSimilarType(parameters.getSimilarType());
        query.setIncludeTemplates(parameters.includeTemplates());
        final QueryDateRangeUtil.QueryDateRange dateRange = parameters.getDateRange();
        // An absent date range leaves the query's dates untouched.
        if (dateRange != null) {
            dateRange.modifyQuery(query);
        }
        query.setBoostFields(parameters.getBoostFields());
        query.setAttributes(parameters.getAttributes());
    }

    /** The user's preferred query type for this engine; "s" by default. */
    protected String getPreferredQueryType(Context context) {
        // The preference is read from the user's namespace named after this engine.
        return SimpleProperties.loadString(context.getPersonal().getPreferences().getProperties()
                                                  .getNamespace(getName()), "type", "s");
    }

    /** The user's preferred sort order for this engine; "-rank" by default. */
    protected String getPreferredSortBy(Context context) {
        return SimpleProperties.loadString(context.getPersonal().getPreferences().getProperties()
                                                  .getNamespace(getName()), "sortby", "-rank");
    }

    //----------------------------------------------------------------------
    // Query results

    /**
     * Performs a search for an individual document by its ID, as used in the index.
     *
     * @return the result if exactly one was found; null otherwise
     *
     * @throws SearchFailedException if the search fails
     * @throws NullPointerException if {@code jrequest} is null
     */
    public final SearchResult<?> searchForSingleDocument(CJournalRequest jrequest, String searchId)
    throws SearchFailedException {
        final QueryResult<?, ?> result = getSingleDocumentBaseQuery(jrequest.getContext(), searchId)
            .run(jrequest);
        final SearchFailedException e = result.getSearchFailedException();
        if (e != null) throw e;
        final SearchResultIterator<?> iter = result.getSearchResultIterator();
        // Anything but exactly one hit gives null, so ambiguous IDs are never resolved to an
        // arbitrary result.
        if (iter.getResultCount() == 1) {
            return iter.next();
        } else {
            Debug.extsearch.println("Expected a unique result from ",
                                              getDisplayName(), "(", getName(), ") ",
                                              "for document ID ", searchId, ".");
            return null; // finding 0 or 2+ results is not expected
        }
    }

    /**
     * Creates a default query used as the basis for finding an individual result.
     */
    public abstract SearchQuery<?, ?> getSingleDocumentBaseQuery(Context context, String searchId);

    /**
     * Get the cached query result for a key.
     *
     * @return the result
     */
    public abstract QueryResult<?, ?> getCachedQueryResult(Scope scope, String key);

    /**
     * Get the current query result.
     *
     * @return the result
     */
    public abstract QueryResult<?, ?> getCurrentQueryResult(Scope scope);

    /**
     * Get the current search result.
     *
     * @return the result
     */
    public abstract SearchResult<?> getCurrentSearchResult(Scope scope);

    /**
     * Gets the document tracker operations that may be allowed.
     *
     * @param context
     * @return the operations; not null
     */
    public abstract DocumentTrackerOperations getTrackerOperations(Context context);

    /**
     * Gets an object with data accessible to administrators (server admins)
     * for display on administration-related screens.
     *
     * @param context the query context
     *
     * @return the admin data, or null if the context is neither a server admin nor self-induced
     */
    public final IndexAdminData getIndexAdminData(Context context) {
        // Access is allowed for server admins, and also for self-induced requests from the server
        // itself. Other contexts get null, not an exception.
        if (!context.getSecurityManager().checkServerAdminQ() && !context.getRequest().isSelfInduced()) {
            return null; // secured
        }
        else {
            return createIndexAdminData();
        }
    }

    //----------------------------------------------------------------------
    // Information about search indexing and program contents

    /**
     * Gets a text-based representation of a product, possibly including a version.
     * <p>
     * The result is not query-specific and the caller must have admin access to the server to
     * execute this method.
     *
     * @return the text
     * @throws AuthenticationException if the context is not privileged to view this data
     */
    public final String getProductDisplayText(Context context)
    throws AuthenticationException {
        final ProductDisplay display = getProductDisplay(context);
        return display != null ? display.getDisplayText() : i18n.core("n_a");
    }

    /**
     * Gets information about the product represented by the search engine.
     * <p>
     * The result is not query-specific and the caller must have admin access to the server to
     * execute this method.
     *
     * @return the product display data
     *
     * @throws AuthenticationException if the context is not privileged to view this data
     */
    private final ProductDisplay getProductDisplay(Context context)
    throws AuthenticationException {
        context.getSecurityManager()
            .checkServerAdminX();
        // The admin check above runs before the cache on every call, so cached data is never
        // handed to a non-admin.
        return productDisplay.get(new ProductDisplayProvider(context));
    }

    public String getFacetBucketDisplayName(Context context, String facetName, String bucketId) {
        return FacetBucketUtil.getFacetBucketDisplayName(context, facetName, bucketId);
    }

    //----------------------------------------------------------------------
    // Indexing utilities

    /**
     * Applies indexing modifiers to a document currently being indexed
     *
     * @param indexingDocument The document being indexed.
     *
     * @throws IndexingModifierException If an {@link IndexingModifier#apply
     *        indexing operation modifier's application} to this document
     *        results in an exception.
     */
    public final void applyIndexingModifiers(IndexingDocument<?> indexingDocument)
    throws IndexingModifierException {
        // Modifiers run in the factory's order. The first one that throws stops the rest for this
        // document.
        for (final IndexingModifier modifier : ServerConfiguration.getInstance().getSearchFactory().getIndexingModifiers()) {
            modifier.apply(indexingDocument);
        }
    }

    //----------------------------------------------------------------------
    // Rendering / parsing

    /**
     * Gets the SDL template specification for rendering a search result of the given proxy type.
     * The "traction" and "web" types use built-in templates; other types are looked up
     * through their plugin.
     *
     * @return the template spec
     */
    public String getSearchResultRenderingSdlTemplateSpec(Context context, ProxyType type, String template) {
        switch (type.getName()) {
        case "traction":
        case "web":
            return getBuiltInSearchResultTypeRenderingSdlTemplateSpec(context, type, template);
        default:
            return getCustomSearchResultTypeRenderingSdlTemplateSpec(context, type, template);
        }
    }

    protected final String getBuiltInSearchResultTypeRenderingSdlTemplateSpec(Context context, ProxyType type, String template) {
        final String fullSpec = "com.bralatix.sdl.proxy." + type.getName() + '-' + getName() + '#' + template;
        final SdlFactory sdl = context.getSdlFactory();
        final TemplateReference ref = sdl.createReference(fullSpec);
        // A proxy-and-engine specific template is used only if it is defined. Otherwise the type's
        // generic root template is used.
        if (sdl.isReferenceDefined(null, ref)) {
            return fullSpec;
            }
        else {
            return type.getTemplateRootSpec() + '#' + template;
        }
    }

    protected final String getCustomSearchResultTypeRenderingSdlTemplateSpec(Context context, ProxyType type, String template) {
        final String pluginName = type.getPluginName() + '.' + getName();
        final Plugin plugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin(pluginName);
        // A missing or disabled plugin, or an undefined template, falls back to the type's generic
        // root template.
        if (plugin != null && plugin.isEnabled()) {
            // The default root is the type root suffixed with "-" and the engine name, so fullSpec
            // is never null here.
            String fullSpec = SimpleProperties.loadString(plugin.getConfiguration(), PROP_NAME_RESULT_ROOT_SPEC,
                type.getTemplateRootSpec() + '-' + getName());
            if (fullSpec != null) {
                fullSpec += '#' + template;
                final SdlFactory sdl = context.getSdlFactory();
                final TemplateReference ref = sdl.createReference(fullSpec);
                if (sdl.isReferenceDefined(null, ref)) {
                    return fullSpec;
                }
            }
        }
        return type.getTemplateRootSpec() + '#' + template;
    }

    /** Name of the plugin configuration property with the SDL root for search result rendering. */
    private static final String PROP_NAME_RESULT_ROOT_SPEC = "result_sdl_root";

    /**
     * Get name of the section tag to be used in SDL with search results.
     * <p>
     * The default implementation returns "{name}.search.section", where "{name}" is the value
     * of {@link #getName()}.
     */
    public String getSearchSectionSdlTagName() {
        // Example: an engine named "solr" gives "solr.search.section".
        return new MessageFormat(DEFAULT_SEARCH_SECTION_TAG_NAME_FORMAT).format(new Object[] { getName() });
    }
    private static final String DEFAULT_SEARCH_SECTION_TAG_NAME_FORMAT = "{0}.search.section";

    //----------------------------------------------------------------------
    // Index administration utilities

    /**
     * Get all available facets from this search engine: the configured ones
     * followed by custom facets from the search configuration.
     */
    public final List<? extends Facet> getAvailableFacets() {
        // A LinkedHashSet keeps engine facets first and drops any custom facet equal to one
        // already added.
        Set<Facet> ret = new LinkedHashSet<Facet>();
        // Add the facets that the engine knows about
        ret.addAll(name2facet.values());
        // Account for additional facets for custom properties
        ret.addAll(getSearchConfig().getCustomFacets());
        return new ArrayList<Facet>(ret);
    }
    /**
     * Filled only by the constructor from "facet_names". Other methods only read it.
     */
    private final Map<String, Facet> name2facet = new ConcurrentHashMap<String, Facet>();

    /**
     * Get a search facet by its internal name.
     *
     * @param name
     * @return the facet, or null if none
     */
    public final Facet getFacet(String name) {

        // Check the core, search-engine facets
        final Facet ret = name2facet.get(name);
        // Engine facets take precedence over custom facets with the same name.
        if (ret != null) return ret;

        // Now check out the config, for custom facets
        return getSearchConfig().getCustomFacet(name);
    }


    /**
     * Get the facet with a specified name, intended to be provided as specified in
     * a {@link com.bralatix.sdk.search.SearchQuery.Filters filter}.
     * <p>
     * The default implementation invokes {@link #getOrCreateFacet(String, String)}.
     *
     * @return the facet; never null
     * @see #getFacet
     */
    public Facet getOrCreateFacetForSearchQueryFilter(String filterName, String facetDisplayName) {
        return getOrCreateFacet(filterName, facetDisplayName);
    }

    //----------------------------------------------------------------------
    // Implementation-specific methods required of implementers

    /**
     * Get the product display information.
     * <p>
     * Support for product display is optional.  The method
     * may simply return null to indicate "N/A".
     *
     * @return the product display, or null
     */
    protected abstract ProductDisplay getProductDisplayImpl(Context context);

    /**
     * Creates a new {@link IndexAdminData} object with data relevant to administration.
     */
    protected abstract IndexAdminData createIndexAdminData();


    //------------------------------------------------
    // Query parsing patterns

    /**
     * These regex patterns are used to recognize and take apart queries
     * made of AND and OR groups of terms.
     */
    protected static final String NORMAL_CHARS_SPEC = "^,\"\\(\\)";
    /**
     * A normal term is one or more characters other than comma, quote and parentheses, with an
     * optional trailing "*".
     */
    protected static final String NORMAL_GROUP_SPEC = "[" + NORMAL_CHARS_SPEC + "]";
    protected static final String NORMAL_TERM_SPEC = NORMAL_GROUP_SPEC + "+\\*?";
    protected static final String QUOTED_CHARS_SPEC = "^\"";
    protected static final String QUOTED_GROUP_SPEC = "[" + QUOTED_CHARS_SPEC + "]";
    /**
     * Quoted terms match reluctantly, so each quoted term stops at its own closing quote.
     */
    protected static final String QUOTED_TERM_SPEC = QUOTED_GROUP_SPEC + "+?";

    protected static final String TERM_SPEC = "("+ NORMAL_TERM_SPEC + "|\"" + QUOTED_TERM_SPEC + "\")";

    protected static final String AND_SPEC = "\\s*AND\\s*";
    protected static final String LPAREN_SPEC = "\\s*\\(\\s*";
    protected static final String RPAREN_SPEC = "\\s*\\)\\s*";
    protected static final String OR_SPEC = "\\s*OR\\s*";
    protected static final String COMMA_SPEC = "\\s*,\\s*";

    /**
     * Example: a, "b c", d* matches as three comma-separated terms.
     */
    protected static final String ONE_OR_MORE_TERMS_SPEC = TERM_SPEC + "(" + COMMA_SPEC + TERM_SPEC + ")*";
    protected static final String OR_TERM_SPEC = OR_SPEC + LPAREN_SPEC + ONE_OR_MORE_TERMS_SPEC + RPAREN_SPEC;

    /**
     * Gets whether the query is in some AND-of-ORs format as follows:
     * <pre><code>
     *   AND
     *     (
     *       OR ( 'x' ),
     *       OR ( 'x', 'y' ... ),
     *       ... more ORs
     *     )
     * </code></pre>
     */
    public static final Pattern   CONJUNCTION_OF_DISJUNCTIONS_QUERY_FORMAT =
        Pattern.compile("(?i)" + AND_SPEC + LPAREN_SPEC + OR_TERM_SPEC + "(" + COMMA_SPEC + OR_TERM_SPEC + ")*" + RPAREN_SPEC);

    /**
     * Pattern for an OR term; see {@link #CONJUNCTION_OF_DISJUNCTIONS_QUERY_FORMAT}.
     */
    public static final Pattern OR_TERM = Pattern.compile("(?i)" + OR_TERM_SPEC);


    /**
     * Pattern for a single term, possibly surrounded by whitespace.
     */
    protected static final String INDIVIDUAL_TERM_SPEC = "\\s*" + TERM_SPEC + "\\s*";
    protected static final Pattern INDIVIDUAL_TERM = Pattern.compile(INDIVIDUAL_TERM_SPEC);


    //=================================================================================
    // Utilities

    // Querying helper methods

    /**
     * Attempts to detect a query of the format
     * <pre>
     *   AND
     *     (
     *       OR ( 'x' ),
     *       OR ( 'x', 'y' ... ),
     *       ... more ORs
     *     )
     * </pre>
     * and captures the terms of each OR.
     *
     * @return false if the query is not in this format
     */
    private static final boolean tryToCaptureMultipleOrTerms (String query, List<ArrayList<String>> results) {
        // The whole query must match before the terms are extracted. On failure results is left
        // unchanged.
        if (CONJUNCTION_OF_DISJUNCTIONS_QUERY_FORMAT.matcher(query).matches()) {

            // Collect the terms of each OR
            Matcher m = OR_TERM.matcher(query);
            while (m.find()) {
                results.add(getAnOrTerm(m));
            }
            return true;
        }
        return false;
    }


    /**
     * Attempts to detect and capture a single OR of the format
     * <tt>OR('x', 'y', ...)</tt>.
     *
     * @return false if the query is not in this format
     */
    private static final boolean tryToCaptureOneOrTerm (String query, List<ArrayList<String>> results) {
        // See if this matches OR_TERM
        Matcher m = OR_TERM.matcher(query);
        if (m.matches()) {
            results.add(getAnOrTerm(m));
            return true;
        }
        return false;
    }

    /**
     * Assumes the pattern <tt>OR ( <terms> )</tt>.
     */
    private static final ArrayList<String> getAnOrTerm (Matcher m) {
        // Takes the text between the first "(" and the final character, which is assumed to be
        // ")". Example: "OR (a, b)" gives "a, b".
        String termsSpec = m.group().trim();
        // Grab the text inside the parentheses
        termsSpec = StringUtil.getTrimmedSubstring(termsSpec,
                                                   termsSpec.indexOf('('),
                                                   termsSpec.length() - 1 /* one short of ) */);

        ArrayList<String> terms = new ArrayList<String>();
        Matcher termMatcher = INDIVIDUAL_TERM.matcher(termsSpec);
        while (termMatcher.find()) {
            // Group 1 keeps the quotes of a quoted term, so "b c" is stored with its quote marks.
            terms.add(termMatcher.group(1).trim());
        }

        return terms;
    }

    /**
     * Gets or creates a facet using a particular name, which is also used as the display name.
     * <p>
     * Invokes {@link #getFacet(String)} to check if there is an existing instance and creates
     * one if none exists.
     *
     * @return the facet; never null
     */
    protected Facet getOrCreateFacet(String facetName) {
        return getOrCreateFacet(facetName, facetName);
    }

    /**
     * Gets or creates a facet with a particular name and a particular name for display.
     *
     * @return see {@link #getOrCreateFacet(String name)}
     */
    protected Facet getOrCreateFacet(String facetName, String facetDisplayName) {
        Facet ret = getFacet(facetName);
        // The created facet is not stored, so each call for an unknown name returns a new
        // instance.
        if (ret == null) ret = new SimpleFacet(facetName, ObjectUtils.getIfNull(facetDisplayName, facetName));
        return ret;
    }

    /**
     * True if thumbnail previews are supported and configured, else false.
     */
    public boolean hasThumbnailPreviews() {
        if ((supportsThumbnailPreviews() && getSearchConfig().thumbnailPreviewsAvailable())) return true;
        return false;
    }

    /**
     * Reports whether the search engine type supports thumbnail previews; see
     * {@link #hasThumbnailPreviews}.
     * <p>
     * The default implementation returns {@code false}.
     */
    protected boolean supportsThumbnailPreviews() {
        return false;
    }

    /**
     * All parameter names that need to be retained in URLs for search
     * queries: the standard search parameters, this engine's debug parameter
     * and any {@link #getKeepCustomUrlParameterNames() custom ones}.
     */
    public Collection<String> getKeepUrlParameterNames() {
        // Mix in the custom params with the standard ones.
        Set<String> ret = new LinkedHashSet<String>(UrlParam.SEARCH_ENGINE_QUERY_PARAMETERS);

        // Add a debug parameter for the search engine
        ret.add(getName() + "-debug");

        // Now add the custom ones if any
        ret.addAll(getKeepCustomUrlParameterNames());

        return ret;
    }

    /**
     * @see #getKeepUrlParameterNames()
     */
    protected abstract Collection<String> getKeepCustomUrlParameterNames();

    /**
     * Whether "Find Similar" should be shown, according to the user's preferences.
     *
     * @return true if "Find Similar" should be shown for items by this user
     */
    public boolean showFindSimilar(Context context) {
        // Stored as show_find_similar in this engine's namespace; a missing value means false.
        return SimpleProperties.loadBoolean(context.getUser().getUserPreferences(context).getProperties(),
                                   SimplePropertyNameMapper.ns(getName(),
                                                               "show_find_similar"),
                                   false);
    }

    // Hard/fast indexing utilities

    /**
     * Obtains the eligibility test result for {@link Document} and applies it to the document tracker.
     * The test may differentiate between full indexing of the document and including
     * only metadata about the document in the index.
     *
     * @see #getDocumentIndexEligibilityTestResult(Document)
     *
     * @throws AuthenticationException if the document's context is not privileged to access the tracker
     * @throws SearchEngineDocumentTrackerModificationException if there are problems in executing the result
     */
    public final DocumentIndexEligibilityTestResult getAndApplyIndexExclusionStatus(Document document)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        // Requires the document's context to be a server admin, because the tracker is fetched
        // through the admin check.
        return getAndApplyIndexExclusionStatus(document, getDocumentTracker(document.getContext()));
    }

    /**
     * See {@link #getAndApplyIndexExclusionStatus(Document)}.
     *
     * @param tracker a non-null instance to which the result is applied
     */
    public final DocumentIndexEligibilityTestResult getAndApplyIndexExclusionStatus(Document document, DocumentTracker tracker)
    throws SearchEngineDocumentTrackerModificationException {
        Objects.requireNonNull(tracker, "DocumentTracker");
        final DocumentIndexEligibilityTestResult exclusionStatus = getDocumentIndexEligibilityTestResult(document);
        // The tracker is updated before the result is returned, even for an INCLUDE result, whose
        // setStatus does nothing.
        exclusionStatus.setStatus(tracker, document);
        return exclusionStatus;
    }

    /**
     * The EXCLUDE status makes wasExcluded() true, so callers stop processing this document.
     * setStatus records ERROR_INDEX instead of removing it from the tracker.
     */
    public static final DocumentIndexEligibilityTestResult INDEX_EXCLUSION_STATUS_UNKNOWN_ERROR =
        new DocumentIndexEligibilityTestResult() {
            @Override
            public final String toString() { return "Unknown error"; }
            @Override
            public final DocumentIndexEligibilityStatus getStatus() { return DocumentIndexEligibilityStatus.EXCLUDE; }
            @Override
            public final void setStatus(DocumentTracker tracker, Document document)
            throws SearchEngineDocumentTrackerModificationException {
                tracker.setStatus(TrackedDocumentId.createInstances(document),
                                                DocumentStatus.ERROR_INDEX,
                                                "There was an unknown error");
            }
        };

    public static final DocumentIndexEligibilityTestResult INDEX_EXCLUSION_STATUS_INCLUDE =
        new DocumentIndexEligibilityTestResult() {
            @Override
            public final String toString() { return "Include"; }
            @Override
            public final DocumentIndexEligibilityStatus getStatus() { return DocumentIndexEligibilityStatus.INCLUDE; }
            @Override
            public final void setStatus(DocumentTracker tracker, Document document) {
                /* nothing to do; normal processing continues */
            }
        };

    public static final DocumentIndexEligibilityTestResult INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY =
        new DocumentIndexEligibilityTestResult() {
            @Override
            public final String toString() { return "Include metadata only"; }
            @Override
            public final DocumentIndexEligibilityStatus getStatus() { return DocumentIndexEligibilityStatus.INCLUDE_METADATA_ONLY; }
            @Override
            public final void setStatus(DocumentTracker tracker, Document document) {
                /* nothing to do; normal processing continues */
            }
        };

    public static final DocumentTrackingStatusModification DOCUMENT_TRACKING_STATUS_REMOVE =
        new DocumentTrackingStatusModification() {
            @Override
            public final String toString() { return "Remove the document from the tracker"; }
            @Override
            public final void apply(DocumentTracker tracker, Document document)
            throws SearchEngineDocumentTrackerModificationException {
                for (final TrackedDocumentId id : TrackedDocumentId.createInstances(document)) {
                    // Removal is done one ID at a time. A failure part way through leaves the
                    // earlier IDs already removed.
                    tracker.remove(id.getId());
                }
            }
        };

    public static final DocumentTrackingStatusModification DOCUMENT_TRACKING_STATUS_SET_SKIPPED_OVERSIZED_FILE =
        new DocumentTrackingStatusModification() {
            @Override
            public final String toString() { return "Set skipped status on oversized file"; }
            @Override
            public final void apply(DocumentTracker tracker, Document document)
            throws SearchEngineDocumentTrackerModificationException {
                // The message shows the document's approximate byte size, not the configured
                // limit.
                tracker.skip(TrackedDocumentId.createInstances(document), i18n.core(
                    "extsearch_admin_error_message_file_too_large",
                        new String[] { NumberFormats.getFormattedByteSize(document.getApproximateByteSize()) }));
            }
        };

    /**
     * Checks various metadata about whether the document should be indexed by this engine.
     * Any runtime failure during the check yields {@link #INDEX_EXCLUSION_STATUS_UNKNOWN_ERROR}.
     */
    public final DocumentIndexEligibilityTestResult getDocumentIndexEligibilityTestResult(Document document) {
        Objects.requireNonNull(document, "Document");
        // Every RuntimeException from the checks becomes an ERROR_INDEX tracker status rather than
        // propagating. A failing document is therefore marked and indexing goes on.
        try {
            return getDocumentIndexEligibilityTestResultImpl(document);
        } catch (RuntimeException e) {
            Debug.logError(e, "Failed to determine eligibility for " + ObjectsUtil.safeToString(document, "?"));
            return INDEX_EXCLUSION_STATUS_UNKNOWN_ERROR;
        }
    }

    /**
     * Checks run in a fixed order and the first failing check decides the result. Type, then
     * space, then space settings, then entry or file rules, then size, and the age test comes
     * last. Reordering changes which tracker modification a document gets, such as remove, skip or
     * not permitted.
     */
    private final DocumentIndexEligibilityTestResult getDocumentIndexEligibilityTestResultImpl(Document document) {
        final SearchConfig searchConfig = getSearchConfig();
        final DocumentType docType = document.getDocumentType();
        // A document with a null type is not excluded by the type check.
        if (docType != null && !searchConfig.isIndexed(docType)) {
            Debug.extsearch.println(document, " excluded from ", this,
                                              " index: unindexed type ", docType);
            return StandardDocumentIndexIneligibleTestResult.REMOVE_UNINDEXED_DOCUMENT_TYPE;
        }
        final Project project = document.getContainingProject();
        if (project == null) {
            Debug.extsearch.println(document, " excluded from",
                                              this, " index: no associated space");
            return StandardDocumentIndexIneligibleTestResult.SET_NOT_PERMITTED_NO_ASSOCIATED_SPACE;
        }
        final ProjectSettings projectSettings = project.getSettings();
        if (!projectSettings.includeInExternalSearchEngineIndex()) {
            Debug.extsearch.println(document, " excluded from", this,
                                              " index: not including content from containing space ", project);
            return StandardDocumentIndexIneligibleTestResult.SKIP_PROJECT_ASSOCIATED_SPACE_NOT_INCLUDED;
        } else if (DocumentType.projectShareType().equals(document.getDocumentType())) {
            // The INCLUDE mode falls through to the normal checks below.
            switch (projectSettings.getShareFileSearchEngineIndexIncludeMode()) {
            case METADATA_ONLY:
                return getStatusOrTooOldEligibilityTestResult(document, searchConfig,
                    INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY, document,
                    " excluded from", this, " index: including shared file metadata only in containing space ", project);
            case EXCLUDE:
                Debug.extsearch.println(document, " excluded from", this,
                                                  " index: not including shared files in containing space ", project);
                return StandardDocumentIndexIneligibleTestResult.SKIP_PROJECT_SHARE_FILE_EXCLUDED;
            default:
                break;
            }
        }
        // Only entries go through the entry-type filter, and only files go through the file
        // checks. Other document kinds go straight to the size check.
        if (document instanceof Entry && !ENTRY_TYPE_FILTER_TYPES_TO_BE_INDEXED.test((Entry)document)) {
            Debug.extsearch.println((Entry)document, " excluded from ", this,
                                              " index: filtered entry type ",
                                              ((Entry)document).getEntryTypeName());
            return StandardDocumentIndexIneligibleTestResult.REMOVE_UNINDEXED_ENTRY_TYPE;
        } else if (document instanceof File) {
            final File file = (File)document;
            // The file checks are ordered: WebDAV, valid, directory, skip pattern, then empty. A
            // non-WebDAV file is removed even if it is also invalid.
            if (!file.isWebDAV()) {
                Debug.extsearch.println(file, " excluded from ", this, " index: non-WebDAV");
                return StandardDocumentIndexIneligibleTestResult.REMOVE_FILE_NON_WEBDAV;
            } else if (!file.isValid()) {
                Debug.extsearch.println(file, " excluded from ", this, " index: invalid (missing?)");
                return StandardDocumentIndexIneligibleTestResult.SKIP_FILE_INVALID;
            } else if (file.isDirectory()) {
                Debug.extsearch.println(file, " excluded from ", this, " index: directory");
                return StandardDocumentIndexIneligibleTestResult.REMOVE_DIRECTORY;
            } else if (!searchConfig.isFileIndexed(file)) {
                if (searchConfig.shouldIndexMetadataForUnindexedFiles()) {
                    return getStatusOrTooOldEligibilityTestResult(document, searchConfig,
                        INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY, file,
                        " metadata only: would have been excluded because it matches skip pattern, ",
                        "but metadata included by a setting for files that are normally not indexed");
                } else {
                    Debug.extsearch.println(file, " excluded from ", this, " index: matches skip pattern");
                    return StandardDocumentIndexIneligibleTestResult.SKIP_FILE_PATTERN;
                }
            } else if (file.getByteSize() == 0) {
                return getStatusOrTooOldEligibilityTestResult(document, searchConfig,
                    INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY, file,
                    " metadata only because the file is empty (0 bytes)");
            }
        }
        final long approximateByteSize = document.getApproximateByteSize();
        final long maxAllowedByteSize = searchConfig.batchMaxFileBytes;
        // Size is compared strictly, so a document of exactly batchMaxFileBytes is still indexed
        // in full. Example: with a 10 MB limit, a 10 MB document is included and one byte more is
        // skipped or kept as metadata only.
        if (approximateByteSize > maxAllowedByteSize) {
            if (searchConfig.shouldIndexMetadataForUnindexedFiles()) {
                return getStatusOrTooOldEligibilityTestResult(document, searchConfig,
                    INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY, document,
                    " metadata only: would have been excluded because it's too large, ",
                    "but metadata included by a setting for files that are normally not indexed");
            } else {
                if (Debug.extsearch.enabled()) {
                    Debug.extsearch.println(document, " excluded from ", this,
                        " index: byte size too large (",
                        NumberFormats.getFormattedByteSize(approximateByteSize), " > ",
                        NumberFormats.getFormattedByteSize(maxAllowedByteSize), ")");
                }
                return StandardDocumentIndexIneligibleTestResult.SKIP_SIZE_TOO_LARGE;
            }
        } else {
            return getStatusOrTooOldEligibilityTestResult(document, searchConfig,
                INDEX_EXCLUSION_STATUS_INCLUDE, document,
                " included in ", this, " index");
        }
    }

    /**
     * Returns an ineligibility due to the document being too old, if a maximum document age is
     * configured and the document was last modified before it; otherwise returns the given result.
     *
     * @param eligibleResult the result to return if the document was not excluded as being too old
     * @param onUseResultDebugArgs arguments supplied directly to {@link Debug#println}
     *            if not excluded as being too old, logged before returning {@code eligibleResult}
     */
    private final DocumentIndexEligibilityTestResult getStatusOrTooOldEligibilityTestResult(Document document,
                                                                                            SearchConfig searchConfig,
                                                                                            DocumentIndexEligibilityTestResult eligibleResult,
                                                                                            Object... onUseResultDebugArgs) {
        // With no maximum age configured every eligible document passes. Otherwise the threshold
        // is worked out from the context's "today", and a lastModified strictly before it excludes
        // the document. A document modified exactly at the threshold is kept.
        if (searchConfig.maximumDocumentAge != null) {
            final Date lastAllowed = searchConfig.maximumDocumentAge.getStartDate(document.getContext().getTodaysDate());
            final Date lastModified = document.getDateLastModified();
            // A null last-modified date would throw here. The public caller turns that
            // RuntimeException into INDEX_EXCLUSION_STATUS_UNKNOWN_ERROR.
            if (lastModified.before(lastAllowed)) {
                Debug.extsearch.println(document, " excluded from ", this,
                                        " index: document is too old (last modified at ", lastModified,
                                        ", before threshold ", lastAllowed, ")");
                return DocumentIndexIneligibleTooOldTestResult.getInstance(lastModified, lastAllowed);
            }
        }
        // The debug arguments are logged only when the document was not excluded as too old, so
        // each branch's message describes the result actually returned.
        Debug.extsearch.println(onUseResultDebugArgs); // OK to call even without args
        return eligibleResult;
    }

    //--------------------------------------------------------------
    // Constructor

    public SearchEngine(Configuration config) {
        super(config);
        // Look at the config to load up custom facets that we should
        // be tracking for each search.
        for (final String fieldName : SimpleProperties.loadList(config, PROP_NAME_FACET_NAMES)) {
            // A name listed twice in the config keeps only the last facet created for it.
            name2facet.put(fieldName, new SimpleFacet(fieldName));
        }
    }

    /**
     * Name of the property within the search engine's top-level config that is a list of
     * names of fields we should track facets for.
     */
    private static final String PROP_NAME_FACET_NAMES = "facet_names";

    // ==============================================================================
    // Indexing batch mechanics: document iterator and processing

    public static final Predicate<Entry> ENTRY_TYPE_FILTER_TYPES_TO_BE_INDEXED = new Predicate<Entry>() {
        @Override
        public final String toString() { return "Test for whether entry should be indexed"; }
        @Override
        public final boolean test(Entry entry) {
            /*
             * Types UPDATE to EMAIL_RECORD and PUBLISH to UNFOLLOW are never indexed; proxies only when
             * their properties say so
             */
            switch (entry.getEntryType()) {
            // The listed entry types are never indexed, while 6, 7 and types above PROXY are.
            case Entry.Type.UPDATE:
            case Entry.Type.SINGLE_RECLASSIFICATION:
            case Entry.Type.MULTI_RECLASSIFICATION:
            case Entry.Type.EXCISE:
            case Entry.Type.EMAIL_RECORD:
            case Entry.Type.PUBLISH:
            case Entry.Type.UNPUBLISH:
            case Entry.Type.LOCK:
            case Entry.Type.UNLOCK:
            case Entry.Type.HIDE:
            case Entry.Type.SHOW:
            case Entry.Type.FOLLOW:
            case Entry.Type.UNFOLLOW:
                return false;
            case Entry.Type.PROXY:
                // Proxy entries are indexed only when their proxy include_in_index property is
                // true; a missing property gives false.
                return SimpleProperties.loadBoolean(entry.getProperties(),
                    SimplePropertyNameMapper.ns("proxy",
                                                "include_in_index"));
            default:
                return true;
            }
        }
    };

    // ==============================================================================
    // Core/optional operation selection

    /**
     * Get the operation type for a specified name.
     *
     * @param name the name.  This is alpha string representing an {@link Enum} name.
     *
     * @return the type, or null if the name does not correspond to any known operation type
     *
     * @see StandardOperationType#fromName
     */
    public OperationType getOperationType(String name) {
        // The pseudo-name is matched case-insensitively and always resolves to the opposite of the
        // current lock state. It is not itself an enum constant.
        if ("TOGGLE_INDEXADMIN_LOCKED".equalsIgnoreCase(name)) {
            if (getSearchConnector().checkIndexAdminUnlockedQ()) {
                return StandardOperationType.INDEXADMIN_LOCK;
            } else {
                return StandardOperationType.INDEXADMIN_UNLOCK;
            }
        } else {
            return StandardOperationType.fromName(name);
        }
    }

    /**
     * An overload of {@link #getOperationType(String)} that resolves "TOGGLE_INDEXADMIN_LOCKED"
     * using the "new_locked_status" parameter, if given.
     *
     * @param name
     * @param params
     * @return the type, or null if the name does not correspond to any known operation type
     *
     * @see StandardOperationType#fromName
     */
    public OperationType getOperationType(String name, GetProperty params) {
        // With "new_locked_status" present, its value decides the new lock state; anything
        // unparseable counts as false, which means unlock. Without it the lock is toggled.
        if ("TOGGLE_INDEXADMIN_LOCKED".equalsIgnoreCase(name)) {
            final String newLockStatusStr = params.getProperty("new_locked_status");
            final boolean newLockStatus;
            if (newLockStatusStr == null) {
                // Calculate the opposite of the current state of the lock
                newLockStatus = getSearchConnector().checkIndexAdminUnlockedQ();
            } else {
                newLockStatus = NativeTypeConversion.stringToBoolean(newLockStatusStr, false);
            }
            // Return what the new state is going to be
            if (newLockStatus) {
                return StandardOperationType.INDEXADMIN_LOCK;
            } else {
                return StandardOperationType.INDEXADMIN_UNLOCK;
            }
        } else {
            return StandardOperationType.fromName(name);
        }
    }

    /**
     * Get a description of the operations that are currently enabled, with an operation name
     * as a property name and a boolean value.  There may be properties defined that are not currently enabled.
     *
     * @param context the request context
     *
     * @return the operations info; not null
     *
     * @see OperationType#isAvailable
     * @see #getOperationType(String)
     * @see OperationType#getDisplayName()
     */
    public GetProperty enabledOperationTypesAsGetProperty(Context context) {
        return new StandardOperationTypesEnabledAsGetProperty(context, getTrackerOperations(context));
    }

    /**
     * Encodes the availability of {@link StandardOperationType}-based operations as a {@link GetProperty}.
     */
    private final class StandardOperationTypesEnabledAsGetProperty implements GetProperty {

        private final Set<OperationAvailableCondition> conditions;

        /**
         * The condition set is captured once at construction, so it reflects state at that moment.
         * A fresh instance is needed to see later changes.
         */
        private StandardOperationTypesEnabledAsGetProperty(Context context, DocumentTrackerOperations trackerOps) {
            final ImmutableSet.Builder<OperationAvailableCondition> conditions = ImmutableSet.builder();
            // READY is added only when CONFIGURED is, because checkReadyToModifyIndexQ fails
            // whenever configuration fails.
            if (checkConfiguredQ()) {
                conditions.add(OperationAvailableCondition.CONFIGURED);
                if (checkReadyToModifyIndexQ()) {
                    conditions.add(OperationAvailableCondition.READY);
                }
            }
            final SearchConnector connector = getSearchConnector();
            final SearchConnector.CollectionExistenceStatusCheckResult checkResult = connector.checkCollectionExists(context);
            if (checkResult.statusIsKnown()) {
                conditions.add(OperationAvailableCondition.COLLECTION_STATUS_KNOWN);
            }
            if (checkResult.exists()) {
                conditions.add(OperationAvailableCondition.HAS_COLLECTION);
            }
            if (connector.checkIndexAdminUnlockedQ()) {
                conditions.add(OperationAvailableCondition.INDEX_ADMIN_AVAILABLE);
            }
            // Adds EXECUTING_* conditions from the tracker's current state. With no running or
            // pending operation, none are added.
            OperationAvailableCondition.add(conditions, trackerOps.getCurrentState());
            this.conditions = conditions.build();
        }

        @Override
        public final String getProperty(String name) {
            return NativeTypeConversion.boolean2string(isOperationEnabled(name));
        }

        @Override
        public final java.util.Set<String> getPropertyNames() {
            // Advertises only the standard enum names. TOGGLE_INDEXADMIN_LOCKED still answers
            // through getProperty without being listed.
            return Arrays.stream(StandardOperationType.values())
                .map(StandardOperationType::name)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        private final boolean isOperationEnabled(String name) {
            final OperationType type = getOperationType(name);
            // Unknown names report false, not an error.
            if (type == null) return false;
            return type.isAvailable(conditions);
        }

    }

    // ==============================================================================
    // Operation execution

    /**
     * Requests execution of an operation.  Standard operations are handled by
     * {@link #requestStandardOperation}; others by {@link #requestOtherOperation}.
     *
     * @throws AuthenticationException if the context is not a server administrator
     */
    public void requestOperation(Context context, OperationType type, GetProperty parameters)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException,
           SearchEngineIndexModificationException {
        // The admin check is done once here, before any operation is dispatched. retryTypes and
        // trackerOperationById check again because they are reachable on their own.
        context.getSecurityManager().checkServerAdminX();
        // Only StandardOperationType values go to the standard switch. Any other OperationType
        // implementation is left to the subclass.
        if (type instanceof StandardOperationType standardType) {
            requestStandardOperation(context, standardType, parameters);
        } else {
            requestOtherOperation(context, type, parameters);
        }
    }

    /**
     * Executes a {@link StandardOperationType}.  Tracker operations are followed by a short
     * pause; types without handling here are ignored.
     */
    protected final void requestStandardOperation(Context context, StandardOperationType type, GetProperty parameters)
    throws SearchEngineDocumentTrackerModificationException, AuthenticationException,
           SearchEngineIndexModificationException {
        // Types without a case here, such as SET_COLLECTION, do nothing at all. Availability is
        // not rechecked here, so callers are expected to test isAvailable first.
        switch (type) {
        case INDEXADMIN_LOCK:
            setIndexAdministrationLockStatus(context, true);
            break;
        case INDEXADMIN_UNLOCK:
            setIndexAdministrationLockStatus(context, false);
            break;
        case CREATE_COLLECTION:
            getSearchConnector().createCollection(context);
            break;
        case RESET:
            // Reset starts as a RESET_ADD operation. Pause, resume and cancel below also address
            // RESET_ADD, so the two must stay the same type.
            getTrackerOperations(context).setUpOperation(DocumentTrackerOperations.Type.RESET_ADD).run();
            // The sleeps give the asynchronous tracker operation time to change state before the
            // caller reads status again. Pause and cancel wait 5 s, resume 2 s and start 1 s.
            ThreadsUtil.tryToSleep(1000L);
            break;
        case RESET_PAUSE:
            getTrackerOperations(context).pause(DocumentTrackerOperations.Type.RESET_ADD);
            ThreadsUtil.tryToSleep(5000L);
            break;
        case RESET_RESUME:
            getTrackerOperations(context).resume(DocumentTrackerOperations.Type.RESET_ADD);
            ThreadsUtil.tryToSleep(2000L);
            break;
        case RESET_CANCEL:
            getTrackerOperations(context).cancel(DocumentTrackerOperations.Type.RESET_ADD);
            ThreadsUtil.tryToSleep(5000L);
            break;
        case VERIFY:
            getTrackerOperations(context).setUpOperation(DocumentTrackerOperations.Type.VERIFY).run();
            ThreadsUtil.tryToSleep(1000L);
            break;
        case VERIFY_PAUSE:
            getTrackerOperations(context).pause(DocumentTrackerOperations.Type.VERIFY);
            ThreadsUtil.tryToSleep(5000L);
            break;
        case VERIFY_RESUME:
            getTrackerOperations(context).resume(DocumentTrackerOperations.Type.VERIFY);
            ThreadsUtil.tryToSleep(2000L);
            break;
        case VERIFY_CANCEL:
            getTrackerOperations(context).cancel(DocumentTrackerOperations.Type.VERIFY);
            ThreadsUtil.tryToSleep(5000L);
            break;
        case IGNORE:
            // The ignore flag is passed through but not used: ignoreByIds always calls
            // DocumentTracker::ignore.
            ignoreByIds(context, parameters, true);
            break;
        case RETRY:
            retry(context, parameters);
            break;
        case RETRY_TYPES:
            retryTypes(context, parameters);
            break;
        case RETRY_PENDING:
            getSearchConnector().retryPending(context);
            break;
        case RETRY_ALL:
            getSearchConnector().retryAll(context);
            break;
        case OPTIMIZE:
            getSearchConnector().optimize(context);
            break;
        case REMOVE_ALL:
            getSearchConnector().removeAll(context);
            break;
        case FORGET_COLLECTION:
            getSearchConnector().forgetCollection(context);
            break;
        case DELETE_COLLECTION:
            getSearchConnector().deleteCollection(context);
            break;
        default:
            break;
        }
    }

    /**
     * Executes an operation that is not a {@link StandardOperationType}.
     */
    protected abstract void requestOtherOperation(Context context, OperationType type, GetProperty parameters)
    throws SearchEngineDocumentTrackerModificationException, AuthenticationException,
           SearchEngineIndexModificationException;

    private final void setIndexAdministrationLockStatus(Context context, boolean locked)
    throws AuthenticationException {
        getSearchConnector().setIndexAdministrationLockStatus(context, locked);
    }

    /** Retries by status types if "retry_types" is given, otherwise by IDs. */
    private final void retry(Context context, GetProperty parameters)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        // The presence of "retry_types" picks the by-status path even when "retry_ids" is also
        // given. Those IDs are then not retried.
        if (parameters.hasProperty("retry_types")) {
            retryTypes(context, parameters);
        } else {
            retryByIds(context, parameters);
        }
    }

    private final void retryTypes(Context context, GetProperty parameters)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        context.getSecurityManager().checkServerAdminX();
        // Names or codes that do not convert to a DocumentStatus are dropped. If none convert,
        // nothing is retried.
        final Set<DocumentStatus> retryStatuses = SimpleProperties.loadSet(parameters, "retry_types").stream()
            .map(DocumentStatus::fromNameOrCode)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        if (!retryStatuses.isEmpty()) {
            // The whole set goes to the tracker in one call.
            tracker().retry(retryStatuses);
        }
    }

    protected final void ignoreByIds(Context context, GetProperty params, boolean ignore)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        trackerOperationById(context, params, DocumentTracker::ignore);
    }

    protected final void retryByIds(Context context, GetProperty params)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        trackerOperationById(context, params, DocumentTracker::retry);
    }

    /** Applies a tracker operation to the document IDs listed in "retry_ids", if any. */
    protected final void trackerOperationById(Context context, GetProperty params, TrackerOperationForIds handleIds)
    throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        context.getSecurityManager().checkServerAdminX();
        // Ignore and retry both read their IDs from "retry_ids". An empty list is a no-op.
        final List<String> selectedIds = SimpleProperties.loadList(params, "retry_ids");
        if (!selectedIds.isEmpty()) {
            // The document IDs are converted to tracked IDs before the handler is applied.
            handleIds.accept(tracker(), TrackedDocumentId.getConvertedFromDocumentIds(selectedIds));
        }
    }

    /** The document tracker of this engine. */
    protected abstract DocumentTracker tracker();

    // ==============================================================================
    // Batch-level calculations

    public String getLastOptimizedDisplay() {
        return i18n.core("n_a");
    }

    // ==============================================================================
    // Batches and searching

    protected final BatchManager createBatches() {
        // Unlike getBatchManager, this takes no context and performs no permission check.
        return BatchManager.getInstanceAllowed(this);
    }

    /**
     * Whether the indexer should run: not while {@link #indexerShouldWait()} is true,
     * otherwise only if the tracker needs indexing.
     */
    public final boolean checkShouldRunIndexerQ() {
        if (indexerShouldWait()) {
            Debug.extsearch.println("Search indexer ",
                getName() + " will not run because a document tracker operation has requested that it wait.");
            return false;
        }
        // The wait request from a tracker operation takes precedence over pending indexing.
        return tracker().needsIndexing();
    }

    /** See {@link #checkShouldRunIndexerQ()}. */
    protected abstract boolean indexerShouldWait();

    public abstract QueryHelper getQueryHelper();

    // ==============================================================================
    // User preference and user configuration

    /** Public-side user-queryable search engine configuration. */
    private final class PublishedSearchEngineConfiguration implements GetProperty {

        private final Context context;
        private final boolean serverAdmin;
        private PublishedSearchEngineConfiguration(Context context) {
            this.context = context;
            // The admin flag is captured once, at construction.
            this.serverAdmin = context.getSecurityManager().checkServerAdminQ();
        }

        private static final String PROP_NAME_ENABLED = "_enabled";
        private static final String PROP_NAME_LICENSED = "_licensed";
        private static final String PROP_NAME_PLUS_LICENSED = "_plus_licensed";
        private static final String PROP_NAME_CONFIGURED = "_configured";
        private static final String PROP_NAME_AVAILABLE = "_available";
        private static final String PROP_NAME_BASE_URL_SERVER = "_base_url_server";
        private static final String PROP_NAME_BASE_URL_ADMIN = "_base_url_admin";
        private static final String PROP_NAME_SUPPORTS_PREVIEWS = "_supports_previews";
        private static final String PROP_NAME_VIEW_TYPE = "_view_type";
        private static final String PROP_NAME_FORM_PARSER = "_form_parser";
        private static final String PROP_NAME_FORM_PARSER_GWTRPC = "_form_parser_gwtrpc";

        private static final String PROP_NAMESPACE_CLIENT = "client";
        private static final String PROP_NAMESPACE_SERVER = "server";

        private static final String PROP_NAME_VERSION_DISPLAY = "version_display";
        private static final String PROP_NAME_NAME = "name";
        private static final String PROP_NAME_VERSION = "version";

        @Override
        public final String getProperty(String name) {
            final String ret;
            switch (name) {
            case PROP_NAME_ENABLED:
                ret = NativeTypeConversion.booleanToString(SearchEngine.this.hasBeenMarkedEnabled());
                break;
            case PROP_NAME_LICENSED:
                ret = NativeTypeConversion.booleanToString(isLicensed());
                break;
            case PROP_NAME_PLUS_LICENSED:
                ret = NativeTypeConversion.booleanToString(isPlusLicensed());
                break;
            case PROP_NAME_CONFIGURED:
                ret = NativeTypeConversion.booleanToString(checkConfiguredQ());
                break;
            case PROP_NAME_AVAILABLE:
                ret = NativeTypeConversion.booleanToString(isAvailable());
                break;
            case PROP_NAME_BASE_URL_SERVER:
                ret = getSearchConfig().getServerBaseUrl();
                break;
            case PROP_NAME_BASE_URL_ADMIN:
                ret = getSearchConfig().getAdminBaseUrl();
                break;
            case PROP_NAME_SUPPORTS_PREVIEWS:
                ret = NativeTypeConversion.booleanToString(hasThumbnailPreviews());
                break;
            case PROP_NAME_VIEW_TYPE:
                ret = getViewType();
                break;
            case PROP_NAME_FORM_PARSER:
                ret = getFormParserName();
                break;
            case PROP_NAME_FORM_PARSER_GWTRPC:
                ret = getGwtrpcFormParserName();
                break;
            case PROP_NAMESPACE_SERVER + '_' + PROP_NAME_VERSION_DISPLAY:
                ret = getServerVersionDisplay();
                break;
            case PROP_NAMESPACE_SERVER + '_' + PROP_NAME_NAME:
                ret = getServerName();
                break;
            case PROP_NAMESPACE_SERVER + '_' + PROP_NAME_VERSION:
                ret = getServerVersion();
                break;
            case PROP_NAMESPACE_CLIENT + '_' + PROP_NAME_VERSION_DISPLAY:
                ret = getClientVersionDisplay();
                break;
            case PROP_NAMESPACE_CLIENT + '_' + PROP_NAME_NAME:
                ret = getClientName();
                break;
            case PROP_NAMESPACE_CLIENT + '_' + PROP_NAME_VERSION:
                ret = getClientVersion();
                break;
            // Only case in this switch that accepts a null name; a null falls through to the
            // engine configuration like any unlisted name. Names such as "server_name" are built
            // from a namespace, an underscore and a short name.
            case null, default:
                // Any other name, including a null one, is looked up directly in the engine
                // configuration.
                ret = getConfiguration().getProperty(name);
                break;
            }
            return ret;
        }

        @Override
        public final Set<String> getPropertyNames() {
            // The listed names come first, followed by the raw configuration property names. Some
            // names that getProperty answers are not listed here, such as the server version names
            // and the preview flag.
            return Sets.union(
                ImmutableSet.of(
                    PROP_NAME_ENABLED, PROP_NAME_LICENSED, PROP_NAME_PLUS_LICENSED, PROP_NAME_AVAILABLE, PROP_NAME_CONFIGURED,
                        // note: PROP_NAME_BASE_URL_SERVER is not listed
                        PROP_NAME_BASE_URL_ADMIN,
                        PROP_NAME_VIEW_TYPE, PROP_NAME_FORM_PARSER, PROP_NAME_FORM_PARSER_GWTRPC,
                        SimplePropertyNameMapper.ns(PROP_NAMESPACE_SERVER, PROP_NAME_NAME),
                        SimplePropertyNameMapper.ns(PROP_NAMESPACE_CLIENT, PROP_NAME_VERSION_DISPLAY),
                        SimplePropertyNameMapper.ns(PROP_NAMESPACE_CLIENT, PROP_NAME_NAME),
                        SimplePropertyNameMapper.ns(PROP_NAMESPACE_CLIENT, PROP_NAME_VERSION)
                    ),
                    getConfiguration().getPropertyNames());
        }

        private final GetProperty serverConfig() {
            return getConfiguration().getNamespace(PROP_NAMESPACE_SERVER);
        }
        private final GetProperty clientConfig() {
            return getConfiguration().getNamespace(PROP_NAMESPACE_CLIENT);
        }

        /**
         * Non-admins get an AuthenticationException from getProductDisplay. They fall back to the
         * configured server name, and never receive version text.
         */
        private final String getServerVersionDisplay() {
            try {
                // Gives "N/A" text if the provider has never supplied a value.
                return getProductDisplayText(context);
            } catch (AuthenticationException e) {
                return getServerName();
            }
        }
        private final String getServerName() {
            // A missing server name gives an empty string.
            return SimpleProperties.loadString(serverConfig(), PROP_NAME_NAME, "");
        }
        private final String getServerVersion() {
            try {
                final ProductDisplay display = getProductDisplay(context);
                return display != null ? display.getVersionId() : "";
            } catch (AuthenticationException e) {
                // Non-admins get an empty version.
                return "";
            }
        }

        private final String getClientVersionDisplay() {
            // Client details are shown only to server admins. Everyone else gets an empty string,
            // not null.
            if (serverAdmin) {
                final GetProperty clientConfig = clientConfig();
                final String ret = clientConfig.getProperty(PROP_NAME_VERSION_DISPLAY);
                if (!StringUtils.isBlank(ret)) {
                    return ret;
                } else {
                    // Without a display value this joins name and version with a space. Example:
                    // name "X" and version "2" give "X 2"; with both missing the result is a
                    // single space.
                    return SimpleProperties.loadString(clientConfig, PROP_NAME_NAME, "")
                           + ' '
                           + SimpleProperties.loadString(clientConfig, PROP_NAME_VERSION, "");
                }
            } else {
                return "";
            }
        }
        private final String getClientName() {
            if (serverAdmin) {
                return SimpleProperties.loadString(clientConfig(), PROP_NAME_NAME, "");
            } else {
                return "";
            }
        }
        private final String getClientVersion() {
            if (serverAdmin) {
                return SimpleProperties.loadString(clientConfig(), PROP_NAME_VERSION, "");
            } else {
                return "";
            }
        }

    }

    /**
     * Gets a {@link GetProperty} with the properties of this search engine that may be exposed
     * for the provided context.  Returns a new instance on each call.
     *
     * @return the published configuration; never null
     */
    public final GetProperty getPublishedConfiguration(Context context) {
        return new PublishedSearchEngineConfiguration(context);
    }

}
