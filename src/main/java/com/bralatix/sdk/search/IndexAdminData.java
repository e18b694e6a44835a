/*
 * Fills a page scope with the state of a search engine's index: collection existence,
 * configuration, enabled operations, per-status document counts with a percentage complete, a
 * sample of tracked documents, the current tracker operation, batches and the last optimisation.
 * modifyScope runs the standard population first and then the subclass hook modifyScopeCustom, but
 * only if the standard part got past its AuthenticationException. Document-count work is isolated
 * in modifyScopeCounts so that its failures become an error variable instead of aborting the rest
 * of the scope.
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
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.http.RequestTimeoutException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.search.AttachmentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class IndexAdminData {
	
	private static final String VAR_ENABLE_CONTROL							= "enableControl";
	private static final String VAR_HAS_COLLECTION							= "hasCollection";
	private static final String VAR_COLLECTION_ID							= "collectionId";
	private static final String VAR_CONFIGURED								= "configured";
	private static final String VAR_TRACKER_STATUS_AVAILABILITY 		= "trackerStatusLoaded";
	private static final String VAR_TRACKER_STATUS_ERROR					= "trackerStatusError";
	/**
	 * True only for the standard VERIFY, VERIFY_CANCEL, RESET and RESET_RESUME types; a null or
	 * non-standard type fails the instanceof and gives false.
	 */
	private static final boolean shouldAutoRefresh(SearchEngine.OperationType opType) {
		if(opType instanceof SearchEngine.StandardOperationType sopType) {
			return switch(sopType) {
			case VERIFY,VERIFY_CANCEL,RESET,RESET_RESUME -> true;
			default -> false;
			};
		}
		return false;
	}
	

	/**
	 * Takes the batch list once, so every iteration of the returned Iterable streams the same
	 * snapshot rather than querying the manager again.
	 */
	private static final Iterable<GetProperty> getBatchesAsGetProperties(BatchManager batches) {
		List<Batch> current = batches.getAllBatches();
		return ()->current.stream().map(Batch::asGetProperty).iterator();
	}
	
	public final void modifyScope(Scope scope) {
		try {
			modifyScopeStandard(scope);	
		} catch(AuthenticationException e) {
			//	this is generally not expected; a user reaching this data
			//	should have some level of permission within the engine.
			Debug.logInfo(Debug.extsearch,e,"Not allowed to access index admin data?");
			// Returning here also skips modifyScopeCustom, so subclasses only run after a complete
			// standard population.
			return;
		}
		modifyScopeCustom(scope);
	}
	
	
	public abstract SearchEngine getEngine();
	
	
	
	private final void modifyScopeStandard(Scope scope) throws AuthenticationException {
		//	[1] Make sure that the engine, tracker, etc. are available
		final Context context = scope.getContext();
		SearchEngine engine = getEngine();
		DocumentTracker tracker = engine.getDocumentTracker(context);
		BatchManager batches = engine.getBatchManager(context);
		SearchConnector connector = engine.getSearchConnector();
		SearchConnector.CollectionExistenceStatusCheckResult result = connector.collectionExists(context);
		scope.putBooleanProperty(VAR_HAS_COLLECTION,result.exists());
		scope.setVariable(VAR_COLLECTION_ID,result.collectionName());
		boolean configured = engine.checkConfiguredQ();
		scope.putBooleanProperty(VAR_CONFIGURED, configured);
		scope.setVariable(VAR_ENABLE_CONTROL, engine.enabledOperationTypesAsGetProperty(context));
		scope.putBooleanProperty("indexAdminUnlocked", connector.checkIndexAdminUnlockedQ());
		//	[3] set up the counts for the document tracker
		try {
			// Any timeout or runtime failure while counting is caught so the operation state,
			// batches and optimisation values below are still set.
			modifyScopeCounts(scope,engine,tracker);
			SimpleProperties.saveBoolean(scope, VAR_TRACKER_STATUS_AVAILABILITY, true);
		} catch (RequestTimeoutException e) {
			Debug.logWarning(Debug.extsearch, e, "Unexpected error attempting to retrieve or set document tracker status counts (timeout)");
			SimpleProperties.saveBoolean(scope, VAR_TRACKER_STATUS_AVAILABILITY, false);
			scope.setVariable(VAR_TRACKER_STATUS_ERROR,"The request for the latest document status tracking information timed out. Please wait a short time and try again.");
		}  catch(RuntimeException e) {
			Debug.logWarning(Debug.extsearch, e, "Unexpected error attempting to retrieve or set document tracker status counts");
			SimpleProperties.saveBoolean(scope, VAR_TRACKER_STATUS_AVAILABILITY, false);
			scope.setVariable(VAR_TRACKER_STATUS_ERROR,Objects.toString(e.getMessage(), "There was an unexpected setting up the document status index tracker. Check the log for further details."));
		}

		//	[4] look at the current operations state
		final DocumentTrackerOperations.State currentOpState = engine.getTrackerOperations(context).getCurrentState();
		scope.setCurrent(DocumentTrackerOperations.State.class,currentOpState);
		final DocumentTrackerOperations.Type currentOpType = currentOpState.getType();
		// With no running operation none of the currentOperation, feeding, verifying or state
		// variables are set.
		if (currentOpType!=null) {
			scope.setVariable("currentOperation",currentOpType.name().toLowerCase());
			SimpleProperties.saveBoolean(scope, "feeding",currentOpType==DocumentTrackerOperations.Type.RESET_ADD);
			SimpleProperties.saveBoolean(scope, "verifying",currentOpType==DocumentTrackerOperations.Type.VERIFY);
			scope.setVariable("currentOperationState",currentOpState.isPaused()?"paused":"running");
			scope.setVariable("currentOperationStatusMessage",currentOpState.getStatusMessage());
		}
		final String lastTrigger = context.getFormParser().findTrigger();
		scope.setVariable("lastTrigger", lastTrigger);
		// The trigger from the submitted form decides auto-refresh, e.g. a verify or reset
		// submission turns it on.
		final SearchEngine.OperationType lastTriggerOpType = engine.getOperationType(lastTrigger);
		scope.putBooleanProperty("autoRefresh", shouldAutoRefresh(lastTriggerOpType));
		scope.setVariable("batches", getBatchesAsGetProperties(batches));
		scope.setVariable("last_optimization",engine.getLastOptimizedDisplay());
	}
	
	
	
	/**
	 * Walks the tracker's count map once, publishing each status under its enum name in insertion
	 * order plus flat needs/pending/indexed properties, then samples up to 100 documents for the
	 * statuses named in the URL.
	 */
	private final void modifyScopeCounts(Scope scope, SearchEngine engine, DocumentTracker tracker) {
		final CJournalRequest jrequest = scope.getCurrentJournalRequest();
		Map<String,Map<String,Object>> statuses = new LinkedHashMap<>(); 
		final Map<DocumentStatus,Long> counts = tracker.getCounts();
		// complete is the INDEXED count and total the sum over INDEXED, NEEDS_* and PENDING_*
		// statuses; total_needs and total_pending are only logged.
		long complete=0,total=0,total_needs=0,total_pending=0;
		for(Map.Entry<DocumentStatus,Long> countForStatus : counts.entrySet()) {
			final DocumentStatus status = countForStatus.getKey();
			final long count = countForStatus.getValue();
			Map<String,Object> statusData = new LinkedHashMap<>(); 
			statuses.put(status.name(), statusData);
			statusData.put("displayName", status.getDisplayName());
			statusData.put("count", count);
			// INDEXED intentionally falls through into the total cases, so indexed documents count
			// in both complete and total; error statuses reach neither.
			switch(status) {
			//	[1] these are the figures to use to compute the percentages complete
			case INDEXED:
				complete = count;
			case PENDING_VERIFY:
			case NEEDS_INDEX:
			case NEEDS_UPDATE:
			case NEEDS_REMOVE:
			case NEEDS_METADATA_INDEX:
			case NEEDS_METADATA_UPDATE:
			case PENDING_INDEX:
			case PENDING_UPDATE:
			case PENDING_REMOVE:
			case PENDING_METADATA_INDEX:
			case PENDING_METADATA_UPDATE:
				total += count;
			default: // do nothing
			}
			
			switch(status) {
			//	[2] Needs breakdown
			case NEEDS_INDEX:
				scope.putLongProperty("needsIndex",count);
				total_needs += count;
				break;
			case NEEDS_METADATA_INDEX:		scope.putLongProperty("needsMetadataIndex",count);		total_needs += count;	break;
			case NEEDS_UPDATE:				scope.putLongProperty("needsUpdate",count);				total_needs += count;	break;
			case NEEDS_METADATA_UPDATE:		scope.putLongProperty("needsMetadataUpdate",count);		total_needs += count;	break;
			case NEEDS_REMOVE:				scope.putLongProperty("needsRemove",count);				total_needs += count;	break;
			// PENDING_VERIFY is counted with the needs figures here, though it is matched by the
			// PENDING_* wildcard in toStatuses.
			case PENDING_VERIFY:			scope.putLongProperty("pendingVerify",count);			total_needs += count;	break;
			//	[3] Pending Breakdown
			case PENDING_INDEX:				scope.putLongProperty("pendingIndex",count);			total_pending += count;	break;
			case PENDING_UPDATE:			scope.putLongProperty("pendingUpdate",count);			total_pending += count;	break;
			case PENDING_REMOVE:			scope.putLongProperty("pendingRemove",count);			total_pending += count;	break;
			//	[4] Indexed breakdown
			case INDEXED:					scope.putLongProperty("indexed",count);								break;
			//	[5] all others; don't bother for now
			default: // do nothing
			}
		}
		Debug.extsearch.println("needs: ",total_needs,", pending: ",total_pending);
		final Context context = scope.getContext();
		final TractionUrlGenerator urlgen = context.getUrl().getUrlGenerator();
		final Journal journal = context.getJournal();
		//	In addition to the numbers, grab up to 100 documents with the requested statuses
		final Set<DocumentStatus> showStatuses = getShowStatuses(context);
		if (!showStatuses.isEmpty()) {
			List<String[]> documentStatusDetails = new ArrayList<>();
			// max is the remaining budget passed to each query and count the number gathered; e.g.
			// 70 from the first status leaves 30 for the next.
			int max=100,count=0;
			for(DocumentStatus showStatus : showStatuses) {
				if(max<=0) {
					//	once we have 100 documents, stop looking
					break;
				}
				// Each status is queried separately, in the order the statuses were requested.
				Iterable<TrackedDocumentId> forStatus = tracker.getTrackedIds(
					DocumentTrackerQuery.getInstance()
					.andWithStatus(showStatus)
					.withMaximum(max)
				);
				for(TrackedDocumentId trackedId : forStatus) {
					++count;
					--max;
					final DocumentType type = trackedId.getType().getSdkType();
					final String documentId = trackedId.getId();
					final String typeDisplayName = type.getDisplayName();
					final String documentDisplayName = type.getDocumentDisplayName(context, documentId);
					final String url = getDocumentUrl(journal,jrequest,urlgen,documentId,type,documentDisplayName);
					// Row layout is id, type display name, document display name, tracker detail
					// message, URL (possibly empty) and status name.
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
			// Only exactly 100 gathered documents mark the list as possibly truncated; fewer means
			// every matching document was shown.
			if(count==100) {
				//	there might be more documents if we hit 100 and show documents
				scope.putBooleanProperty("docStatusMaxed", true);
			}
		}
		//	Save the percentage complete, and the various status counts
		if(total==0) {
			scope.setVariable("percentComplete",("0%"));
		} else {
			// Example: INDEXED 30, NEEDS_INDEX 10, PENDING_UPDATE 10 gives total 50 and complete
			// 30, formatted to one decimal place; a zero total is handled above to avoid dividing
			// by zero.
			scope.setVariable("percentComplete",NumberFormats.getFormattedPercentage(complete,total,1));
		}
		scope.setVariable("status", statuses);
		//	Save the total number of docs tracked
		scope.putLongProperty("totalTracked",total);
	}
	
	
	
	/**
	 * Each "showtype" URL value may expand to several statuses; the LinkedHashSet drops duplicates
	 * while keeping request order, so NEEDS_* plus NEEDS_INDEX yields NEEDS_INDEX once.
	 */
	private final Set<DocumentStatus> getShowStatuses(Context context) {
		return SimpleProperties.loadSet(context.getUrl(), "showtype").stream()
			.map(IndexAdminData::toStatuses)
			.flatMap(Collection::stream)
			.collect(Collectors.toCollection(LinkedHashSet::new));
	}
	
	

	/**
	 * A string containing '*' only matches the listed NEEDS, PENDING and ERROR patterns, with or
	 * without the underscore; any other wildcard gives an empty set.
	 */
	private static final Set<DocumentStatus> toStatuses(String statusStr) {
		if(statusStr.indexOf('*')>=0) {
			return switch(statusStr) {
			case "NEEDS_*","NEEDS*"		-> ImmutableSet.of(
				DocumentStatus.NEEDS_INDEX,
				DocumentStatus.NEEDS_UPDATE,
				DocumentStatus.NEEDS_REMOVE,
				DocumentStatus.NEEDS_METADATA_INDEX,
				DocumentStatus.NEEDS_METADATA_UPDATE
			);
			case "PENDING_*","PENDING*"	-> ImmutableSet.of(
					DocumentStatus.PENDING_INDEX,
					DocumentStatus.PENDING_UPDATE,
					DocumentStatus.PENDING_REMOVE,
					DocumentStatus.PENDING_METADATA_INDEX,
					DocumentStatus.PENDING_METADATA_UPDATE,
					DocumentStatus.PENDING_VERIFY
			);
			case "ERROR_*","ERROR*"		-> ImmutableSet.of(
			DocumentStatus.ERROR_INDEX,
			DocumentStatus.ERROR_UPDATE,
			DocumentStatus.ERROR_REMOVE,
			DocumentStatus.ERROR_METADATA_INDEX,
			DocumentStatus.ERROR_METADATA_UPDATE
		);
			default						-> ImmutableSet.of();
			};
		}
		// Names or codes that do not resolve to a status give an empty set rather than failing.
		final DocumentStatus single = DocumentStatus.fromNameOrCode(statusStr);
		return single==null ? ImmutableSet.of() : ImmutableSet.of(single);
	}
	
	
	
	/**
	 * Tries, in order, the entry's permalink, the owning entry of a file, the file's parent folder
	 * URL, and a path built from an attachment's display name; returns an empty string when none
	 * applies or loading fails.
	 */
	private final String getDocumentUrl(Journal journal, CJournalRequest jrequest, TractionUrlGenerator urlgen, String documentId, DocumentType type, String documentDisplayName) {
		try {
			Document doc = journal.getDocument(documentId, jrequest);
			if(doc instanceof Entry entry) {
				return entry.getPermalink(urlgen);
			}
			if(doc instanceof File file) {
				try {
					Entry entry = file.getOwningEntry(jrequest);
					if(entry!=null) {
						return entry.getPermalink(urlgen);
					}
				} catch(AuthenticationException e) {
					Debug.logWarning(Debug.extsearch,e,"Unable to retrieve the entry associated with the file "+file);
				}
				// Reached when the owning entry is null or could not be read.
				File parent = file.getParent();
				if(parent!=null) {
					return parent.getDisplayURL(urlgen);
				}
			}
			if(type instanceof AttachmentType) {
				int at = documentDisplayName.indexOf('@');
				if(at!=-1) {
					return "/traction/permalink/"+documentDisplayName.substring(0, at);
				}
			}
			return "";
		} catch(AuthenticationException|DocumentLoadFailedException|RuntimeException e) {
			// Every failure type is logged and converted to an empty URL so a single bad document
			// does not abort the status list.
			Debug.logWarning(Debug.extsearch,e,"Unable to retrieve URL for the document "+documentId);
			return "";
		}
	}
	
	
	protected abstract void modifyScopeCustom(Scope scope);

}
