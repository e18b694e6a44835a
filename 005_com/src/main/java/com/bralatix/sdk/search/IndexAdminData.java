/*
 * Fills a page Scope with search index administration data: whether the collection exists and its
 * name, configuration state, enabled operations, per-status document tracker counts, an optional
 * list of tracked documents with links, the current tracker operation, and the batch list.
 * modifyScope runs the standard population first and then the subclass hook modifyScopeCustom.
 * Subclasses supply getEngine, which provides the document tracker, batch manager and connector
 * for the request Context. Failures while counting documents are caught and recorded in the scope
 * as an availability flag plus a message, so the rest of the page data is still produced.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.RequestTimeoutException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AttachmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class IndexAdminData {
   
    /*
     * Variable names for the attributes of the main enclosing object. Note
     * that some of them are also used as page property names.
     */
    
    /**
     * The operation types of the current search engine that are enabled,
     * as provided by the search engine.
     */
    private static final String VAR_ENABLE_CONTROL = "enableControl";
    
    /**
     * Whether the search engine collection exists is stored in the
     * boolean property corresponding to this name.
     */
    private static final String VAR_HAS_COLLECTION = "hasCollection";
    
    /**
     * The name of the associated collection is stored in the variable
     * corresponding to this name.
     */
    private static final String VAR_COLLECTION_ID = "collectionId";
    
    /**
     * Whether the search engine is configured correctly and can be used.
     */
    private static final String VAR_CONFIGURED = "configured";
    
    
    /*
     * Attributes for the page scope itself.
     */
    
    /**
     * Whether or not the document tracker data was able to be loaded or not.
     * The {@link #VAR_TRACKER_STATUS_ERROR} attribute holds the
     * error message, if present.
     */
    private static final String VAR_TRACKER_STATUS_AVAILABILITY = "trackerStatusLoaded";
    
    /**
     * If {@link #VAR_TRACKER_STATUS_AVAILABILITY} is false, this holds
     * a textual message describing the error.
     */
    private static final String VAR_TRACKER_STATUS_ERROR = "trackerStatusError";
    
    
    /**
     * Some operations will automatically refresh the page so that
     * ongoing status updates can be provided automatically.
     */
    private static final boolean shouldAutoRefresh(SearchEngine.OperationType operationType) {
        // Only StandardOperationType values can trigger a refresh; any other OperationType
        // implementation, and a null operation type (instanceof is false for null), falls through
        // to false.
        if (operationType instanceof SearchEngine.StandardOperationType standardOperationType) {
            switch (standardOperationType) {
                case RESET:
                case RESET_RESUME:
                case VERIFY:
                case VERIFY_CANCEL:
                    return true;

                default:
                    // No refresh for everything else
                    break;
            }
        }
        
        return false;
    }
    
    private static final Iterable<GetProperty> getBatchesAsGetProperties(final BatchManager batches) {
        // The batch list is fetched once, but the returned Iterable opens a new stream over that
        // same list on each iterator() call, so the page can loop over it more than once.
        final List<Batch> current = batches.getAllBatches();
        return () -> current.stream().map(Batch::asGetProperty).iterator();
    }
    
    
    /**
     * Up to subclasses to implement.
     */
    protected abstract void modifyScopeCustom(Scope scope);
    
    
    /*
     * Implementation of public API.
     */
    
    public final void modifyScope(final Scope scope) {
        try {
            // The standard data goes in before the custom hook runs, so subclasses can read or
            // override any variable set here.
            modifyScopeStandard(scope);
            
        } catch (final AuthenticationException e) {
            Debug.logInfo(Debug.extsearch, e, "Not allowed to access index admin data?");
            
            // Returning here means modifyScopeCustom never runs after an authentication failure;
            // whatever the standard step already put in the scope stays there.
            return;
            
        }
        
        modifyScopeCustom(scope);
    }

    public abstract SearchEngine<?, ?> getEngine();
    
    private final void modifyScopeStandard(final Scope scope) throws AuthenticationException {
        final Context context = scope.getContext();
        final SearchEngine<?, ?> engine = getEngine();
        final DocumentTracker tracker = engine.getDocumentTracker(context);
        final BatchManager batches = engine.getBatchManager(context);
        final SearchConnector connector = engine.getSearchConnector();

        // GET REPOSITORY STATISTICS
        final SearchConnector.CollectionExistenceStatusCheckResult result = connector.collectionExists(context);
        // The existence flag and the collection name both come from a single collectionExists
        // call, so they describe the same check.
        scope.putBooleanProperty(VAR_HAS_COLLECTION, result.exists());
        scope.setVariable(VAR_COLLECTION_ID, result.collectionName());
        
        // Check if the index is configured properly.
        final boolean configured = engine.checkConfiguredQ();
        scope.putBooleanProperty(VAR_CONFIGURED, configured);
        
        // Check if operations will work
        scope.setVariable(VAR_ENABLE_CONTROL, engine.enabledOperationTypesAsGetProperty(context));
        

        // Save settings indicating whether search engine allows search admin & editing
        scope.putBooleanProperty("indexAdminUnlocked", connector.checkIndexAdminUnlockedQ());
        
        // GET DOCUMENT STATISTICS
        try {
            modifyScopeCounts(scope, engine, tracker);
            // The availability flag is set only after all counts were written; if counting throws
            // partway, properties already written remain but the flag is saved as false.
            SimpleProperties.saveBoolean(scope, VAR_TRACKER_STATUS_AVAILABILITY, true);
        
        } catch (final RequestTimeoutException e) {
            // Timeouts are handled in their own branch so the page shows a wait-and-retry message
            // instead of the general error text.
            Debug.logWarning(Debug.extsearch, e, "Unexpected error attempting to retrieve or set document tracker status counts (timeout)");
            SimpleProperties.saveBoolean(scope, VAR_TRACKER_STATUS_AVAILABILITY, false);
            scope.setVariable(VAR_TRACKER_STATUS_ERROR, "The request for the latest document status tracking information timed out. Please wait a short time and try again.");
          
        } catch (final RuntimeException e) {
            Debug.logWarning(Debug.extsearch, e, "Unexpected error attempting to retrieve or set document tracker status counts");
            SimpleProperties.saveBoolean(scope, VAR_TRACKER_STATUS_AVAILABILITY, false);
            // Objects.toString falls back to the fixed text when the exception has no message.
            scope.setVariable(VAR_TRACKER_STATUS_ERROR, Objects.toString(e.getMessage(), "There was an unexpected setting up the document status index tracker. Check the log for further details."));
            
        }

        // GET CURRENT OPERATION

        final DocumentTrackerOperations.State currentOpState = engine.getTrackerOperations(context).getCurrentState();
        // The state object is registered by its class, so page code can reach it even when no
        // operation is running.
        scope.setCurrent(DocumentTrackerOperations.State.class, currentOpState);
        final DocumentTrackerOperations.Type currentOpType = currentOpState.getType();
        
        // A null type means no operation is in progress; in that case none of the
        // currentOperation, feeding, verifying or status variables are set.
        if (currentOpType != null) {
            // The enum name is lowercased for the page, for example RESET_ADD becomes "reset_add".
            scope.setVariable("currentOperation", currentOpType.name().toLowerCase());
            SimpleProperties.saveBoolean(scope, "feeding", currentOpType == DocumentTrackerOperations.Type.RESET_ADD);
            SimpleProperties.saveBoolean(scope, "verifying", currentOpType == DocumentTrackerOperations.Type.VERIFY);
            scope.setVariable("currentOperationState", currentOpState.isPaused() ? "paused" : "running");
            scope.setVariable("currentOperationStatusMessage", currentOpState.getStatusMessage());
        }

        // PROVIDE STATUS OF THE INDEX
        final String lastTrigger = context.getFormParser().findTrigger();
        scope.setVariable("lastTrigger", lastTrigger);
        // The trigger from the submitted form is mapped to an operation type, so the page only
        // auto-refreshes right after a reset or verify action was submitted.
        scope.putBooleanProperty("autoRefresh", shouldAutoRefresh(engine.getOperationType(lastTrigger)));
        scope.setVariable("batches", getBatchesAsGetProperties(batches));
        scope.setVariable("last_optimization", engine.getLastOptimizedDisplay());
    }
    
    /**
     * Writes one long property per known status, the per-status map for display, the completion
     * percentage, the total tracked count and, when requested through the showtype URL value, a
     * list of at most 100 tracked documents.
     */
    private final void modifyScopeCounts(final Scope scope, final SearchEngine<?, ?> engine, final DocumentTracker tracker) {

        final CJournalRequest jrequest = scope.getCurrentJournalRequest();
        
        // GATHER COUNT STATISTICS
        final Map<String, Map<String, Object>> statuses = new LinkedHashMap<>();
        final Map<DocumentStatus, Long> counts = tracker.getCounts();
        long complete = 0;
        long total = 0;
        long total_needs = 0;
        long total_pending = 0;
        for (final Map.Entry<DocumentStatus, Long> countForStatus : counts.entrySet()) {
            
            final DocumentStatus status = countForStatus.getKey();
            final long count = countForStatus.getValue();
            
            final Map<String, Object> statusData = new LinkedHashMap<>();
            // Keys are status names and entries keep the tracker's iteration order, because
            // LinkedHashMap preserves insertion order.
            statuses.put(status.name(), statusData);

            statusData.put("displayName", status.getDisplayName());
            statusData.put("count", count);
            
            // INDEXED sets complete and then falls through to add to total; NEEDS and PENDING
            // statuses only add to total, and all other statuses (errors included) are left out.
            // Example: INDEXED 80, NEEDS_INDEX 15, PENDING_INDEX 5, ERROR_INDEX 3 gives complete
            // 80 and total 100.
            switch (status) {
                // Documents to track as complete and/or relevant relative size
                case INDEXED:
                    // Keep track of the number of indexed items as "complete"
                    complete = count;
                    // Fall through
                case NEEDS_INDEX:
                case NEEDS_METADATA_INDEX:
                case NEEDS_UPDATE:
                case NEEDS_METADATA_UPDATE:
                case NEEDS_REMOVE:
                case PENDING_VERIFY:
                case PENDING_INDEX:
                case PENDING_METADATA_INDEX:
                case PENDING_UPDATE:
                case PENDING_METADATA_UPDATE:
                case PENDING_REMOVE:
                    total += count;
                    break;
                default:
                    // Nothing to do
                    break;
            }
            
            // Save counts to viewable properties.
            switch (status) {
                case INDEXED:
                    scope.putLongProperty("indexed", count);
                    break;
                case NEEDS_INDEX:
                    scope.putLongProperty("needsIndex", count);
                    total_needs += count;
                    break;
                case NEEDS_METADATA_INDEX:
                    scope.putLongProperty("needsMetadataIndex", count);
                    total_needs += count;
                    break;
                case NEEDS_UPDATE:
                    scope.putLongProperty("needsUpdate", count);
                    total_needs += count;
                    break;
                case NEEDS_METADATA_UPDATE:
                    scope.putLongProperty("needsMetadataUpdate", count);
                    total_needs += count;
                    break;
                case NEEDS_REMOVE:
                    scope.putLongProperty("needsRemove", count);
                    total_needs += count;
                    break;
                case PENDING_VERIFY:
                    scope.putLongProperty("pendingVerify", count);
                    total_needs += count;
                    break;
                case PENDING_INDEX:
                    scope.putLongProperty("pendingIndex", count);
                    total_pending += count;
                    break;
                case PENDING_UPDATE:
                    scope.putLongProperty("pendingUpdate", count);
                    total_pending += count;
                    break;
                case PENDING_REMOVE:
                    scope.putLongProperty("pendingRemove", count);
                    total_pending += count;
                    break;
                default:
                    // Nothing to do
                    break;
            }

        }
        
        Debug.extsearch.println(
                "needs: ", total_needs, ", pending: ", total_pending);
        
        final Context context = scope.getContext();
        final TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
        final Journal journal = context.getJournal();
        
        // GATHER DETAIL STATISTIC IF REQUESTED

        // Statuses whose documents should be listed
        final Set<DocumentStatus> showStatuses = getShowStatuses(context);
        
        // With no showtype values the docStatus variable is never set.
        if (!showStatuses.isEmpty()) {
            // detail: [ documentId, documentType, displayName, detailMessage, url, documentStatusName ]
            final List<String[]> documentStatusDetails = new ArrayList<>();
            // max is one budget shared across all requested statuses: each query asks for the
            // remaining amount. Example: NEEDS_INDEX returns 60 documents, leaving 40, so the
            // NEEDS_UPDATE query is limited to 40.
            int max = 100;
            int count = 0;
            Iterator<TrackedDocumentId> forStatus;
            DocumentType type;
            String documentId;
            String typeDisplayName;
            String documentDisplayName;
            String url;
            for (final DocumentStatus showStatus : showStatuses) {
                // Once the budget is spent, any remaining statuses are not queried at all.
                if (max <= 0) {
                    // Don't need any more
                    break;
                    
                }
                
                forStatus = tracker.getTrackedIds(DocumentTrackerQuery.getInstance().andWithStatus(showStatus).withMaximum(max)).iterator();
                while (forStatus.hasNext()) {
                    final TrackedDocumentId trackedId = forStatus.next();
                    
                    ++count;
                    --max;
                    
                    type = trackedId.getType().getSdkType();
                    documentId = trackedId.getId();
                    typeDisplayName = type.getDisplayName();
                    // The display name is resolved before the URL because getDocumentUrl uses it
                    // for attachment links.
                    documentDisplayName = type.getDocumentDisplayName(context, documentId);
                    url = getDocumentUrl(journal, jrequest, urlgen, documentId, type, documentDisplayName);
                    
                    // Column order must match the detail layout noted above, since page code reads
                    // the array by position.
                    documentStatusDetails.add(new String[] {
                        documentId,
                        typeDisplayName,
                        documentDisplayName,
                        tracker.getDetailMessage(documentId),
                        url,
                        showStatus.name()
                    });
                }
            }
            
            scope.setVariable("docStatus", documentStatusDetails);

            // If count was 100 then there might be more items that are not shown
            if (count == 100) {
                scope.putBooleanProperty("docStatusMaxed", true);
            }
        }
        
        // PROVIDE STATUS OF THE INDEX
        
        if (total == 0) {
            scope.setVariable("percentComplete", "0%");
        } else {
            scope.setVariable("percentComplete", NumberFormats.getFormattedPercentage(complete, total, 1));
        }
        
        scope.setVariable("status", statuses);
        
        // totalTracked uses the same total as the percentage, so error statuses are not included
        // in it.
        scope.putLongProperty("totalTracked", total);
    }
    
    /**
     * Each showtype value is expanded through toStatuses, and the LinkedHashSet drops repeats
     * while keeping first-seen order; for example "NEEDS*" followed by "NEEDS_INDEX" yields the
     * five NEEDS statuses once.
     */
    private final Set<DocumentStatus> getShowStatuses(final Context context) {
        return SimpleProperties
                .loadSet(context.getUrl(), "showtype")
                .stream()
                .map(IndexAdminData::toStatuses)
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
    
    private static final Set<DocumentStatus> toStatuses(final String statusStr) {
        // Only the exact wildcard forms listed are accepted; any other text with '*', such as
        // "NEED*" or "*", yields an empty set.
        if (statusStr.indexOf('*') >= 0) {
            //> All statuses that have some prefix
            
            switch (statusStr) {
                   
                case "NEEDS*":
                case "NEEDS_*":
                    return ImmutableSet.of(
                            DocumentStatus.NEEDS_INDEX,
                            DocumentStatus.NEEDS_UPDATE,
                            DocumentStatus.NEEDS_REMOVE,
                            DocumentStatus.NEEDS_METADATA_INDEX,
                            DocumentStatus.NEEDS_METADATA_UPDATE);
                    
                case "PENDING*":
                case "PENDING_*":
                    return ImmutableSet.of(
                            DocumentStatus.PENDING_INDEX,
                            DocumentStatus.PENDING_UPDATE,
                            DocumentStatus.PENDING_REMOVE,
                            DocumentStatus.PENDING_METADATA_INDEX,
                            DocumentStatus.PENDING_METADATA_UPDATE,
                            DocumentStatus.PENDING_VERIFY);
                    
                case "ERROR*":
                case "ERROR_*":
                    return ImmutableSet.of(
                            DocumentStatus.ERROR_INDEX,
                            DocumentStatus.ERROR_UPDATE,
                            DocumentStatus.ERROR_REMOVE,
                            DocumentStatus.ERROR_METADATA_INDEX,
                            DocumentStatus.ERROR_METADATA_UPDATE);
                    
                default:
                    return ImmutableSet.of();
                    
            }
        }
        
        // fromNameOrCode returns null for unrecognized text, which becomes an empty set so unknown
        // values are silently ignored.
        final DocumentStatus single = DocumentStatus.fromNameOrCode(statusStr);
        if (single == null) {
            return ImmutableSet.of();
        }
        
        return ImmutableSet.of(single);
    }
    
    /**
     * Tries in order: an Entry's permalink; for a File, its owning entry's permalink, then its
     * parent folder's display URL; for an attachment type whose display name contains '@', a
     * permalink path built from the text before it; otherwise "". Any load or authentication
     * failure also yields "".
     */
    private final String getDocumentUrl(final Journal journal, final CJournalRequest jrequest, final TractionUrlGenerator urlgen, final String documentId, final DocumentType type, final String documentDisplayName) {
        try {
            final Document doc = journal.getDocument(documentId, jrequest);
            if (doc instanceof final Entry entry) {
                return entry.getPermalink(urlgen);
                
            } else if (doc instanceof final File file) {
                
                //> PREFER ENTRY, FALL BACK TO ONLY FOLDER
                
                try {
                    // An authentication failure for the owning entry is caught here so the folder
                    // fallback below still gets a chance.
                    final Entry entry = file.getOwningEntry(jrequest);
                    if (entry != null) {
                        return entry.getPermalink(urlgen);
                    }
                    
                } catch (final AuthenticationException e) {
                    Debug.logWarning(Debug.extsearch, e, "Unable to retrieve the entry associated with the file " + file);
                }
                
                //> FOLDER
                
                final File folder = file.getParent();
                if (folder != null) {
                    // No entry URL, so use folder display URL as a fallback.
                    return folder.getDisplayURL(urlgen);
                }
                
            }

            // Reached for documents that are neither Entry nor File, and for files with no usable
            // entry or folder. Example: display name "123@notes" gives "/traction/permalink/123".
            if (type instanceof AttachmentType) {
                final int at = documentDisplayName.indexOf('@');
                if (at != -1) {
                    return "/traction/permalink/" + documentDisplayName.substring(0, at);
                }
            }
            
            // An empty string tells the page there is no link for this document.
            return "";
            
        } catch (AuthenticationException | DocumentLoadFailedException | RuntimeException e) {
            Debug.logWarning(Debug.extsearch, e, "Unable to retrieve URL for the document " + documentId);
            // No URL
            return "";
            
        }        
    }

}
