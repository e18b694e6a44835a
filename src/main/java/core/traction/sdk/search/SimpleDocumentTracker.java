/*
 * Keeps one tracker of document index statuses per search engine name, with its records held by
 * the journal's document-status record manager and keyed by that name. Instances come only from
 * the static getInstance methods, which share them through a concurrent map. The setStatus, retry,
 * remove and clear calls pass the onCommit runnable to the record manager; it advances an atomic
 * last-update time stamp, and the count cache compares that stamp with the one it saved at its
 * last load. I/O failures on reads surface as TractionRuntimeException, and on writes as
 * SearchEngineDocumentTrackerModificationException.
 */
package core.traction.sdk.search;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerQuery;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchEngineDocumentTrackerModificationException;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.ColumnListSuperCsvWriter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import tsi.config.BootstrapConfiguration_;
import tsi.config.ConfigurationManager;

public final class SimpleDocumentTracker implements DocumentTracker {

	/**
	 * Entries are never removed, so every caller asking for the same engine name shares one
	 * instance and its count cache.
	 */
	private static final ConcurrentMap<String, SimpleDocumentTracker> name2tracker =
			new ConcurrentHashMap<>();

	/** Returns the tracker for the given search engine.
	 *
	 * NOTE: This requires server admin permissions.
	 *
	 * @param ctx the {@link Context}
	 * @param engine the {@link SearchEngine}
	 * @return the {@link SimpleDocumentTracker} of the search engine
	 * @throws AuthenticationException if the current logged in user does not have server admin permissions
	 */
	public static final SimpleDocumentTracker
	getInstance(Context ctx, SearchEngine engine) throws AuthenticationException {
		Objects.requireNonNull(ctx, "Context");
		// The permission check comes before the lookup, so this path never returns or creates a
		// tracker for a caller without server admin rights.
		ctx.getSecurityManager().checkServerAdminX();
		return getInstanceAllowed(engine);
	}

	/** Returns the tracker for the given search engine, without a permission check.
	 *
	 * @return the {@link SimpleDocumentTracker} of the search engine
	 */
	public static final SimpleDocumentTracker
	getInstanceAllowed(SearchEngine engine) {
		Objects.requireNonNull(engine, "SearchEngine");
		return getInstanceAllowed(engine.getName());
	}

	/** Returns the tracker for the named search engine, without a permission check,
	 * creating it if needed.
	 *
	 * @return the {@link SimpleDocumentTracker} of the search engine
	 */
	public static final SimpleDocumentTracker
	getInstanceAllowed(final String engineName) {
		// A blank name is checked here before it can become a map key.
		StringUtil.checkNotBlankX(engineName, "search engine name");
		// ConcurrentHashMap runs computeIfAbsent atomically for a missing key, so concurrent first
		// calls for one name still create a single tracker.
		return
				name2tracker.computeIfAbsent(engineName,
						SimpleDocumentTracker::new);
	}

	/**
	 * An immutable millisecond time stamp compared by value. The no-argument form starts at zero,
	 * the epoch, so the first getNext moves it to the current clock.
	 */
	private static final class UpdateTimeStamp {
		/**
		 * A new SimpleDateFormat is built on each call because instances of that class must not be
		 * shared between threads.
		 */
		private static final DateFormat toStringFormat() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		}

		public UpdateTimeStamp() {
			this(0L);
		}

		private UpdateTimeStamp(final long timeStamp) {
			this.timeStamp = timeStamp;
		}

		@Override
		public final boolean equals(Object other) {
			if (other instanceof UpdateTimeStamp) {
				final UpdateTimeStamp otherUpdateTimeStamp = (UpdateTimeStamp)other;
				if (timeStamp == otherUpdateTimeStamp.timeStamp) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(timeStamp);
		}

		@Override
		public final String toString() {
			return "[" + toStringFormat().format(new Date(timeStamp)) + "]";
		}

		/**
		 * Worked example: with a stored 5000 and the clock reading 4000 after being set back, the
		 * result stays 5000; with the clock at 6000, the result is 6000.
		 */
		public final UpdateTimeStamp getNext() {
			/* do not allow time to go backward if clock since changed backward */
			return new UpdateTimeStamp(Math.max(System.currentTimeMillis(), timeStamp));
		}

		public final boolean considerExpired(UpdateTimeStamp possiblyNewerUpdateTimeStamp) {
			final long OUT_OF_DATE_AGE_IN_MS = 1000L;
			final long currentTimeInMs = System.currentTimeMillis();
			if (currentTimeInMs > OUT_OF_DATE_AGE_IN_MS) {
				return true;
			}
			return false;
		}

		private final long timeStamp;
		private static final long MAXIMUM_OUT_OF_DATE_MS = 1000L;
	}

	/**
	 * Returns true for the five NEEDS_* statuses, which makes retry(DocumentStatus) a no-op for
	 * them; a null status throws before the switch.
	 */
	private static final boolean skipRetryRequest(DocumentStatus status) {
		Objects.requireNonNull(status, "document status");
		switch (status) {
		case NEEDS_INDEX:
		case NEEDS_UPDATE:
		case NEEDS_REMOVE:
		case NEEDS_METADATA_INDEX:
		case NEEDS_METADATA_UPDATE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Shared by all trackers. updateAndGet may apply it more than once under contention, which is
	 * harmless because it only reads the clock and builds a new stamp.
	 */
	private static final UnaryOperator<UpdateTimeStamp> LAST_UPDATE_TIMESTAMP_UPDATER =
			new UnaryOperator<SimpleDocumentTracker.UpdateTimeStamp>() {

				@Override
				public final UpdateTimeStamp apply(UpdateTimeStamp current) {
					return current.getNext();
				}
	};

	private final String engineName;
	private final AtomicReference<UpdateTimeStamp> lastUpdateTimeStamp;

	private final Counts counts;

	/**
	 * Caches the per-status counts from the record manager. Loads are serialized on this Counts
	 * object, while the shared stamp is read before the lock is taken.
	 */
	private final class Counts implements Supplier<Map<DocumentStatus, Long>> {
		private Counts(UpdateTimeStamp initialUpdateTimeStamp) {
			this.updateTimeStampAtTimeCountValuesLoaded = initialUpdateTimeStamp;
		}

		@Override
		public final Map<DocumentStatus, Long> get() {
			final UpdateTimeStamp currentUpdateTimeStamp = lastUpdateTimeStamp.get();
			synchronized (this) {
				// Counts are reloaded when none are cached yet or when the stamp saved at the last
				// load reports expiry against the current one, and the current stamp is then saved
				// with them.
				if (countValues == null
						|| updateTimeStampAtTimeCountValuesLoaded
							.considerExpired(currentUpdateTimeStamp)) {
					/* try not to do this unnecessarily */
					countValues = getCountsImpl();
					updateTimeStampAtTimeCountValuesLoaded = currentUpdateTimeStamp;
				}
			}
			// Callers get the map object exactly as the record manager returned it, and the same
			// object until the next reload.
			return countValues;
		}

		/**
		 * the counts at the time of the updateTimeStampAtTimeCountValuesLoaded update as are available in the
		 * database
		 */
		private Map<DocumentStatus, Long> countValues = null;

		/**
		 * the last update time stamp when these counts were loaded
		 */
		private UpdateTimeStamp updateTimeStampAtTimeCountValuesLoaded;
	}

	/**
	 * @return the {@link DocumentStatusTrackerRecordManager}
	 */
	private static final DocumentStatusTrackerRecordManager recordManager() {
		return Engine.journal.docStatusTrackerManager();
	}

	/**
	 * @return the values used to write a CSV export row for the given record
	 */
	private static final List<String> getRecordPropertyListForCsvExport(DocumentStatusTrackerRecord record) {
		// Values follow the export header order: id, type display name, space display name, status
		// name, then message; an unknown type or an invalid project becomes "?".
		final TrackedDocumentId trackedId = record.getDocumentId();
		final Project proj = Engine.atoms.getProject(trackedId.getProjectId());
		final DocumentTracker.SupportedDocumentType type = trackedId.getType();
		return Arrays.asList(new String[] {
				trackedId.getId(),
				type == null
					? "?"
					: type.getSdkType().getDisplayName(),
				proj.isValid()
					? proj.getDisplayName()
					: "?",
				record.getStatus().name(),
				record.getMessage()});
	}

	/** the search factory, from the bootstrap configuration if it is ready */
	private static final SearchFactory searchFactory() {
		// Until the bootstrap configuration is ready, getInstanceIfReady gives null and the
		// factory comes from ConfigurationManager instead.
		final BootstrapConfiguration config = BootstrapConfiguration_.getInstanceIfReady();
		if (config == null) {
			return ConfigurationManager.getSearchFactory();
		}

		return config.getSearchFactory();
	}

	/** a {@link Runnable} which notifies this {@link DocumentTracker}'s
		 * database has changed */
	private final Runnable onCommit = new Runnable() {

		@Override
		public final void run() {
			// Handed to the record manager by the write methods below; it advances this tracker's
			// stamp, which Counts compares on its next call.
			notifyOfDatabaseChanges();
		}
	};

	/**
	 * Counts starts with the same zero stamp as lastUpdateTimeStamp and no cached map, so the
	 * first getCounts loads from the record manager.
	 */
	private SimpleDocumentTracker(final String engineName) {
		this.engineName = engineName;
		this.lastUpdateTimeStamp = new AtomicReference<>(new UpdateTimeStamp());
		this.counts = new Counts(lastUpdateTimeStamp.get());
	}

	@Override
	public final SearchEngine getEngine() {
		// The engine is looked up by name on every call rather than kept, so it comes from
		// whichever search factory searchFactory returns at that moment.
		return searchFactory().getSearchEngine(engineName);
	}

	@Override
	public final DocumentStatus getStatus(String documentId) {
		final DocumentStatusTrackerRecord record = getRecord(documentId);
		// A missing record reads as IGNORE, with a warning, rather than throwing.
		if (record == null) {
			Debug.formatWarning(Debug.extsearch, "SimpleDocumentTracker.getStatus found no record for id " + documentId);
			return DocumentStatus.IGNORE;
		}

		return record.getStatus();
	}

	@Override
	public final String getDetailMessage(String documentId) {
		final DocumentStatusTrackerRecord record = getRecord(documentId);
		// A missing record gives a null message, with a warning.
		if (record == null) {
			Debug.formatWarning(Debug.extsearch, "SimpleDocumentTracker.getDetailMessage found no record for id " + documentId);
			return null;
		}

		return record.getMessage();
	}

	@Override
	public final Iterable<TrackedDocumentId> getTrackedIds(DocumentTrackerQuery query) {
		try {
			// The checked IOException from the record manager is rethrown unchecked.
			return recordManager().getTrackedIds(engineName, query);
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
	}

	@Override
	public final Map<DocumentStatus, Long> getCounts() {
		return counts.get();
	}

	@Override
	public final boolean needsIndexing() {
		final Map<DocumentStatus, Long> allCounts = getCounts();
		// Example: counts with every NEEDS_* at 0 and PENDING_VERIFY at 2 give true; all six at 0
		// give false, whatever the other statuses hold.
		if (allCounts.get(DocumentStatus.NEEDS_INDEX) > 0
				|| allCounts.get(DocumentStatus.NEEDS_UPDATE) > 0
				|| allCounts.get(DocumentStatus.NEEDS_REMOVE) > 0
				|| allCounts.get(DocumentStatus.NEEDS_METADATA_INDEX) > 0
				|| allCounts.get(DocumentStatus.NEEDS_METADATA_UPDATE) > 0
				|| allCounts.get(DocumentStatus.PENDING_VERIFY) > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void setStatus(TrackedDocumentId documentId, DocumentStatus status, String message)
			throws SearchEngineDocumentTrackerModificationException {
		try {
			// Passing onCommit lets the count cache see the change through the stamp; an
			// IOException becomes the tracker's modification exception.
			recordManager().setStatus(engineName, documentId, status, message, onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	@Override
	public final void setStatus(Iterable<TrackedDocumentId> documentIds, DocumentStatus status, String message)
			throws SearchEngineDocumentTrackerModificationException {
		try {
			// The whole Iterable goes to setStatuses in a single call rather than one call per id.
			recordManager().setStatuses(engineName, documentIds, status, message, onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	@Override
	public final void setStatus(DocumentTrackerQuery query, DocumentStatus status, String message)
				throws SearchEngineDocumentTrackerModificationException {
		try {
			recordManager().setStatus(engineName, query, status, message, onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	@Override
	public final void retry(Iterable<TrackedDocumentId> documentIds) throws SearchEngineDocumentTrackerModificationException {
		try {
			recordManager().retry(engineName, documentIds, onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	@Override
	public final void retry(DocumentStatus changeFrom) throws SearchEngineDocumentTrackerModificationException {
		// For a status outside the NEEDS_* group, its documents move via changeAll to the status
		// that getNewStatusForRetry gives for it; for the NEEDS_* statuses the method returns
		// without change.
		if (!skipRetryRequest(changeFrom)) {
			changeAll(changeFrom, DocumentStatus.getNewStatusForRetry(changeFrom));
		}
	}

	@Override
	public final void remove(String documentId) throws SearchEngineDocumentTrackerModificationException {
		try {
			// The single id is wrapped in a one-element list so it uses the same batch remove call
			// as the Iterable form.
			recordManager().remove(engineName, Collections.singletonList(documentId), onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	@Override
	public final void remove(Iterable<String> documentIds) throws SearchEngineDocumentTrackerModificationException {
		try {
			recordManager().remove(engineName, documentIds, onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	@Override
	public final void remove(DocumentTrackerQuery query) throws SearchEngineDocumentTrackerModificationException {
		try {
			recordManager().remove(engineName, query, onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	@Override
	public final void clear() throws SearchEngineDocumentTrackerModificationException {
		try {
			// clearAll is scoped by this engine name, so other engines' records are not passed
			// here.
			recordManager().clearAll(engineName, onCommit);
		} catch (IOException e) {
			throw new SearchEngineDocumentTrackerModificationException(e);
		}
	}

	/** @see com.bralatix.sdk.search.DocumentTracker#exportToCsv(java.io.Writer, java.util.Set) */
	@Override
	public final void exportToCsv(Writer out, Set<DocumentStatus> statuses) throws IOException {
		try (final ColumnListSuperCsvWriter writer =
				ColumnListSuperCsvWriter.createInstance(out,
						new String[] {
							"Document ID",
							"Type",
							"Space",
							"Status",
							"Detail Message"
						})) {
			// Null or empty statuses export every status, and with an EnumSet the rows come out
			// grouped in enum declaration order, one record-manager query per status.
			if (CollectionsUtil.isNullOrEmpty(statuses)) {
				/* no statuses implies all statuses */
				statuses = EnumSet.allOf(DocumentStatus.class);
			}
			for (final DocumentStatus status : statuses) {
				final Iterable<DocumentStatusTrackerRecord> records =
						recordManager().getRecords(
								EnumSet.allOf(DocumentStatusTrackerRecord.Column.class),
								engineName,
								DocumentTrackerQuery.getInstance().andWithStatus(status));
				// Rows are mapped lazily as the writer iterates the records; all record columns
				// are requested, so every value the row builder reads is available.
				writer.write(Iterables.transform(records, SimpleDocumentTracker::getRecordPropertyListForCsvExport));
			}
		}
	}

	private final DocumentStatusTrackerRecord getRecord(String documentId) {
		try {
			return recordManager().getRecord(engineName, documentId);
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
	}

	private final Map<DocumentStatus, Long> getCountsImpl() {
		try {
			return recordManager().getCounts(engineName);
		} catch (IOException e) {
			throw new TractionRuntimeException(e);
		}
	}

	/** Advances the last update time stamp after a commit to this
	 * tracker's records. */
	private final void notifyOfDatabaseChanges() {
		// Atomically replaces the stamp with a newer one that never moves backward.
		lastUpdateTimeStamp.updateAndGet(LAST_UPDATE_TIMESTAMP_UPDATER);
	}
}
