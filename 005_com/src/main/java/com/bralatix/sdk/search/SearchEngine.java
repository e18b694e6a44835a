/*
 * Defines the abstract base for one external search engine. setConfiguration loads configuration
 * keys and facet names, and init builds one immutable Components triple of search config,
 * connector and document tracker, which the accessors read through the synchronized getComponents;
 * before init they throw IllegalStateException. Queries are built by subclasses and run through
 * SearchQuery and QueryResult. Index eligibility runs a fixed chain of checks and returns a result
 * object whose setStatus writes the matching status into a DocumentTracker. Admin operations are
 * resolved by name into StandardOperationType constants, judged against a snapshot of
 * OperationAvailableCondition values, and dispatched after a server-admin check.
 */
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
import com.bralatix.sdk.sdl.SdlReference;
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
 * Base class for external search engines. Each engine combines a search configuration, a
 * {@link SearchConnector} and a {@link DocumentTracker}, and provides querying, index eligibility
 * tests and index administration operations.
 */
public abstract class SearchEngine<X extends SearchConnector, Y extends SearchConfig> extends ConfiguredElement {

    /**
     * Coarse outcome of an eligibility test. INCLUDE_METADATA_ONLY comes from the shared-file,
     * unindexed-file, empty-file and oversized paths of getDocumentIndexEligibilityTestResultImpl,
     * and every ineligible result defined in this class reports EXCLUDE.
     */
    public static enum DocumentIndexEligibilityStatus {
        INCLUDE,
        INCLUDE_METADATA_ONLY,
        EXCLUDE
    }
    /**
     * Interface used to test whether a document needs to be indexed and encapsulate the resulting
     * status. For convenience, ineligible results can independently apply their status change.
     */
    public static interface DocumentIndexEligibilityTestResult {
        /**
         * The status decides how the caller treats the document, while setStatus is the separate
         * step that records it in a tracker; for the include results defined below that step does
         * nothing.
         */
        public DocumentIndexEligibilityStatus getStatus();
        /**
         * Returns <code>true</code> if and only if the document has been determined to be excluded
         * from indexing.
         *
         * @return <code>true</code> if and only if the document has been determined to be excluded
         *         from indexing
         */
        public default boolean wasExcluded() {
            // Only EXCLUDE counts, so a metadata-only result is not an exclusion and returns false
            // here.
            return getStatus() == DocumentIndexEligibilityStatus.EXCLUDE;
        }

        /**
         * Updates the tracking status of the specified indexing document to be the status used if
         * the indexing document has been determined to be ineligible.
         *
         * @param dtracker The document tracker in which to set the document status
         * @param document The document for which to set the status
         *
         * @throws SearchEngineDocumentTrackerModificationException If there is any problem carrying out
         *         the modification
         */
        public void setStatus(DocumentTracker dtracker, Document document)
                throws SearchEngineDocumentTrackerModificationException;
    }

    /**
     * Interface for modifying the tracking status of a document.
     */
    public static interface DocumentTrackingStatusModification {
        /**
         * A reusable tracker update for one document; the implementations here turn the document
         * into tracked ids through TrackedDocumentId.createInstances and act on those ids.
         */
        public void apply(DocumentTracker dtracker, Document document)
                throws SearchEngineDocumentTrackerModificationException;
    }

    /**
     * Shared base for the skip and not-permitted modifications. It stores an i18n resource key and
     * optional arguments, and the message text is resolved each time apply runs, not when the
     * instance is built. The private constructor means only classes nested in SearchEngine can
     * extend it.
     */
    public static abstract class SetStatusWithDetailMessageModification
        implements DocumentTrackingStatusModification {
        /**
         * Key passed to i18n.core; the arguments array, when present, fills the message
         * placeholders in order.
         */
        private final String i18nResourceNameForDetailMessage;
        private final String[] args;

        private SetStatusWithDetailMessageModification(
                String i18nResourceNameForDetailMessage, String[] args) {
            this.i18nResourceNameForDetailMessage = i18nResourceNameForDetailMessage;
            this.args = args;
        }

        /**
         * A null args array selects the i18n.core overload without arguments; otherwise the array
         * fills the message, for example the too-old result passes its two dates as strings.
         */
        protected String getDetailMessage() {
            if (args == null) {
                return i18n.core(i18nResourceNameForDetailMessage);
            } else {
                return i18n.core(i18nResourceNameForDetailMessage, args);
            }
        }
    }

    /**
     * Marks a document as skipped with a detail message. Instances come only from getInstance,
     * which builds a new object per call; the enum constants below each hold one for their whole
     * lifetime.
     */
    public static final class SkipDocumentTrackingStatusModification
            extends SetStatusWithDetailMessageModification {
        /**
         * Message without arguments; passing null makes getDetailMessage use the argument-free
         * lookup.
         */
        public static final SkipDocumentTrackingStatusModification getInstance(
                String i18nResourceNameForDetailMessage) {
            return getInstance(i18nResourceNameForDetailMessage, null);
        }

        /**
         * Builds a fresh instance on every call, so callers that keep one, such as the enum
         * constants, reuse the same key and arguments for every document.
         */
        public static final SkipDocumentTrackingStatusModification getInstance(
                String i18nResourceNameForDetailMessage, String[] args) {
            return new SkipDocumentTrackingStatusModification(i18nResourceNameForDetailMessage, args);
        }

        private SkipDocumentTrackingStatusModification(
                String i18nResourceNameForDetailMessage, String[] args) {
            super(i18nResourceNameForDetailMessage, args);
        }

        @Override
        public final void apply(DocumentTracker dtracker, Document document)
                throws SearchEngineDocumentTrackerModificationException {
            // createInstances may yield several tracked ids for one document, and all of them go
            // to skip in a single call with the same resolved message.
            dtracker.skip(TrackedDocumentId.createInstances(document), getDetailMessage());
        }

    }

    /**
     * Same pattern as the skip modification, but records the document as not permitted rather than
     * skipped; the eligibility check uses it for documents with no containing space.
     */
    public static final class SetNotPermittedDocumentTrackingStatusModification
            extends SetStatusWithDetailMessageModification {
        public static final SetNotPermittedDocumentTrackingStatusModification getInstance(
                String i18nResourceNameForDetailMessage) {
            return getInstance(i18nResourceNameForDetailMessage, null);
        }

        public static final SetNotPermittedDocumentTrackingStatusModification getInstance(
                String i18nResourceNameForDetailMessage, String[] args) {
            return new SetNotPermittedDocumentTrackingStatusModification(i18nResourceNameForDetailMessage, args);
        }

        private SetNotPermittedDocumentTrackingStatusModification(
                String i18nResourceNameForDetailMessage, String[] args) {
            super(i18nResourceNameForDetailMessage, args);
        }

        @Override
        public final void apply(DocumentTracker dtracker, Document document)
                throws SearchEngineDocumentTrackerModificationException {
            // Every tracked id of the document receives the not-permitted status together with the
            // resolved detail message.
            dtracker.setNotPermitted(TrackedDocumentId.createInstances(document), getDetailMessage());
        }

    }

    /**
     * Standard reasons for excluding a document from the index, each with the tracking status
     * change to apply.
     */
    public static enum StandardDocumentIndexIneligibleTestResult implements DocumentIndexEligibilityTestResult {
        /**
         * Each constant pairs a reason with the tracker change that setStatus applies: REMOVE_
         * constants drop the document from the tracker, SKIP_ constants mark it skipped with a
         * message, and the SET_NOT_PERMITTED_ constant marks it not permitted. SKIP_SIZE_TOO_LARGE
         * uses the oversized-file modification, whose message carries the document's formatted
         * byte size, while SKIP_FILE_TOO_LARGE uses the same resource key without arguments.
         */
        REMOVE_UNINDEXED_DOCUMENT_TYPE(SearchEngine.DOCUMENT_TRACKING_STATUS_REMOVE),
        REMOVE_UNINDEXED_ENTRY_TYPE(SearchEngine.DOCUMENT_TRACKING_STATUS_REMOVE),
        REMOVE_FILE_NON_WEBDAV(SearchEngine.DOCUMENT_TRACKING_STATUS_REMOVE),
        SKIP_FILE_INVALID(SkipDocumentTrackingStatusModification.getInstance(
                "extsearch_admin_error_message_missing_file")),
        REMOVE_DIRECTORY(SearchEngine.DOCUMENT_TRACKING_STATUS_REMOVE),
        SKIP_FILE_TOO_LARGE(SkipDocumentTrackingStatusModification.getInstance(
                "extsearch_admin_error_message_file_too_large")),
        SKIP_FILE_PATTERN(SkipDocumentTrackingStatusModification.getInstance(
                "extsearch_admin_error_message_file_matches_skip_pattern")),
        SKIP_SIZE_TOO_LARGE(SearchEngine.DOCUMENT_TRACKING_STATUS_SET_SKIPPED_OVERSIZED_FILE),
        SET_NOT_PERMITTED_NO_ASSOCIATED_SPACE(SetNotPermittedDocumentTrackingStatusModification.getInstance(
                "extsearch_admin_error_message_document_not_associated_with_project")),
        SKIP_PROJECT_ASSOCIATED_SPACE_NOT_INCLUDED(SkipDocumentTrackingStatusModification.getInstance(
                "extsearch_admin_error_message_document_associated_with_project_not_included")),
        SKIP_PROJECT_SHARE_FILE_EXCLUDED(SkipDocumentTrackingStatusModification.getInstance(
                "extsearch_admin_error_message_share_file_in_project_excluded"));

        /**
         * Built once per constant when the enum class initialises and then reused for every
         * document that gets this result.
         */
        private final DocumentTrackingStatusModification mod;

        StandardDocumentIndexIneligibleTestResult(DocumentTrackingStatusModification mod) {
            this.mod = mod;
        }

        @Override
        public final DocumentIndexEligibilityStatus getStatus() {
            return DocumentIndexEligibilityStatus.EXCLUDE;
        }

        @Override
        public final void setStatus(DocumentTracker dtracker, Document document)
                throws SearchEngineDocumentTrackerModificationException {
            // A null document makes setStatus a no-op instead of reaching createInstances, so
            // callers may apply the result even when they hold no document.
            if (document != null) {
                mod.apply(dtracker, document);
            }
        }
    }

    /**
     * Result for a document that was last modified before the earliest allowed date.
     */
    public static final class DocumentIndexIneligibleTooOldTestResult implements DocumentIndexEligibilityTestResult {
        /**
         * Unlike the standard results, this one is created per document because its message embeds
         * that document's last-modified date and the cut-off date.
         */
        private final SkipDocumentTrackingStatusModification mod;

        /**
         * Both dates are rendered with Date.toString and passed as message arguments in this
         * order, last-modified first; a null date throws NullPointerException here.
         */
        public static final DocumentIndexIneligibleTooOldTestResult getInstance(Date lastModified, Date earliestAllowed) {
            return new DocumentIndexIneligibleTooOldTestResult(
                    SkipDocumentTrackingStatusModification.getInstance(
                            "extsearch_admin_error_message_document_too_old_excluded",
                            new String[] { lastModified.toString(), earliestAllowed.toString() }));
        }

        public DocumentIndexIneligibleTooOldTestResult(SkipDocumentTrackingStatusModification mod) {
            this.mod = mod;
        }

        @Override
        public final DocumentIndexEligibilityStatus getStatus() {
            return DocumentIndexEligibilityStatus.EXCLUDE;
        }

        @Override
        public final void setStatus(DocumentTracker dtracker, Document document)
                throws SearchEngineDocumentTrackerModificationException {
            // As with the standard results, a null document leaves the tracker unchanged.
            if (document != null) {
                mod.apply(dtracker, document);
            }
        }
    }

    /**
     * Outcome of a license report attempt. wasSent and hadErrors are independent flags, and the
     * three factories below build the combinations in use.
     */
    public interface LicenseReporterResult {
        public boolean wasSent();
        public boolean hadErrors();
        public Exception getException();
    }

    /**
     * Not sent, with the exception kept; hadErrors is true only for a non-null e, so passing null
     * here gives the same answers as a skipped report.
     */
    public static final LicenseReporterResult licenseReporterResultForException(Exception e) {
        return new SimpleLicenseReporterResult(false, e);
    }

    /**
     * Sent with no exception; this is the only factory for which wasSent returns true.
     */
    public static final LicenseReporterResult licenseReporterResultForSuccess() {
        return new SimpleLicenseReporterResult(true, null);
    }

    /**
     * Not sent and no exception, so wasSent and hadErrors both return false.
     */
    public static final LicenseReporterResult licenseReporterResultForSkipped() {
        return new SimpleLicenseReporterResult(false, null);
    }

    /**
     * Per-space setting for shared files, read in the eligibility check: INCLUDE lets the
     * remaining checks run, METADATA_ONLY returns the metadata-only result at once, and EXCLUDE
     * skips the document.
     */
    @Beta
    public static enum IndexIncludeMode {
        INCLUDE,
        METADATA_ONLY,
        EXCLUDE
    }

    /**
     * An admin action that is looked up by name, shown by display name and offered only when
     * isAvailable accepts the current condition set; completesImmediately returns the flag fixed
     * for each constant.
     */
    public interface OperationType {
        public String getDisplayName();
        public boolean completesImmediately();
        public boolean isAvailable(Set<OperationAvailableCondition> conditions);
    }

    /**
     * Index administration operations; each is available when all of its "true" conditions hold
     * and none of its "false" conditions do.
     */
    public static enum StandardOperationType implements OperationType {
        INDEXADMIN_LOCK(true,
                ImmutableSet.of(OperationAvailableCondition.READY, OperationAvailableCondition.HAS_COLLECTION),
                ImmutableSet.of()),
        /**
         * Both condition sets are empty, so INDEXADMIN_UNLOCK is available under any condition
         * set, including an empty one.
         */
        INDEXADMIN_UNLOCK(true, ImmutableSet.of(), ImmutableSet.of()),
        CREATE_COLLECTION(true,
                ImmutableSet.of(OperationAvailableCondition.READY, OperationAvailableCondition.COLLECTION_STATUS_KNOWN,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.HAS_COLLECTION)),
        /**
         * RESET and VERIFY are the only constants built with completesImmediately false; both
         * start a tracker operation and are refused while any tracker operation is in progress.
         */
        RESET(false,
                ImmutableSet.of(OperationAvailableCondition.CONFIGURED,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY)),
        /**
         * The pause, resume and cancel variants depend only on tracker state: pause and cancel
         * need an operation of that kind, running or paused, and resume needs it paused.
         */
        RESET_PAUSE(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_RESET), ImmutableSet.of()),
        RESET_RESUME(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_RESET_PAUSED),
                ImmutableSet.of()),
        RESET_CANCEL(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_RESET), ImmutableSet.of()),
        VERIFY(false,
                ImmutableSet.of(OperationAvailableCondition.CONFIGURED,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY)),
        VERIFY_PAUSE(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_VERIFY), ImmutableSet.of()),
        VERIFY_RESUME(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_VERIFY_PAUSED),
                ImmutableSet.of()),
        VERIFY_CANCEL(true, ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_VERIFY), ImmutableSet.of()),
        IGNORE(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY_TYPES(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY_PENDING(true, ImmutableSet.of(OperationAvailableCondition.CONFIGURED), ImmutableSet.of()),
        RETRY_ALL(true,
                ImmutableSet.of(OperationAvailableCondition.CONFIGURED,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY)),
        OPTIMIZE(true,
                ImmutableSet.of(OperationAvailableCondition.HAS_COLLECTION,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY)),
        REMOVE_ALL(true,
                ImmutableSet.of(OperationAvailableCondition.HAS_COLLECTION,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY)),
        FORGET_COLLECTION(true,
                ImmutableSet.of(OperationAvailableCondition.HAS_COLLECTION,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY)),
        SET_COLLECTION(true,
                ImmutableSet.of(OperationAvailableCondition.CONFIGURED,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY)),
        DELETE_COLLECTION(true,
                ImmutableSet.of(OperationAvailableCondition.HAS_COLLECTION,
                        OperationAvailableCondition.INDEX_ADMIN_AVAILABLE),
                ImmutableSet.of(OperationAvailableCondition.EXECUTING_OPERATION_ANY));

        private final boolean completesImmediately;
        private final Set<OperationAvailableCondition> availableConditionsTrue;
        private final Set<OperationAvailableCondition> availableConditionsFalse;

        /**
         * Uses null as the default, so blank or unknown names return null; isOperationEnabled
         * treats that null as not enabled.
         */
        public static final StandardOperationType fromName(String name) {
            return fromName(name, null);
        }

        /**
         * Lookup order: a blank name gives the default, then the enum conversion is tried on the
         * text, then a lowercase match accepts "retryall" and "retrypending" without underscores,
         * so "RetryAll" maps to RETRY_ALL. Anything else gives the default.
         */
        public static final StandardOperationType fromName(String name, StandardOperationType defaultValue) {
            if (StringUtils.isBlank(name)) {
                return defaultValue;
            }
            StandardOperationType value = (StandardOperationType) ObjectsUtil.enumFromString(
                    StandardOperationType.class, name, null);
            if (value != null) {
                return value;
            }
            // Also accept some names written without underscores
            switch (name.toLowerCase()) {
            case "retryall":
                return RETRY_ALL;
            case "retrypending":
                return RETRY_PENDING;
            default:
                return defaultValue;
            }
        }

        StandardOperationType(boolean completesImmediately, Set<OperationAvailableCondition> availableConditionsTrue,
                Set<OperationAvailableCondition> availableConditionsFalse) {
            this.completesImmediately = completesImmediately;
            this.availableConditionsTrue = availableConditionsTrue;
            this.availableConditionsFalse = availableConditionsFalse;
        }

        @Override
        public final String getDisplayName() {
            // The i18n key is built from the lowercased constant name, e.g. RESET_PAUSE reads
            // "extsearch_admin_operation_standard_reset_pause_display_name", so renaming a
            // constant needs a matching resource entry.
            return i18n.core("extsearch_admin_operation_standard_" + name().toLowerCase() + "_display_name");
        }

        @Override
        public final boolean completesImmediately() {
            return completesImmediately;
        }

        @Override
        public final boolean isAvailable(Set<OperationAvailableCondition> conditions) {
            // Example: with conditions CONFIGURED, HAS_COLLECTION, INDEX_ADMIN_AVAILABLE,
            // EXECUTING_OPERATION_ANY, EXECUTING_OPERATION_VERIFY and
            // EXECUTING_OPERATION_VERIFY_RUNNING, OPTIMIZE is unavailable because
            // EXECUTING_OPERATION_ANY meets its false set, VERIFY_PAUSE is available, and
            // VERIFY_RESUME is not because EXECUTING_OPERATION_VERIFY_PAUSED is absent.
            return conditions.containsAll(availableConditionsTrue)
                    && Sets.intersection(conditions, availableConditionsFalse).isEmpty();
        }
    }

    /**
     * Looks the engine up by name in the server's search factory; the factory decides what an
     * unknown name returns.
     */
    public static final SearchEngine<? extends SearchConnector, ? extends SearchConfig> get(String name) {
        return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(name);
    }

    /**
     * Iterables.filter returns a lazy view, so CONFIGURED_ENGINES_ONLY runs each time the result
     * is iterated and reflects each engine's state at that moment rather than at this call.
     */
    public static final Iterable<SearchEngine<?, ?>> getConfiguredEngines() {
        return Iterables.filter(
                ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines(), CONFIGURED_ENGINES_ONLY::test);
    }

    /**
     * Its status is EXCLUDE and it marks the document with an index error.
     */
    public static final DocumentIndexEligibilityTestResult INDEX_EXCLUSION_STATUS_UNKNOWN_ERROR = new DocumentIndexEligibilityTestResult() {

        @Override
        public final String toString() {
            return "Unknown error";
        }

        @Override
        public final DocumentIndexEligibilityStatus getStatus() {
            return DocumentIndexEligibilityStatus.EXCLUDE;
        }

        @Override
        public final void setStatus(DocumentTracker dtracker, Document document) throws SearchEngineDocumentTrackerModificationException {
            // Records ERROR_INDEX with a fixed English message for the document's tracked ids,
            // rather than removing or skipping it like the standard results.
            dtracker.setStatus(TrackedDocumentId.createInstances(document), DocumentStatus.ERROR_INDEX, "There was an unknown error");
        }
    };

    /**
     * Returned when every check in getDocumentIndexEligibilityTestResultImpl passes; its setStatus
     * leaves the tracker untouched.
     */
    public static final DocumentIndexEligibilityTestResult INDEX_EXCLUSION_STATUS_INCLUDE = new DocumentIndexEligibilityTestResult() {

        @Override
        public final String toString() {
            return "Include";
        }

        @Override
        public final DocumentIndexEligibilityStatus getStatus() {
            return DocumentIndexEligibilityStatus.INCLUDE;
        }

        @Override
        public final void setStatus(DocumentTracker dtracker, Document document) {
            // No-op for an included document
        }
    };

    /**
     * Shared by the four metadata-only paths of the eligibility check; like the include result it
     * changes nothing in the tracker.
     */
    public static final DocumentIndexEligibilityTestResult INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY = new DocumentIndexEligibilityTestResult() {

        @Override
        public final String toString() {
            return "Include metadata only";
        }

        @Override
        public final DocumentIndexEligibilityStatus getStatus() {
            return DocumentIndexEligibilityStatus.INCLUDE_METADATA_ONLY;
        }

        @Override
        public final void setStatus(DocumentTracker dtracker, Document document) {
            // No-op for document included only for metadata
        }
    };

    /**
     * Removes the document in question from the tracker.
     */
    public static final DocumentTrackingStatusModification DOCUMENT_TRACKING_STATUS_REMOVE =
        new DocumentTrackingStatusModification() {
            @Override
            public final String toString() {
                return "Remove the document from the tracker";
            }

            @Override
            public final void apply(DocumentTracker dtracker, Document document)
                    throws SearchEngineDocumentTrackerModificationException {
                // Let the tracker apply its (non-bulk) removal behavior
                for (TrackedDocumentId id : TrackedDocumentId.createInstances(document)) {
                    // Each tracked id is removed with its own single-id call, whereas the skip and
                    // not-permitted modifications hand all ids over at once.
                    dtracker.remove(id.getId());
                }
            }
        };

    /**
     * Used by SKIP_SIZE_TOO_LARGE; the message argument is the document's approximate byte size
     * formatted by NumberFormats, the same size the eligibility check compared with
     * batchMaxFileBytes.
     */
    public static final DocumentTrackingStatusModification DOCUMENT_TRACKING_STATUS_SET_SKIPPED_OVERSIZED_FILE =
        new DocumentTrackingStatusModification() {
            @Override
            public final String toString() {
                return "Set skipped status on oversized file";
            }

            @Override
            public final void apply(DocumentTracker dtracker, Document document)
                    throws SearchEngineDocumentTrackerModificationException {
                dtracker.skip(
                        TrackedDocumentId.createInstances(document),
                        i18n.core("extsearch_admin_error_message_file_too_large",
                                new String[] { NumberFormats.getFormattedByteSize(document.getApproximateByteSize()) }));
            }
        };

    /**
     * checkConfiguredQ already returns false before init, so the checkInitQ call only
     * short-circuits; an engine passes when it is initialised and its search config exists.
     */
    public static final Predicate<SearchEngine<?, ?>> CONFIGURED_ENGINES_ONLY =
        new Predicate<SearchEngine<?, ?>>() {

            @Override
            public final String toString() {
                return "Configured engines only";
            }

            @Override
            public final boolean test(SearchEngine<?, ?> input) {
                if (input.checkInitQ() && input.checkConfiguredQ()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

    /**
     * Accepts entries whose entry type is indexed; entries of type 16 are indexed only if their
     * "proxy" properties ask for inclusion in the index.
     */
    public static final Predicate<Entry> ENTRY_TYPE_FILTER_TYPES_TO_BE_INDEXED =
        new Predicate<Entry>() {

            @Override
            public final String toString() {
                return "Test for whether entry should be indexed";
            }

            @Override
            public final boolean test(Entry entry) {
                // Types with an explicit case other than 16 return false; any type not listed
                // reaches default and returns true, so an entry type added later is indexed unless
                // a case is added here.
                switch (entry.getEntryType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    return false;
                case 16:
                    // Reads the boolean named by SimplePropertyNameMapper.ns from "proxy" and
                    // "include_in_index" in the entry's own properties.
                    return SimpleProperties.loadBoolean(entry.getProperties(),
                            SimplePropertyNameMapper.ns("proxy", "include_in_index"));
                default:
                    return true;
                }
            }
        };

    /**
     * Facts about the engine gathered by StandardOperationTypesEnabledAsGetProperty and matched
     * against each operation's required and forbidden sets; the EXECUTING_ values come from the
     * tracker's current state through add.
     */
    public enum OperationAvailableCondition {
        CONFIGURED,
        READY,
        HAS_COLLECTION,
        INDEX_ADMIN_AVAILABLE,
        COLLECTION_STATUS_KNOWN,
        EXECUTING_OPERATION_ANY,
        EXECUTING_OPERATION_RESET,
        EXECUTING_OPERATION_RESET_RUNNING,
        EXECUTING_OPERATION_RESET_PAUSED,
        EXECUTING_OPERATION_VERIFY,
        EXECUTING_OPERATION_VERIFY_RUNNING,
        EXECUTING_OPERATION_VERIFY_PAUSED;

        /**
         * A state with no type adds nothing. Any typed state adds EXECUTING_OPERATION_ANY, and the
         * three reset phases all count as a reset. EXECUTING_OPERATION_RESET and
         * EXECUTING_OPERATION_VERIFY are added whether the operation is running or paused.
         */
        static final void add(
                ImmutableSet.Builder<OperationAvailableCondition> conditions, DocumentTrackerOperations.State state) {
            // The state's type decides which EXECUTING_ conditions are added; the paused flag is
            // only read for the reset and verify types.
            DocumentTrackerOperations.Type type = state.getType();
            if (type == null) {
                return;
            }
            conditions.add(EXECUTING_OPERATION_ANY);
            switch (type) {
            case RESET_ADD:
            case RESET_UPDATE:
            case RESET_REMOVE:
                conditions.add(EXECUTING_OPERATION_RESET);
                // Paused and running exclude each other: exactly one of the two reset phase
                // conditions is added, which is what lets RESET_RESUME require the paused one.
                if (state.isPaused()) {
                    conditions.add(EXECUTING_OPERATION_RESET_PAUSED);
                } else {
                    conditions.add(EXECUTING_OPERATION_RESET_RUNNING);
                }
                break;
            case VERIFY:
                conditions.add(EXECUTING_OPERATION_VERIFY);
                if (state.isPaused()) {
                    conditions.add(EXECUTING_OPERATION_VERIFY_PAUSED);
                } else {
                    conditions.add(EXECUTING_OPERATION_VERIFY_RUNNING);
                }
                break;
            // Other types leave only EXECUTING_OPERATION_ANY, which still blocks RESET, VERIFY,
            // RETRY_ALL, OPTIMIZE, REMOVE_ALL and the collection operations.
            default:
                break;
            }
        }
    }


    /**
     * Shape matched by unbound method references such as DocumentTracker::ignore and
     * DocumentTracker::retry, where the tracker is the receiver and the ids the argument;
     * trackerOperationById supplies both.
     */
    @FunctionalInterface
    protected interface TrackerOperationForIds {
        public void accept(DocumentTracker dtracker, Iterable<TrackedDocumentId> ids)
            throws SearchEngineDocumentTrackerModificationException;
    }

    /**
     * The key for the config that indicates the type of the search view
     * associated with this engine.
     */
    public static final String CONFIG_VIEW_TYPE = "view_type";
    /**
     * CONFIG_VIEW_DISPLAY_NAME through CONFIG_RENDERER are read by the getters below with
     * SimpleProperties.loadString; all default to null when absent except the renderer, which
     * defaults to "extsearch".
     */
    public static final String CONFIG_VIEW_DISPLAY_NAME = "view_display_name";
    public static final String CONFIG_FORM_PARSER = "form_parser";
    public static final String CONFIG_FORM_PARSER_GWTRPC = "form_parser_gwtrpc";
    public static final String CONFIG_TRACKER = "tracker";
    public static final String CONFIG_RENDERER = "renderer";
    public static final String CONFIG_ERRORS = "errors";

    /**
     * Plugin configuration key for the SDL root spec of results of a custom proxy type; when
     * absent, a spec is built from the type's root spec and the engine name.
     */
    private static final String PROP_NAME_RESULT_ROOT_SPEC = "result_sdl_root";

    public static final String PROP_NAME_INDEXING_MODIFIERS = "modifiers";

    /**
     * MessageFormat pattern whose {0} is the engine name, so an engine named "solr" gives
     * "solr.search.section".
     */
    private static final String DEFAULT_SEARCH_SECTION_TAG_NAME_FORMAT =
        "{0}.search.section";

    /**
     * Configuration list key; each listed field name becomes a SimpleFacet in name2facet during
     * setConfiguration.
     */
    private static final String PROP_NAME_FACET_NAMES = "facet_names";

    /**
     * Fixed attributes used by getLastDocumentDate: exactly one property, showDuplicates, with the
     * value "true".
     */
    private static final SearchQuery.Attributes ATTRIBUTES_SHOW_DUPLICATES =
        new SearchQuery.Attributes() {

            // No complete values are offered, so the callback is never invoked.
            @Override
            public final void foreachCompleteValue(String attributeName, Consumer<String> callback) {
                // None
            }

            @Override
            public final String getProperty(String attributeName) {
                // Blank names and any name other than showDuplicates give null.
                if (StringUtils.isBlank(attributeName)) {
                    return null;
                }

                if ("showDuplicates".equals(attributeName)) {
                    return "true";
                } else {
                    return null;
                }
            }

            @Override
            public final String[] getPropertyNames() {
                return new String[] { "showDuplicates" };
            }
        };

    /**
     * Immutable triple made by initComponents; replacing the whole object under the engine's lock
     * means readers always see config, connector and tracker from the same initialisation.
     */
    private static final class Components <X extends SearchConnector, Y extends SearchConfig> {
        private final Y config;
        private final X connector;
        private final DocumentTracker tracker;

        private Components(Y config, X connector, DocumentTracker tracker) {
            this.config = config;
            this.connector = connector;
            this.tracker = tracker;
        }
    }

    /**
     * Value holder behind the three license factories; hadErrors is derived from the exception
     * rather than stored.
     */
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
            // True exactly when an exception was supplied, independent of the sent flag.
            return e != null;
        }

        @Override
        public final Exception getException() {
            return e;
        }
    }

    /**
     * Exposes the engine's configuration together with its status properties. Client details are
     * only shown to server administrators.
     */
    private final class PublishedSearchEngineConfiguration implements GetProperty {

        /**
         * Status property names with a leading underscore; getProperty computes their values from
         * the engine's current state on every call instead of reading configuration.
         */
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

        /**
         * Namespaces of the engine configuration that hold server and client details; the helpers
         * below read them on every call.
         */
        private static final String PROP_NAMESPACE_CLIENT = "client";

        private static final String PROP_NAMESPACE_SERVER = "server";

        private static final String PROP_NAME_VERSION_DISPLAY = "version_display";

        private static final String PROP_NAME_NAME = "name";

        private static final String PROP_NAME_VERSION = "version";

        /**
         * serverAdmin is computed once at construction, so the view keeps the permission the
         * context had when getPublishedConfiguration was called.
         */
        private final Context context;

        private final boolean serverAdmin;

        private PublishedSearchEngineConfiguration(Context context) {
            this.context = context;
            this.serverAdmin = context.getSecurityManager().checkServerAdminQ();
        }

        @Override
        public final String getProperty(String propName) {
            // Known names are answered from live engine state or the helpers below; every other
            // name, and null through the case null label, falls through to the configuration
            // property of the same name.
            return switch(propName) {
            case PROP_NAME_ENABLED -> NativeTypeConversion.booleanToString(hasBeenMarkedEnabled());
            case PROP_NAME_LICENSED -> NativeTypeConversion.booleanToString(isLicensed());
            case PROP_NAME_PLUS_LICENSED -> NativeTypeConversion.booleanToString(isPlusLicensed());
            case PROP_NAME_CONFIGURED -> NativeTypeConversion.booleanToString(checkConfiguredQ());
            case PROP_NAME_AVAILABLE -> NativeTypeConversion.booleanToString(isAvailable());

            case PROP_NAME_BASE_URL_SERVER -> getSearchConfig().getServerBaseUrl();
            case PROP_NAME_BASE_URL_ADMIN -> getSearchConfig().getAdminBaseUrl();

            case PROP_NAME_SUPPORTS_PREVIEWS -> NativeTypeConversion.booleanToString(hasThumbnailPreviews());
            case PROP_NAME_VIEW_TYPE -> getViewType();
            case PROP_NAME_FORM_PARSER -> getFormParserName();
            case PROP_NAME_FORM_PARSER_GWTRPC -> getGwtrpcFormParserName();

            // Client details and the server version are empty for non-admins, while server_name is
            // the configured name for everyone and server_version_display falls back to it.
            case "server_version_display" -> getServerVersionDisplay();
            case "server_name" -> getServerName();
            case "server_version" -> getServerVersion();
            case "client_version_display" -> getClientVersionDisplay();
            case "client_name" -> getClientName();
            case "client_version" -> getClientVersion();

            case null, default -> getConfiguration().getProperty(propName);
            };
        }

        @Override
        public final String[] getPropertyNames() {
            // Fixed names come first, then every configuration name; the LinkedHashSet keeps
            // first-seen order and drops a configuration name already in the fixed list.
            Set<String> props = new LinkedHashSet<>();
            props.addAll(Arrays.asList(
                new String[] {
                    PROP_NAME_ENABLED,
                    PROP_NAME_LICENSED,
                    PROP_NAME_PLUS_LICENSED,
                    PROP_NAME_AVAILABLE,
                    PROP_NAME_CONFIGURED,
                    PROP_NAME_BASE_URL_ADMIN,
                    PROP_NAME_VIEW_TYPE,
                    PROP_NAME_FORM_PARSER,
                    PROP_NAME_FORM_PARSER_GWTRPC,

                    SimplePropertyNameMapper.ns(PROP_NAMESPACE_SERVER,
                            PROP_NAME_NAME),
                    SimplePropertyNameMapper.ns(PROP_NAMESPACE_CLIENT,
                            PROP_NAME_VERSION_DISPLAY),
                    SimplePropertyNameMapper.ns(PROP_NAMESPACE_CLIENT,
                            PROP_NAME_NAME),
                    SimplePropertyNameMapper.ns(PROP_NAMESPACE_CLIENT,
                            PROP_NAME_VERSION)
            }));
            props.addAll(Arrays.asList(getConfiguration().getPropertyNames()));
            return props.toArray(new String[props.size()]);
        }

        /**
         * Re-read from the configuration on each call, so configuration changes show without
         * rebuilding the view.
         */
        private final GetProperty serverConfig() {
            return getConfiguration().getNamespace(PROP_NAMESPACE_SERVER);
        }

        private final GetProperty clientConfig() {
            return getConfiguration().getNamespace(PROP_NAMESPACE_CLIENT);
        }

        /**
         * For admins the text comes from the cached product display, or the localised n_a text
         * when none is available.
         */
        private final String getServerVersionDisplay() {
            try {
                return getProductDisplayText(context);
            } catch (AuthenticationException e) {
                // Not a server admin: show only the configured name
                return getServerName();
            }
        }

        private final String getServerName() {
            return SimpleProperties.loadString(serverConfig(), PROP_NAME_NAME, "");
        }

        /**
         * Version id from the cached product display; a null display or a non-admin context gives
         * an empty string.
         */
        private final String getServerVersion() {
            try {
                final ProductDisplay display = getProductDisplay(context);
                return display != null ? display.getVersionId() : "";
            } catch (AuthenticationException e) {
                // Not a server admin
                return "";
            }
        }

        /**
         * For admins an explicit version_display in the client namespace wins; otherwise name and
         * version are joined with a space, e.g. name "x" and version "y" give "x y", and with both
         * missing the result is a single space.
         */
        private final String getClientVersionDisplay() {
            if (serverAdmin) {
                GetProperty clientConfig = clientConfig();
                String ret = clientConfig.getProperty(PROP_NAME_VERSION_DISPLAY);
                if (!StringUtils.isBlank(ret)) {
                    return ret;
                } else {
                    return SimpleProperties.loadString(clientConfig, PROP_NAME_NAME, "") + " "
                            + SimpleProperties.loadString(clientConfig, PROP_NAME_VERSION, "");
                }
            } else {
                return "";
            }
        }

        /**
         * Empty for non-admins; otherwise the configured client name, empty when absent.
         */
        private final String getClientName() {
            if (serverAdmin) {
                return SimpleProperties.loadString(clientConfig(), PROP_NAME_NAME, "");
            } else {
                return "";
            }
        }

        /**
         * Empty for non-admins; otherwise the configured client version, empty when absent.
         */
        private final String getClientVersion() {
            if (serverAdmin) {
                return SimpleProperties.loadString(clientConfig(), PROP_NAME_VERSION, "");
            } else {
                return "";
            }
        }

    }

    /**
     * Regex building blocks for recognising boolean query text. NORMAL_CHARS_SPEC is the body of a
     * negated class, so a normal term is one or more characters other than comma, double quote and
     * parentheses, optionally ending in "*"; spaces are allowed, so "big data" is one normal term.
     */
    protected static final String NORMAL_CHARS_SPEC = "^,\"\\(\\)";
    protected static final String NORMAL_GROUP_SPEC = "[" + NORMAL_CHARS_SPEC + "]";
    protected static final String NORMAL_TERM_SPEC = "["+ NORMAL_CHARS_SPEC + "]" + "+" + "\\*?";

    /**
     * A quoted term is a double quote, the shortest run of non-quote characters and a closing
     * quote; TERM_SPEC wraps both forms in one capture group, which getAnOrTerm reads as group 1
     * with any quotes included.
     */
    protected static final String QUOTED_CHARS_SPEC = "^\"";
    protected static final String QUOTED_GROUP_SPEC = "[" + QUOTED_CHARS_SPEC + "]";
    protected static final String QUOTED_TERM_SPEC = QUOTED_GROUP_SPEC + "+?";
    protected static final String TERM_SPEC = "("+ NORMAL_TERM_SPEC + "|" + "\"" + QUOTED_TERM_SPEC + "\"" + ")";

    // This is not perfect (e.g., it will match "OR" followed by any amount of whitespace), but it simplifies to capturing a single capture group
    protected static final String AND_SPEC = "\\s*" + "AND" + "\\s*";
    /**
     * Each delimiter spec absorbs the whitespace around it, so "OR(a,b)" and "OR ( a , b )" both
     * match OR_TERM_SPEC; ONE_OR_MORE_TERMS_SPEC is a comma-separated list of at least one term.
     */
    protected static final String LPAREN_SPEC = "\\s*" + "\\(" + "\\s*";
    protected static final String RPAREN_SPEC = "\\s*" + "\\)" + "\\s*";
    protected static final String OR_SPEC = "\\s*" + "OR" + "\\s*";
    protected static final String COMMA_SPEC = "\\s*" + "," + "\\s*";
    protected static final String ONE_OR_MORE_TERMS_SPEC = TERM_SPEC + "(" + COMMA_SPEC + TERM_SPEC + ")*";
    protected static final String OR_TERM_SPEC = OR_SPEC + LPAREN_SPEC + ONE_OR_MORE_TERMS_SPEC + RPAREN_SPEC;

    // Identifies a query that is a "conjunction of disjunctions", i.e.
    // "AND (OR (term 1, term 2), OR (term 3, term 4), ...)"
    public static final Pattern CONJUNCTION_OF_DISJUNCTIONS_QUERY_FORMAT
        = Pattern.compile("(?i)"
                + AND_SPEC
                + LPAREN_SPEC
                + OR_SPEC
                + LPAREN_SPEC
                + ONE_OR_MORE_TERMS_SPEC
                + RPAREN_SPEC
                +
                "(\\s*,\\s*" + OR_TERM_SPEC + ")*" // optional additional OR terms
                + RPAREN_SPEC);

    /**
     * Case-insensitive through (?i); it is used with matches for a query that is one disjunction
     * and with find to walk each disjunction inside a conjunction, e.g. "and (or (a, b), OR (c))"
     * yields one match for "or (a, b)" and one for "OR (c)".
     */
    public static final Pattern OR_TERM
        = Pattern.compile("(?i)" + OR_TERM_SPEC);

    /**
     * Term pattern with surrounding whitespace for scanning the inside of one disjunction with
     * find; it has no (?i), which makes no difference since it contains no letters.
     */
    protected static final String INDIVIDUAL_TERM_SPEC = "\\s*" + TERM_SPEC + "\\s*";

    protected static final Pattern INDIVIDUAL_TERM
        = Pattern.compile(INDIVIDUAL_TERM_SPEC);

    /**
     * When the whole query has the form "AND (OR (...), OR (...), ...)", each disjunction's term
     * list is appended to orTerms in query order and true is returned; otherwise orTerms is
     * untouched and false is returned.
     */
    private final static boolean tryToCaptureMultipleOrTerms(String query
            , List<ArrayList<String>> orTerms){
        if (CONJUNCTION_OF_DISJUNCTIONS_QUERY_FORMAT.matcher(query).matches()){
            Matcher m = OR_TERM.matcher(query);
            while (m.find()){
                orTerms.add(getAnOrTerm(m));
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * Accepts only a query that is exactly one disjunction and appends its single term list; a
     * conjunction does not match here.
     */
    private final static boolean tryToCaptureOneOrTerm(String query, List<ArrayList<String>> orTerms){
        Matcher m = OR_TERM.matcher(query);
        if (m.matches()){
            orTerms.add(getAnOrTerm(m));
            return true;
        } else {
            return false;
        }
    }
    /**
     * Example: the match " OR (a, \"b c\") " is trimmed, cut from its first '(' up to its last
     * character, which after trimming is the closing parenthesis, and scanned for terms, giving
     * [a, "b c"]; quoted terms keep their quotes.
     */
    private final static ArrayList<String> getAnOrTerm(Matcher m) {
        String termsSpec = m.group().trim();
        // Remove leftmost OR and group delimiters
        termsSpec = StringUtil.getTrimmedSubstring(termsSpec, termsSpec.indexOf('('), termsSpec.length() - 1);

        ArrayList<String> terms = new ArrayList<>();
        Matcher m2 = INDIVIDUAL_TERM.matcher(termsSpec);
        while (m2.find()){
            terms.add(m2.group(1).trim());
        }
        return terms;
    }

    /**
     * Product name and version id reported by the engine; a value counts as complete only when
     * both parts are non-null, and only complete values are cached for the full period.
     */
    protected static final class ProductDisplay {
        private final String name;
        private final String versionId;

        public ProductDisplay(String name, String versionId) {
            this.name = name;
            this.versionId = versionId;
        }

        /**
         * Name and version id joined with one space character.
         */
        public final String getDisplayText() {
            return StringUtil.join(Arrays.asList(new String[] { name, versionId }), ' ');
        }

        public final String getVersionId() {
            return versionId;
        }

        public final boolean isComplete() {
            return name != null && versionId != null;
        }
    }

    /**
     * Binds a context to getProductDisplayImpl so the cache can call the subclass lookup only when
     * needed and read that context's current date.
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
     * Per-engine cache guarded by its own monitor; expires starts at the epoch, so the first get
     * always asks the provider.
     */
    private final class ProductDisplayCache {
        private ProductDisplay value;
        private Date expires = new Date(0);

        /**
         * A null provider result keeps the previous value. A complete value is kept until now plus
         * 600000 ms; an incomplete one replaces the value but leaves expires in the past, so the
         * next call asks again. Example: a complete fetch at 12:00 is reused up to and including
         * 12:10, since after is strict, and refetched on the first later call.
         */
        public final synchronized ProductDisplay get(ProductDisplayProvider provider) {
            Date now = provider.context.getTodaysDate();
            if (now.after(expires)) {
                ProductDisplay newValue = provider.get();
                if (newValue != null) {
                    value = newValue;
                    if (newValue.isComplete()) {
                        // Only cache the value for some time (10 minutes) if we have a complete value
                        expires = new Date(now.getTime() + 600000L);
                    }
                }
            }
            return value;
        }
    }

    /**
     * Facets named by configuration, keyed by field name; the ConcurrentHashMap allows reads while
     * setConfiguration adds entries, and its iteration order need not follow the configuration
     * order.
     */
    private final Map<String, Facet> name2facet = new ConcurrentHashMap<>();
    /**
     * One cache per engine instance, shared by all contexts that ask for product display.
     */
    private final ProductDisplayCache productDisplay = new ProductDisplayCache();
    /**
     * Null until initComponents runs; checkInitQ tests exactly this, and all access goes through
     * synchronized methods.
     */
    private Components<X, Y> components = null;

    @Override
    public void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
        // The parent stores the configuration first; then each name in "facet_names" gets a
        // SimpleFacet, replacing a facet of the same name. No entries are removed, so names from
        // an earlier configuration stay.
        for (String fieldName : SimpleProperties.loadList(configuration, PROP_NAME_FACET_NAMES)) {
            name2facet.put(fieldName, new SimpleFacet(fieldName));
        }
    }

    /** Checks that the configuration is available and points to a connection. */
    public final boolean checkConfiguredQ() {
        // Returns false instead of throwing before init; after init the answer is whether the
        // search config reports that it exists.
        if (checkInitQ()) {
            return getSearchConfig().exists();
        } else {
            return false;
        }
    }

    /** Checks that the configuration is available and points to a connection. */
    public final void checkConfiguredX() throws SearchEngineNotConfiguredException {
        if (!checkConfiguredQ()) {
            throw new SearchEngineNotConfiguredException(this);
        }
    }

    /**
     * All three must hold: configured, marked enabled by the subclass, and allowed by mayBeUsed,
     * which by default is the license check.
     */
    public final boolean isAvailable() {
        return checkConfiguredQ() && hasBeenMarkedEnabled() && mayBeUsed();
    }

    /**
     * Reported as _enabled by the published configuration and required by isAvailable.
     */
    public abstract boolean hasBeenMarkedEnabled();

    /**
     * Hook consulted by isAvailable and by init, where it decides whether registerForSettingSearch
     * runs.
     */
    protected boolean mayBeUsed() {
        return isLicensed();
    }

    /**
     * When a subclass returns false, the license tests in checkReadyToModifyIndexQ and
     * checkLicensedX pass; mayBeUsed and isAvailable still use isLicensed unless mayBeUsed is
     * overridden too.
     */
    protected boolean usageRequiresLicensed() {
        return true;
    }

    /**
     * Answers with a boolean instead of throwing; the configuration test runs first, so an
     * unconfigured engine returns false without consulting the license.
     */
    public final boolean checkReadyToModifyIndexQ() {
        if (!checkConfiguredQ()) {
            return false;
        } else if (usageRequiresLicensed() && !isLicensed()) {
            return false;
        } else {
            return true;
        }
    }

    /** Throws if usage requires a license and this engine is not licensed. */
    public final void checkLicensedX() {
        // The message names the engine by its display name; LicenseException is not declared on
        // this method.
        if (usageRequiresLicensed() && !isLicensed()) {
            throw new LicenseException("This TeamPage server is not licensed to use the " + getDisplayName() + " search engine.");
        }
    }

    /**
     * License is checked before configuration, so an engine that is both unlicensed and
     * unconfigured raises LicenseException.
     */
    public final void checkReadyToSearchX() {
        checkLicensedX();
        checkConfiguredX();
    }

    /**
     * Applies the license check and then the configuration check, in that order.
     */
    public final void checkReadyToModifyIndexX() {
        checkLicensedX();
        checkConfiguredX();
    }

    /**
     * Default reads "logo_url" from the engine configuration.
     */
    public String getLogoUrl(Context context) {
        return SimpleProperties.loadString(getConfiguration(), "logo_url");
    }

    /**
     * Components are set before mayBeUsed is consulted, so subclass license checks and
     * registerForSettingSearch can use getSearchConfig and getSearchConnector without hitting
     * checkInitX. The configuration is created before the connector.
     */
    public final void init(SearchFactory searchFactory, DocumentTracker documentTracker) {
        initComponents(createSearchConfiguration(), createSearchConnector(), documentTracker);
        if (mayBeUsed()) {
            registerForSettingSearch();
        }
    }

    /**
     * Called by init only when mayBeUsed returns true, after the components exist.
     */
    protected abstract void registerForSettingSearch();

    /**
     * Synchronized with checkInitQ and getComponents on the engine instance; a second call
     * replaces all three components at once.
     */
    protected final synchronized void initComponents(Y config, X connector, DocumentTracker tracker) {
        components = new Components<>(config, connector, tracker);
    }

    /**
     * Throws IllegalStateException before init; the shared lock makes the components written by
     * initComponents visible to the calling thread.
     */
    private final synchronized Components<X, Y> getComponents() {
        checkInitX();
        return components;
    }

    /**
     * Delegates to BatchManager.getInstance with this engine and passes on its
     * AuthenticationException; batches below uses getInstanceAllowed without a context.
     */
    public final BatchManager getBatchManager(Context context) throws AuthenticationException {
        return BatchManager.getInstance(context, this);
    }

    /**
     * Requires server admin on the given context before returning the shared tracker; the
     * package-level tracker method skips this check.
     */
    public final DocumentTracker getDocumentTracker(Context context) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        return tracker();
    }

    /**
     * Like getSearchConfig, throws IllegalStateException before init.
     */
    public final X getSearchConnector() {
        return getComponents().connector;
    }

    public final Y getSearchConfig() {
        return getComponents().config;
    }

    public final void checkInitX() throws IllegalStateException {
        if (!checkInitQ()) {
            throw new IllegalStateException("This SearchEngine object has not yet been initialized.");
        }
    }

    public final synchronized boolean checkInitQ() {
        if (components == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Name configured under "tracker", or null when absent.
     */
    public String getDocumentTrackerName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_TRACKER, null);
    }

    /**
     * Called once per init, before createSearchConnector.
     */
    protected abstract Y createSearchConfiguration();

    protected abstract X createSearchConnector();

    /**
     * Returns null when the configuration has no "view_type"; the published configuration exposes
     * it as _view_type.
     */
    public String getViewType() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_VIEW_TYPE, null);
    }

    public String getViewDisplayName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_VIEW_DISPLAY_NAME, null);
    }

    /**
     * Defaults to "extsearch" when the configuration has no "renderer" value.
     */
    public String getIndexContentRenderer() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_RENDERER, "extsearch");
    }

    public String getFormParserName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_FORM_PARSER, null);
    }
    public String getGwtrpcFormParserName() {
        return SimpleProperties.loadString(getConfiguration(), CONFIG_FORM_PARSER_GWTRPC, null);
    }

    public abstract boolean isLicensed();

    public abstract boolean isPlusLicensed();

    public abstract LicenseReporterResult sendLicenseReportIfTime(Context context);

    public abstract LicenseReporterResult sendLicenseReport(Context context, String contactPhone);

    /**
     * Retrieves all journal entries with documents that have content broken into sections (i.e.,
     * they match the query "props:ThisArticleHasSections"). This is accomplished by issuing an
     * external search engine query and going through the results.
     *
     * @param jrequest The current {@link CJournalRequest} which designates the context in which the
     *         information is retrieved and should be returned
     * @return A <code>EntryIterator</code> instance containing the results of the search operation.
     * @throws SearchFailedException If the search was not successful
     */
    public final EntryIterator getEntriesWithSections(CJournalRequest jrequest)
        throws SearchFailedException {
        // A null journal request fails before any query is built.
        Objects.requireNonNull(jrequest, "journal request");

        SearchQuery<?, ?> query = createDefaultBaseQuery(jrequest.getContext());
        query.setQuery("props:ThisArticleHasSections");
        query.setSearchType("simple");
        String projs;
        // For all projects the project filter is cleared with null; otherwise the request's
        // projects are expanded by SearchQuery.expandProjectsForQuery into the form setProjects
        // takes.
        if (jrequest.includesAllProjects()) {
            projs = null;
        } else {
            projs = SearchQuery.expandProjectsForQuery(jrequest.getProjects());
        }
        query.setProjects(projs);
        query.setSortBy("newest");
        // Newest first, limited to the listed type codes.
        query.setTypes("e,c,m,t,task,goal,milestone,profile,status");
        QueryResult<?, ?> result = query.run(jrequest);
        // A failed query raises SearchFailedException with the result's error; a successful one is
        // turned into entries in the request's context.
        if (result.wasSuccessful()) {
            return result.getSearchResultIterator().toEntryIterator(jrequest);
        } else {
            throw new SearchFailedException(result.getError());
        }
    }

    @Beta
    public final Date getLastDocumentDate(Context context, Project project) throws SearchFailedException {
        // Both arguments are required; an invalid project raises MessageException before any query
        // runs.
        Objects.requireNonNull(context, "Context");
        Objects.requireNonNull(project, "Project");
        if (!project.isValid()) {
            throw new MessageException("Invalid Project.");
        }
        SearchQuery<?, ?> query = createDefaultBaseQuery(context);
        // Matches every document of the one project, sorted by last modification descending, with
        // showDuplicates set.
        query.setAttributes(ATTRIBUTES_SHOW_DUPLICATES);
        query.setQuery("*:*");
        query.setSearchType("simple");
        query.setProjects(project.getName());
        query.setSortBy("-lastmod");
        // A clean journal request limited to one result, so only the most recently modified
        // document is read.
        JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setMaxResults(1);
        QueryResult<?, ?> result = query.run(jrequest);
        if (!result.wasSuccessful()) {
            throw new SearchFailedException(result.getError());
        }
        SearchResultIterator<?> iter = result.getSearchResultIterator();
        // No hits gives null, and a hit whose document cannot be loaded is logged as a warning and
        // also gives null, so callers cannot tell the two cases apart.
        if (!iter.hasNext()) {
            return null;
        }
        try {
            return iter.next().getDocument(jrequest).getDateLastModified();
        } catch (DocumentLoadFailedException | AuthenticationException e) {
            Debug.logWarning(Debug.extsearch, e, "Failed to retrieve document for latest activity in " + project);
            return null;
        }
    }

    protected final void applyParameters(Context context, SearchQuery.Parameters params, SearchQuery<?, ?> query) {
        // Null params leave the query unchanged, including its sort order and search type.
        if (params == null) {
            return;
        }

        query.setQuery(params.getQuery());

        query.setFilters(params.getFilters());

        // We always need to specify sortby
        String sortBy = params.getSortBy();
        // Sort order falls back to the user's preference only when null, so an empty string is
        // passed through; the query type below also falls back when blank.
        if (sortBy == null) {
            sortBy = getPreferredSortBy(context);
        }
        query.setSortBy(sortBy);

        query.setTypes(params.getTypes());
        query.setStatuses(params.getStatuses());
        query.setFacets(params.getFacets());
        query.setProjects(params.getProj());

        // We always need to specify a search type
        String queryType = params.getQueryType();
        if (StringUtils.isBlank(queryType)) {
            queryType = getPreferredQueryType(context);
        }
        query.setSearchType(queryType);
        query.setSimilarTo(params.getSimilarTo());
        query.setSimilarType(params.getSimilarType());
        query.setIncludeTemplates(params.includeTemplates());
        // Applied after the other fields, so the date range can add to or change what was set
        // above.
        QueryDateRangeUtil.QueryDateRange dateRange = params.getDateRange();
        if (dateRange != null) {
            dateRange.modifyQuery(query);
        }
        query.setBoostFields(params.getBoostFields());
        query.setAttributes(params.getAttributes());
    }

    /**
     * Reads "type" from the preferences namespace named after this engine, defaulting to "s".
     */
    protected String getPreferredQueryType(Context context) {
        return SimpleProperties.loadString(context.getPersonal().getPreferences().getProperties().getNamespace(getName()), "type", "s");
    }

    /**
     * Reads "sortby" from the same namespace, so with no stored preference queries sort by
     * "-rank".
     */
    protected String getPreferredSortBy(Context context) {
        return SimpleProperties.loadString(context.getPersonal().getPreferences().getProperties().getNamespace(getName()), "sortby", "-rank");
    }

    public abstract SearchQuery<?, ?> createQuery(Context context, SearchQuery.Parameters params);

    /**
     * Starting query for getEntriesWithSections and getLastDocumentDate, which then set their own
     * query text, type and sort order.
     */
    public abstract SearchQuery<?, ?> createDefaultBaseQuery(Context context);

    public final String getProductDisplayText(Context context) throws AuthenticationException {
        // A null display from the cache gives the localised n_a text; non-admins get
        // AuthenticationException from getProductDisplay.
        final ProductDisplay display = getProductDisplay(context);
        return display != null ? display.getDisplayText() : i18n.core("n_a");
    }

    /**
     * The admin check runs before the cache, so non-admins never trigger a fetch; the provider is
     * built per call while the cache is shared per engine.
     */
    private final ProductDisplay getProductDisplay(Context context) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        return productDisplay.get(new ProductDisplayProvider(context));
    }

    public String getFacetBucketDisplayName(Context context, String facetName, String key) {
        return FacetBucketUtil.getFacetBucketDisplayName(context, facetName, key);
    }

    /**
     * Applies every modifier from the search factory, in its order, to the same document; the
     * first IndexingModifierException stops the loop and later modifiers do not run.
     */
    public final void applyIndexingModifiers(IndexingDocument<?> document)
        throws IndexingModifierException {
        for (IndexingModifier modifier :
            ServerConfiguration.getInstance().getSearchFactory().getIndexingModifiers()) {
            modifier.apply(document);
        }
    }

    public String getSearchResultRenderingSdlTemplateSpec(
            Context context, ProxyType proxy, String tag
            ) {
        // The "traction" and "web" proxy types use the built-in templates;
        // other proxy types use the templates of their plugin.
        switch (proxy.getName()) {
        case "traction":
        case "web": {
            return getBuiltInSearchResultTypeRenderingSdlTemplateSpec(context, proxy, tag);
        }
        default: {
            return getCustomSearchResultTypeRenderingSdlTemplateSpec(context, proxy, tag);
        }
        }
    }

    protected final String getBuiltInSearchResultTypeRenderingSdlTemplateSpec(
            Context context, ProxyType type, String tag
            ) {
        // For example, proxy "web" on engine "solr" with tag "row" gives
        // "com.bralatix.sdl.proxy.web-solr#row", falling back to the type root spec.
        String fullSpec = "com.bralatix.sdl.proxy."
                + type.getName() + "-" + getName()
                + "#" + tag;
        SdlFactory sdl = context.getSdlFactory();
        SdlReference ref = sdl.createReference(fullSpec);
        // The reference is checked with a null scope; when the engine-specific template is not
        // defined, the type's own root spec with the same tag is used.
        if (sdl.isReferenceDefined(null, ref)) {
            return fullSpec;
        } else {
            return type.getTemplateRootSpec() + "#" + tag;
        }
    }

    /**
     * Custom proxy types look for an enabled plugin named after the type's plugin name and this
     * engine, e.g. "p" and "solr" give "p.solr". Its "result_sdl_root" property, defaulting to the
     * type root spec plus "-solr", gets "#" and the tag appended and is used only if that SDL
     * reference is defined.
     */
    protected final String getCustomSearchResultTypeRenderingSdlTemplateSpec(
            Context context, ProxyType type, String tag
            ) {
        String pluginName = type.getPluginName() + "." + getName();
        // A missing or disabled plugin, or an undefined reference, ends at the type root spec with
        // the tag.
        Plugin plugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin(pluginName);
        if (plugin != null && plugin.isEnabled()) {
            String fullSpec = SimpleProperties.loadString(
                    plugin.getConfiguration(),
                    PROP_NAME_RESULT_ROOT_SPEC,
                    type.getTemplateRootSpec() + "-" + getName());
            if (fullSpec != null) {
                fullSpec = fullSpec + "#" + tag;
                SdlFactory sdl = context.getSdlFactory();
                SdlReference ref = sdl.createReference(fullSpec);
                if (sdl.isReferenceDefined(null, ref)) {
                    return fullSpec;
                }
            }
        }
        return type.getTemplateRootSpec() + "#" + tag;
    }

    /**
     * MessageFormat substitutes the engine name into "{0}.search.section".
     */
    public String getSearchSectionSdlTagName() {
        return new MessageFormat(
                DEFAULT_SEARCH_SECTION_TAG_NAME_FORMAT
                ).format(new Object[] { getName() });
    }

    public final SearchResult<?> searchForSingleDocument(CJournalRequest jrequest, String docId)
        throws SearchFailedException {
        // A failure recorded on the result is rethrown as is.
        QueryResult<?, ?> result = getSingleDocumentBaseQuery(jrequest.getContext(), docId).run(jrequest);
        SearchFailedException e = result.getSearchFailedException();
        if (e != null) {
            throw e;
        } else {
            SearchResultIterator<?> iter = result.getSearchResultIterator();
            // Exactly one hit is required; zero or several hits are logged on the extsearch debug
            // channel and give null.
            if (iter.getResultCount() == 1) {
                return iter.next();
            } else {
                Debug.extsearch.println("Expected a unique result from ", getDisplayName(), "(", getName(), ") ", "for document ID ", docId, ".");
                return null;
            }
        }
    }

    /**
     * Get a base query for searching for a single document.
     *
     * @param context Current context
     * @param unique The unique ID with which to search
     */
    public abstract SearchQuery<?, ?> getSingleDocumentBaseQuery(Context context, String unique);

    /**
     * Returns the configuration and status properties of this engine as seen from the given context.
     */
    public final GetProperty getPublishedConfiguration(Context context) {
        // A new view per call, capturing the context's server-admin status at creation.
        return new PublishedSearchEngineConfiguration(context);
    }

    public abstract QueryResult<?, ?> getCachedQueryResult(Scope scope, String sdlReferenceName);

    public abstract QueryResult<?, ?> getCurrentQueryResult(Scope scope);

    public abstract SearchResult<?> getCurrentSearchResult(Scope scope);

    /**
     * Source of the tracker state used for operation availability and of the reset and verify
     * control in requestStandardOperation.
     */
    public abstract DocumentTrackerOperations getTrackerOperations(Context context);

    public final IndexAdminData getIndexAdminData(Context context) {
        // Callers that are neither server admin nor on a self-induced request get null rather than
        // an exception; otherwise the subclass builds fresh admin data.
        if (!context.getSecurityManager().checkServerAdminQ() && !context.getRequest().isSelfInduced()) {
            // We should not return information if we're not a server admin or an "I" session
            return null;
        }
        return createIndexAdminData();
    }

    /**
     * Get the list of facets available: the facets named by the "facet_names" configuration
     * property, followed by the custom facets of the search configuration.
     *
     * @return The list of facets available
     */
    public final List<? extends Facet> getAvailableFacets() {
        // Configured facets come first in map iteration order, then custom facets; the
        // LinkedHashSet drops a custom facet equal to one already added.
        Set<Facet> ret = new LinkedHashSet<>();
        ret.addAll(name2facet.values());
        ret.addAll(getSearchConfig().getCustomFacets());
        return new ArrayList<>(ret);
    }

    /**
     * Get the facet for a field name, falling back to the custom facets of the search configuration.
     *
     * @param name A field name
     * @return The associated facet object
     */
    public final Facet getFacet(String name) {
        // Configured facets win over custom facets of the same name; what the fallback returns for
        // an unknown name is up to the search config.
        Facet facet = name2facet.get(name);
        if (facet != null) {
            return facet;
        } else {
            return getSearchConfig().getCustomFacet(name);
        }
    }

    public Facet getOrCreateFacetForSearchQueryFilter(String name, String displayName) {
        return getOrCreateFacet(name, displayName);
    }

    /**
     * Called through ProductDisplayProvider only when the cache has expired; returning null keeps
     * whatever value the cache already held.
     */
    protected abstract ProductDisplay getProductDisplayImpl(Context context);

    /**
     * Called only after the access check in getIndexAdminData passes.
     */
    protected abstract IndexAdminData createIndexAdminData();

    /**
     * A facet created here is not stored in name2facet, so each call for an unknown name builds a
     * new SimpleFacet; a null display name falls back to the field name.
     */
    protected Facet getOrCreateFacet(String name, String displayName) {
        Facet facet = getFacet(name);
        if (facet != null) {
          return facet;
        } else {
          return new SimpleFacet(name, ObjectUtils.defaultIfNull(displayName, name));
        }
    }

    public boolean hasThumbnailPreviews() {
        // Both the engine, through supportsThumbnailPreviews, which is false by default, and its
        // search config must allow previews.
        if (supportsThumbnailPreviews() && getSearchConfig().thumbnailPreviewsAvailable()) {
            return true;
        }
        return false;
    }

    protected boolean supportsThumbnailPreviews() {
        return false;
    }

    public Collection<String> getKeepUrlParameterNames() {
        // Starts from the standard search parameters, adds the engine name plus "-debug", e.g.
        // "solr-debug", then the subclass names; the set keeps insertion order and drops
        // duplicates.
        Set<String> ret = new LinkedHashSet<>(UrlParam.SEARCH_ENGINE_QUERY_PARAMETERS);
        ret.add(getName() + "-debug");
        ret.addAll(getKeepCustomUrlParameterNames());
        return ret;
    }

    /**
     * Added after the standard and debug names.
     */
    protected abstract Collection<String> getKeepCustomUrlParameterNames();

    public boolean showFindSimilar(Context context) {
        // Reads the boolean named by SimplePropertyNameMapper.ns from the engine name and
        // "show_find_similar" in the user's preferences, defaulting to false.
        return SimpleProperties.loadBoolean(context.getUser().getUserPreferences(context).getProperties(),
                SimplePropertyNameMapper.ns(getName(), "show_find_similar"),
                false);
    }

    public final DocumentIndexEligibilityTestResult getAndApplyIndexExclusionStatus(Document document)
            throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        // The tracker comes from getDocumentTracker with the document's own context, so that
        // context must be a server admin or AuthenticationException is thrown before the test
        // runs.
        return getAndApplyIndexExclusionStatus(document, getDocumentTracker(document.getContext()));
    }

    /** Tests the document for index eligibility, applies the resulting status and returns the result. */
    public final DocumentIndexEligibilityTestResult getAndApplyIndexExclusionStatus(Document document, DocumentTracker dtracker)
            throws SearchEngineDocumentTrackerModificationException {
        // A null tracker fails before the eligibility test; the result is applied to the tracker
        // and also returned so callers can branch on its status.
        Objects.requireNonNull(dtracker, "DocumentTracker");
        DocumentIndexEligibilityTestResult exclusionStatus = getDocumentIndexEligibilityTestResult(document);
        exclusionStatus.setStatus(dtracker, document);
        return exclusionStatus;
    }


    public final DocumentIndexEligibilityTestResult getDocumentIndexEligibilityTestResult(
            Document document
            ) {
        // A null document throws NullPointerException rather than becoming an unknown error, since
        // this check sits outside the try.
        Objects.requireNonNull(document, "Document");
        try {
            // Any runtime failure during the checks yields INDEX_EXCLUSION_STATUS_UNKNOWN_ERROR,
            // whose status is EXCLUDE, so a document whose eligibility cannot be decided stays out
            // of the index and is marked ERROR_INDEX when the result is applied.
            return getDocumentIndexEligibilityTestResultImpl(document);
        } catch (RuntimeException e) {
            // Don't allow problems that might otherwise expose the document in question
            Debug.logError(e, "Failed to determine eligibility for " + ObjectsUtil.safeToString(document, "?"));
            return INDEX_EXCLUSION_STATUS_UNKNOWN_ERROR;
        }
    }

    /**
     * Checks run in a fixed order and the first that decides returns: document type, containing
     * space, space inclusion, shared-file mode, entry type, file checks, size, then age. Example:
     * an empty WebDAV file that passes the skip pattern returns metadata-only before its size is
     * compared.
     */
    private final DocumentIndexEligibilityTestResult getDocumentIndexEligibilityTestResultImpl(
            Document document
            ) {
        // Verify document type is included in search indexes
        DocumentType docType = document.getDocumentType();
        // A null document type skips this check rather than excluding the document.
        if (docType != null && !getSearchConfig().isIndexed(docType)) {
            Debug.extsearch.println(document, " excluded from ", this, " index: unindexed type ", docType);
            return StandardDocumentIndexIneligibleTestResult.REMOVE_UNINDEXED_DOCUMENT_TYPE;
        }

        // Verify the document is associated with a space and that the space says it should be included
        Project project = document.getContainingProject();
        // A document with no space is marked not permitted rather than skipped.
        if (project == null) {
            Debug.extsearch.println(document, " excluded from", this, " index: no associated space");
            return StandardDocumentIndexIneligibleTestResult.SET_NOT_PERMITTED_NO_ASSOCIATED_SPACE;
        }
        ProjectSettings projectSettings = project.getSettings();
        // The space's own setting can keep all of its content out of this engine's index.
        if (!projectSettings.includeInExternalSearchEngineIndex()) {
            Debug.extsearch.println(document, " excluded from", this, " index: not including content from containing space ", project);
            return StandardDocumentIndexIneligibleTestResult.SKIP_PROJECT_ASSOCIATED_SPACE_NOT_INCLUDED;
        }
        // For the space-share document type the space's include mode decides; METADATA_ONLY
        // returns at once, so the entry, file, size and age checks do not run for it, while
        // INCLUDE continues with them.
        if (DocumentType.projectShareType().equals(document.getDocumentType())) {
            IndexIncludeMode shareFileIndexedConfiguration = projectSettings.getShareFileSearchEngineIndexIncludeMode();
            switch (shareFileIndexedConfiguration) {
            case EXCLUDE:
                Debug.extsearch.println(document, " excluded from", this, " index: not including shared files in containing space ", project);
                return StandardDocumentIndexIneligibleTestResult.SKIP_PROJECT_SHARE_FILE_EXCLUDED;
            case METADATA_ONLY:
                return INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY;
            case INCLUDE:
                break;
            }
        }


        // Verify the entry type is one that is indexed
        if (document instanceof Entry) {
            Entry entry = (Entry)document;
            // A rejected entry type removes the document from the tracker rather than marking it
            // skipped.
            if (SearchEngine.ENTRY_TYPE_FILTER_TYPES_TO_BE_INDEXED.test(entry)) {
                // Index Approved entry type
            } else {
                Debug.extsearch.println(entry, " excluded from ", this, " index: filtered entry type ", entry.getEntryTypeName());
                return StandardDocumentIndexIneligibleTestResult.REMOVE_UNINDEXED_ENTRY_TYPE;
            }
        }

        SearchConfig searchConfig = getSearchConfig();
        if (document instanceof File) {
            // File checks run in order: non-WebDAV files are removed, invalid files skipped,
            // directories removed, files blocked by the search config skipped or metadata-only,
            // and empty files metadata-only.
            File file = (File)document;

            // We don't support anything besides WebDAV files right now
            if (!file.isWebDAV()) {
                Debug.extsearch.println(file, " excluded from ", this, " index: non-WebDAV");
                return StandardDocumentIndexIneligibleTestResult.REMOVE_FILE_NON_WEBDAV;
            }

            // Don't index missing files
            if (!file.isValid()) {
                Debug.extsearch.println(file, " excluded from ", this, " index: invalid (missing?)");
                return StandardDocumentIndexIneligibleTestResult.SKIP_FILE_INVALID;
            }

            // Don't index directories at all
            if (file.isDirectory()) {
                Debug.extsearch.println(file, " excluded from ", this, " index: directory");
                return StandardDocumentIndexIneligibleTestResult.REMOVE_DIRECTORY;
            }

            // Skip files that match certain block conditions
            if (!searchConfig.isFileIndexed(file)) {
                // Skip this file
                if (searchConfig.shouldIndexMetadataForUnindexedFiles()) {
                    // shouldIndexMetadataForUnindexedFiles turns a skip-pattern exclusion into
                    // metadata-only; without it the file is skipped with the skip-pattern message.
                    Debug.extsearch.println(file, " metadata only: would have been excluded because it matches skip pattern, ",
                            "but metadata included by a setting for files that are normally not indexed");
                    Debug.extsearch.println(file, " metadata only by a setting for files that are normally not indexed");
                    return INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY;
                }
                Debug.extsearch.println(file, " excluded from ", this, " index: matches skip pattern");
                return StandardDocumentIndexIneligibleTestResult.SKIP_FILE_PATTERN;
            }

            // File is not blocked, but should we index it for metadata only? Do so if it's
            // a zero-byte file
            if (file.getByteSize() == 0) {
                // Zero-byte files should be metadata only
                Debug.extsearch.println(file, " metadata only because the file is empty (0 bytes)");
                // Returning here means a zero-byte file never reaches the size or age checks.
                return INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY;
            }
        }

        // Applies to every document, not only files: with batchMaxFileBytes at 1000, an
        // approximate size of 1001 is over the limit while exactly 1000 passes. The same metadata
        // setting turns this exclusion into metadata-only.
        long approximateByteSize = document.getApproximateByteSize();
        long maxAllowedByteSize = getSearchConfig().batchMaxFileBytes;
        if (approximateByteSize > maxAllowedByteSize) {
            if (searchConfig.shouldIndexMetadataForUnindexedFiles()) {
                Debug.extsearch.println(document, " metadata only: would have been excluded because it's too large, ",
                        "but metadata included by a setting for files that are normally not indexed");
                return INDEX_EXCLUSION_STATUS_INCLUDE_METADATA_ONLY;
            }

            // Too large to index
            if (Debug.extsearch.enabled()) {
                // Byte sizes are formatted only when the debug channel is enabled.
                Debug.extsearch.println(document, " excluded from ", this, " index: byte size too large (",
                        NumberFormats.getFormattedByteSize(approximateByteSize), " > ",
                        NumberFormats.getFormattedByteSize(maxAllowedByteSize), ")");
            }
            return StandardDocumentIndexIneligibleTestResult.SKIP_SIZE_TOO_LARGE;
        }

        // Skip documents that are too old, too
        if (searchConfig.maximumDocumentAge != null) {
            // A null maximumDocumentAge disables the age check. The cut-off comes from
            // getStartDate on the context's current date; a document last modified strictly before
            // it is skipped with both dates in the message, and one modified exactly at the
            // cut-off is kept.
            Date today = document.getContext().getTodaysDate();
            Date lastAllowed = searchConfig.maximumDocumentAge.getStartDate(today);
            Date lastModified = document.getDateLastModified();
            if (lastModified.before(lastAllowed)) {
                Debug.extsearch.println(document, " excluded from ", this, " index: document is too old (last modified at ", lastModified, ", before threshold ", lastAllowed, ")");
                return DocumentIndexIneligibleTooOldTestResult.getInstance(lastModified, lastAllowed);
            }
        }

        Debug.extsearch.println(document, " included in ", this, " index");
        return INDEX_EXCLUSION_STATUS_INCLUDE;
    }

    /**
     * "TOGGLE_INDEXADMIN_LOCKED", in any letter case, resolves to the operation that flips the
     * current lock: unlocked gives INDEXADMIN_LOCK, locked gives INDEXADMIN_UNLOCK. Other names go
     * through StandardOperationType.fromName, which returns null for unknown names.
     */
    public OperationType getOperationType(String operationTypeName) {
        if ("TOGGLE_INDEXADMIN_LOCKED".equalsIgnoreCase(operationTypeName)) {
            if (getSearchConnector().checkIndexAdminUnlockedQ()) {
                return StandardOperationType.INDEXADMIN_LOCK;
            } else {
                return StandardOperationType.INDEXADMIN_UNLOCK;
            }
        } else {
            return StandardOperationType.fromName(operationTypeName);
        }
    }

    /**
     * With params, "new_locked_status" states the wanted lock explicitly; when absent the result
     * toggles as in the one-argument form. The value is converted by
     * NativeTypeConversion.stringToBoolean with false as its default argument, and true yields
     * INDEXADMIN_LOCK.
     */
    public OperationType getOperationType(
            String operationTypeName, GetProperty params
            ) {
        if ("TOGGLE_INDEXADMIN_LOCKED".equalsIgnoreCase(operationTypeName)) {
            boolean newLockStatus;
            String newLockStatusStr = params.getProperty("new_locked_status");
            if (newLockStatusStr == null) {
                newLockStatus = getSearchConnector().checkIndexAdminUnlockedQ();
            } else {
                newLockStatus = NativeTypeConversion.stringToBoolean(newLockStatusStr, false);
            }
            if (newLockStatus) {
                return StandardOperationType.INDEXADMIN_LOCK;
            } else {
                return StandardOperationType.INDEXADMIN_UNLOCK;
            }
        } else {
            return StandardOperationType.fromName(operationTypeName);
        }
    }

    /**
     * The conditions are gathered once when the view is built, so later state changes need a new
     * view.
     */
    public GetProperty enabledOperationTypesAsGetProperty(Context context) {
        return new StandardOperationTypesEnabledAsGetProperty(context, getTrackerOperations(context));
    }

    /**
     * Answers, for each operation name, whether the operation may be requested now, as boolean
     * strings.
     */
    private final class StandardOperationTypesEnabledAsGetProperty implements GetProperty {

        private final Set<OperationAvailableCondition> conditions;

        private StandardOperationTypesEnabledAsGetProperty(Context context, DocumentTrackerOperations trackerOps) {
            ImmutableSet.Builder<OperationAvailableCondition> conditions =
                    ImmutableSet.builder();
            // READY is only considered when CONFIGURED holds; COLLECTION_STATUS_KNOWN and
            // HAS_COLLECTION come from one checkCollectionExists call, and the tracker state adds
            // the EXECUTING_ conditions.
            if (checkConfiguredQ()) {
                conditions.add(OperationAvailableCondition.CONFIGURED);
                if (checkReadyToModifyIndexQ()) {
                    conditions.add(OperationAvailableCondition.READY);
                }
            }
            SearchConnector connector = getSearchConnector();
            SearchConnector.CollectionExistenceStatusCheckResult checkResult = connector.checkCollectionExists(context);
            if (checkResult.statusIsKnown()) {
                conditions.add(OperationAvailableCondition.COLLECTION_STATUS_KNOWN);
            }
            if (checkResult.exists()) {
                conditions.add(OperationAvailableCondition.HAS_COLLECTION);
            }
            if (connector.checkIndexAdminUnlockedQ()) {
                conditions.add(OperationAvailableCondition.INDEX_ADMIN_AVAILABLE);
            }
            OperationAvailableCondition.add(conditions, trackerOps.getCurrentState());
            this.conditions = conditions.build();
        }

        @Override
        public final String getProperty(String propName) {
            // Names resolve through the one-argument getOperationType, so
            // "TOGGLE_INDEXADMIN_LOCKED" also gets an answer for whichever lock operation applies
            // now, though getPropertyNames does not list it.
            return NativeTypeConversion.boolean2string(isOperationEnabled(propName));
        }

        @Override
        public final String[] getPropertyNames() {
            // One name per StandardOperationType constant, in declaration order.
            return Arrays.stream(StandardOperationType.values())
                    .map(Enum::name)
                    .toArray(String[]::new);
        }

        private final boolean isOperationEnabled(String propName) {
            OperationType operationType = getOperationType(propName);
            // Unknown names give false.
            if (operationType == null) {
                return false;
            } else {
                return operationType.isAvailable(conditions);
            }
        }

    }

    /**
     * Server admin is checked first for every operation; standard constants go to
     * requestStandardOperation and any other OperationType to the subclass. Availability
     * conditions are not consulted here.
     */
    public void requestOperation(Context context, OperationType operation, GetProperty params)
        throws AuthenticationException, SearchEngineDocumentTrackerModificationException,
            SearchEngineIndexModificationException {
        context.getSecurityManager().checkServerAdminX();
        if (operation instanceof StandardOperationType) {
            requestStandardOperation(context, (StandardOperationType)operation, params);
        } else {
            requestOtherOperation(context, operation, params);
        }
    }

    /**
     * Default display when the engine reports no optimisation time.
     */
    public String getLastOptimizedDisplay() {
        return i18n.core("n_a");
    }

    /**
     * Returns <code>true</code> if and only if the indexer should run: no document tracker
     * operation has asked it to wait and the tracker has documents that need indexing.
     *
     * @return <code>true</code> if and only if the indexer should run
     */
    public final boolean checkShouldRunIndexerQ() {
        // The wait check comes first, so the tracker is not consulted while an operation holds the
        // indexer; the debug message is printed on each such call.
        if (indexerShouldWait()) {
            Debug.extsearch.println("Search indexer ", getName()
                    + " will not run because a document tracker operation has requested that it wait.");
            return false;
        } else if (tracker().needsIndexing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consulted first by checkShouldRunIndexerQ; true stops the indexer whatever documents are
     * pending.
     */
    protected abstract boolean indexerShouldWait();

    /**
     * RESET and VERIFY call setUpOperation for their type and run the returned object; pause,
     * resume and cancel act on the same type, RESET_ADD for the reset family. Each tracker request
     * then sleeps 1 to 5 seconds on the calling thread before returning, while connector
     * operations return without a wait. Constants without a case, such as SET_COLLECTION, do
     * nothing here.
     */
    protected final void requestStandardOperation(Context context, StandardOperationType operation, GetProperty params)
            throws SearchEngineDocumentTrackerModificationException,
            AuthenticationException, SearchEngineIndexModificationException {
        switch (operation) {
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
            getTrackerOperations(context).setUpOperation(DocumentTrackerOperations.Type.RESET_ADD).run();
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
            ignoreByIds(context, params, true);
            break;
        case RETRY:
            retry(context, params);
            break;
        case RETRY_TYPES:
            retryTypes(context, params);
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
     * Receives every OperationType that is not a StandardOperationType, after the admin check in
     * requestOperation.
     */
    protected abstract void requestOtherOperation(Context context, OperationType operation, GetProperty params)
            throws SearchEngineDocumentTrackerModificationException,
            AuthenticationException, SearchEngineIndexModificationException;

    /**
     * true locks index administration and false unlocks it, through the connector.
     */
    private final void setIndexAdministrationLockStatus(Context context, boolean locked) throws AuthenticationException {
        getSearchConnector().setIndexAdministrationLockStatus(context, locked);
    }

    private final void retry(Context context, GetProperty params) throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        // The presence of "retry_types", whatever its value, selects the retry by status;
        // otherwise the "retry_ids" list is used.
        if (params.hasProperty("retry_types")) {
            retryTypes(context, params);
        } else {
            retryByIds(context, params);
        }
    }

    private final void retryTypes(Context context, GetProperty params) throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        context.getSecurityManager().checkServerAdminX();
        // Each listed name or code is mapped by DocumentStatus.fromNameOrCode; names that map to
        // null are dropped, insertion order is kept, and an empty result leaves the tracker
        // untouched.
        Set<DocumentStatus> allRetryStatuses =
            SimpleProperties.loadSet(params, "retry_types")
                .stream()
                .map(DocumentStatus::fromNameOrCode)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (!allRetryStatuses.isEmpty()) {
            tracker().retry(allRetryStatuses);
        }
    }

    protected final void ignoreByIds(Context context, GetProperty params, boolean ignore) throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        // Reads the same "retry_ids" parameter as the retry path and applies
        // DocumentTracker::ignore to those ids.
        trackerOperationById(context, params, DocumentTracker::ignore);
    }

    protected final void retryByIds(Context context, GetProperty params) throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        trackerOperationById(context, params, DocumentTracker::retry);
    }

    /**
     * Server admin is required; the ids in "retry_ids" are converted with
     * TrackedDocumentId.getConvertedFromDocumentIds and handed to the operation in one call, and
     * an empty list does nothing.
     */
    protected final void trackerOperationById(Context context, GetProperty params, TrackerOperationForIds handleIds) throws AuthenticationException, SearchEngineDocumentTrackerModificationException {
        context.getSecurityManager().checkServerAdminX();
        List<String> selectedIds = SimpleProperties.loadList(params, "retry_ids");
        if (!selectedIds.isEmpty()) {
            handleIds.accept(
                    tracker(),
                    TrackedDocumentId.getConvertedFromDocumentIds(selectedIds)
                    );
        }
    }

    /**
     * Tracker without an admin check, for package-level callers; throws IllegalStateException
     * before init.
     */
    final DocumentTracker tracker() {
        return getComponents().tracker;
    }

    /**
     * Uses BatchManager.getInstanceAllowed, which takes no context, unlike the public
     * getBatchManager.
     */
    final BatchManager batches() {
        return BatchManager.getInstanceAllowed(this);
    }

    public abstract QueryHelper getQueryHelper();
}
