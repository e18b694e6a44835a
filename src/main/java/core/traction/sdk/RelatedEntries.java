/*
 * Collects entries related to one focused entry and returns them as an EntryIterator. A
 * finder-based mode, used by getRelatedGoals and getRelatedMilestones, dispatches on the focused
 * entry's numeric type to content, update, reclassification or moderation paths. Those paths hand
 * referenced, labeled or thread-root entries to a RelatedEntryFinder strategy, which maps them to
 * goals or milestones. A general mode for goals and milestones gathers owned or owning entries
 * together with their threads, edits, reclassifications and references. Every path accumulates
 * into a LinkedHashSet in first-insertion order, and load failures are logged and skipped rather
 * than thrown.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utilities for finding entries that are related to another entry.
 */
public final class RelatedEntries {

	/** 
	 * Operation references related to moderation. 
	 * This is a bit mask based on the message state flags associated with comment moderation.
	 */
	private static final int MODERATION_OPERATION_REFERENCE_BITMASK = 7168;
	
	/**
	 * General Operation references that indicate something important has happened.
	 */
	private static final int GENERAL_IMPORTANT_REFERENCE_BITMASK = 8617;

	/**
	 * Entry every lookup starts from; its custom type, numeric entry type, references, labels and
	 * comment root decide which path runs and what is found.
	 */
	private final AbstractEntry<?,?,?,?,?,?,?,?> focusedEntry;
	/**
	 * Request passed to every journal and entry lookup; the constructor's doc requires it to be
	 * non-null.
	 */
	private final CJournalRequest jrequest;

	/**
	 * Only way to obtain an instance, since the constructor is private; each call builds a fresh
	 * object holding no cached results, so every getter call queries the journal again.
	 */
	public static final RelatedEntries fromEntry(AbstractEntry<?,?,?,?,?,?,?,?> focusedEntry, CJournalRequest jrequest) {
		return new RelatedEntries(focusedEntry, jrequest);
	}

	/**
	 * Private constructor.
	 * 
	 * @param focusedEntry
	 *            entry used as the point of origin
	 * @param jrequest
	 *            a non-null journal request for use when retrieving related
	 *            entries.
	 */
	private RelatedEntries(AbstractEntry<?,?,?,?,?,?,?,?> focusedEntry, CJournalRequest jrequest) {
		this.focusedEntry = focusedEntry;
		this.jrequest = jrequest;
	}

	public final EntryIterator getRelatedGoals() {
		return getRelatedEntries(getFinderForRelatedGoals());
	}

	public final EntryIterator getRelatedMilestones() {
		return getRelatedEntries(getFinderForRelatedMilestones());
	}
	
	public final EntryIterator getRelatedGeneral() {
		// Dispatches on the focused entry's custom type string: "goal" and "milestone" each get a
		// broad gather of owned or owning entries and their activity, while any other value,
		// including null, yields the empty iterator.
		if ("goal".equals(focusedEntry.getCustomEntryType())) {
			return getGoalRelatedEntries();
		} else if ("milestone".equals(focusedEntry.getCustomEntryType())) {
			return getMilestoneRelatedEntries();
		} else {
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}
	}
	
	/**
	 * The journal is read from the focused entry's context on each call rather than held in a
	 * field.
	 */
	private final Journal journal() {
		return focusedEntry.ctx().getJournal();
	}
	
	/**
	 * Callers iterate the results in the collection's own order, which for the LinkedHashSet used
	 * throughout is the order entries were first added.
	 */
	private static final EntryIterator resultsIter(Collection<Entry> results) {
		return new CollectionEntryIterator(results, 0);
	}
	
	private static final EntryIterator noResultsIter() {
		return EntryIterator.EMPTY_ENTRY_ITERATOR;
	}
	
	/**
	 * Goal strategy: a referenced goal is itself the answer, while referenced milestones, tasks
	 * and events contribute the goals that own them. For a focused goal the hook adds nothing, so
	 * its related goals come only from the references and labels the content path adds afterwards.
	 */
	private final RelatedEntryFinder getFinderForRelatedGoals() {
		return new RelatedEntryFinder() {
			
			@Override
			public final String getRelatedEntryType() {
				return "goal";
			}

			@Override
			public final void addRelatedForCurrentVersion(Collection<Entry> results, Entry currentVersion) {
				// Used by the update path only when the latest version is not itself a goal; that
				// version is asked for its related goals.
				CollectionsUtil.addFromIterator(currentVersion.getRelatedGoals(jrequest), results);
			}
			
			@Override
			public final void addRelatedFromReferencedGoal(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEntry) {
				results.add(targetEntry);
			}
			
			@Override
			public final void addRelatedFromReferencedMilestone(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetMilestone) {
				CollectionsUtil.addFromIterable(targetMilestone.getOwningGoals(jrequest), results);
			}
			
			@Override
			public final void addRelatedFromReferencedTask(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetTask) {
				CollectionsUtil.addFromIterable(targetTask.getOwningGoals(jrequest), results);
			}
			
			@Override
			public final void addRelatedFromReferencedEvent(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEvent) {
				CollectionsUtil.addFromIterable(targetEvent.getOwningGoals(jrequest), results);
			}

			@Override
			public final void addRelatedForGoal(Collection<Entry> results) {
				// no actions for this
			}
			
			@Override
			public final void addRelatedForTask(Collection<Entry> results) {
				CollectionsUtil.addFromIterable(focusedEntry.getOwningGoals(jrequest), results);
			}
			
			@Override
			public final void addRelatedForMilestone(Collection<Entry> results) {
				CollectionsUtil.addFromIterable(focusedEntry.getOwningGoals(jrequest), results);
			}
		};
	}
	
	/**
	 * Milestone strategy: a referenced milestone is returned as is, a referenced goal contributes
	 * the milestones it owns, and tasks or events contribute the milestones that own them.
	 */
	private final RelatedEntryFinder getFinderForRelatedMilestones() {
		return new RelatedEntryFinder() {

			@Override
			public final String getRelatedEntryType() {
				return "milestone";
			}
			
			@Override
			public final void addRelatedForCurrentVersion(Collection<Entry> results, Entry currentVersion) {
				CollectionsUtil.addFromIterator(currentVersion.getRelatedMilestones(jrequest), results);
			}
			
			@Override
			public final void addRelatedFromReferencedGoal(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEntry) {
				CollectionsUtil.addFromIterator(journal().getOwnedMilestones(targetEntry.getTractionId(), jrequest, false), results);
			}
			
			@Override
			public final void addRelatedFromReferencedMilestone(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEntry) {
				results.add(targetEntry);
			}
			
			@Override
			public final void addRelatedFromReferencedTask(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetTask) {
				CollectionsUtil.addFromIterable(targetTask.getOwningMilestones(jrequest), results);
			}
			
			@Override
			public final void addRelatedFromReferencedEvent(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEvent) {
				CollectionsUtil.addFromIterable(targetEvent.getOwningMilestones(jrequest), results);
			}

			@Override
			public final void addRelatedForGoal(Collection<Entry> results) {
				CollectionsUtil.addFromIterator(journal().getOwnedMilestones(focusedEntry.getTractionId(), jrequest, false), results);
			}

			@Override
			public final void addRelatedForTask(Collection<Entry> results) {
				CollectionsUtil.addFromIterable(focusedEntry.getOwningMilestones(jrequest), results);
			}
			
			@Override
			public final void addRelatedForMilestone(Collection<Entry> results) {
				// no actions for this
			}
		};
	}
	
	/**
	 * Erased entries short-circuit to no results before the type code is read. Codes -3, 0 and 5
	 * use the content path, 2 and 3 the reclassification path, 8 through 13 the moderation path;
	 * any unlisted code, for example 4 or 7, returns nothing.
	 */
	private final EntryIterator getRelatedEntries(RelatedEntryFinder finder) {
		if (focusedEntry.wasErased()) return noResultsIter();
		
		switch (focusedEntry.getEntryType()) {
			case -3:
			case 0: 
			case 5: 
				return getRelatedForContent(finder);
			// Type 1 splits on isExact: true follows the content path, false loads the latest
			// version through the update path.
			case 1: 
				// Exact updates are handled like content
				return (focusedEntry.isExact()) ? getRelatedForContent(finder) : getRelatedForUpdate(finder);

			case 2:
			case 3:
				return getRelatedForReclassification(finder);
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				return getRelatedForModerationOperation(finder);
				
			default:
				return noResultsIter();
		}
	}
	
	/**
	 * Works from the latest version rather than the focused entry: if that version's custom type
	 * equals the finder's type, for example "goal" with the goal finder, it is the only direct
	 * result; otherwise the finder asks it for related entries. Labels are then read from the
	 * focused entry, not the latest version.
	 */
	private final EntryIterator getRelatedForUpdate(RelatedEntryFinder finder) {
		try {
			Entry currentVersion = focusedEntry.getLatest(jrequest);
			LinkedHashSet<Entry> results = new LinkedHashSet<>();
			final String customEntryType = currentVersion.getCustomEntryType();
			if (finder.getRelatedEntryType().equals(customEntryType)) {
				results.add(currentVersion);
			} else {
				finder.addRelatedForCurrentVersion(results, currentVersion);
			}
			addEntryLabeled(results, finder);
			return resultsIter(results);
		} catch (AuthenticationException | DraftNotVisibleException e) {
			Debug.logWarning(Debug.sdk, e, "Failed to load latest version of " + focusedEntry);
		} catch (JournalException e) {
			Debug.logError(e, "Failed to load latest version of " + focusedEntry);
		}
		// Reached only after a caught failure: authentication and hidden-draft failures log a
		// warning, other journal errors log an error, and any partial results are discarded.
		return noResultsIter();
	}

	/**
	 * Walks the focused entry's outgoing reclassifications. For each one, both added and removed
	 * labels are resolved to entries of the finder's type, and the reclassification's own id is
	 * loaded and classified as goal, milestone, task or event so the finder can map it.
	 */
	private final EntryIterator getRelatedForReclassification(RelatedEntryFinder finder) {
		LinkedHashSet<Entry> results = new LinkedHashSet<>();
		// For reclassifications look at references and label additions and removals:
		ReclassificationIterator recats = focusedEntry.getReferences().getReclassifications(Reference.DIRECTION_OUTGOING);
		while (recats.hasNext()) {
			Reclassification nextRecat = recats.nextReclassification();
			// related entries of the finder's type from added and removed labels:
			addRelatedEntriesFromLabelNames(results, nextRecat.getAdded(), finder.getRelatedEntryType());
			addRelatedEntriesFromLabelNames(results, nextRecat.getRemoved(), finder.getRelatedEntryType());
			// Load failures for this id are logged inside the helper, so one bad reclassification
			// does not stop the loop.
			addRelatedFromReference(finder, results, nextRecat.getTractionId());
		}
		return resultsIter(results);
	}

	/**
	 * Follows the focused entry's references selected by the moderation mask and passes each
	 * target through the finder; labels and thread roots are not consulted on this path.
	 */
	private final EntryIterator getRelatedForModerationOperation(RelatedEntryFinder finder) {
		ReferenceIterator moderationRefs = focusedEntry.getReferences().getReferences(
				RelatedEntries.MODERATION_OPERATION_REFERENCE_BITMASK, 2);
		LinkedHashSet<Entry> results = new LinkedHashSet<>();
		while (moderationRefs.hasNext()) {
			addRelatedFromReference(finder, results, moderationRefs.next().getTractionId());
		}
		return resultsIter(results);
	}

	/**
	 * Type-specific finder hooks run first, or the thread-root lookup for comments; then important
	 * references and the entry's own system labels are added for every content entry. An entry
	 * that is none of goal, milestone, task or comment still gets those last two steps.
	 */
	private final EntryIterator getRelatedForContent(RelatedEntryFinder finder) {
		LinkedHashSet<Entry> results = new LinkedHashSet<>();
		final String customEntryType = focusedEntry.getCustomEntryType();
		final boolean isGoal = "goal".equals(customEntryType);
		final boolean isMilestone = "milestone".equals(customEntryType);
		final boolean isTask = "task".equals(customEntryType);

		// Goal, Milestone, Task, Comment, Reply logic:
		if (isGoal) {
			// 1. Goal: let the finder add entries related to the Goal.
			finder.addRelatedForGoal(results);
		} else if (isMilestone) {
			// 2. Milestone: let the finder add entries related to the Milestone.
			finder.addRelatedForMilestone(results);
		} else if (isTask) {
			// 3. Task: let the finder add entries related to the Task.
			finder.addRelatedForTask(results);
		} else if (focusedEntry.isComment()) {
			// 4. Comment || Reply: Find related entries in the comment thread using "root logic"
			addRelatedInCommentThread(results, finder);
		}
		addRelatedInReferences(results, finder);
		addEntryLabeled(results, finder);
		return resultsIter(results);
	}
	
	/**
	 * Keeps label names whose system type matches the required type, drops the one whose id equals
	 * the focused entry's original id so the entry does not list itself, and loads the remaining
	 * ids in one journal call. For example, labels with system types "goal", "task" and null,
	 * checked against "goal", leave only the goal label's id.
	 */
	private final void addRelatedEntriesFromLabelNames(Collection<Entry> results, List<? extends LabelName> labelNames, String requiredOtherEntryType) {
		TractionId originalFocusedId = focusedEntry.getOriginalId();
		Set<TractionId> ids = labelNames.stream()
				.filter(labelName -> labelNameSubTypeMatches(labelName.getSystemType(), requiredOtherEntryType))
				.map(LabelName::getTractionId)
				.filter(id -> !id.equals(originalFocusedId))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// The journal call is skipped when no id survived the filters.
		if (!ids.isEmpty()) {
			CollectionsUtil.addFromIterator(journal().getEntries(ids, jrequest), results);
		}
	}

	/**
	 * Match subType. If the subType is null always return false. If matchSubType
	 * is null and the subType is not null return true.
	 */
	private static final boolean labelNameSubTypeMatches(String subType, String matchSubType) {
		// Examples: (null, "goal") gives false, ("task", null) gives true, ("task", "goal") gives
		// false, ("goal", "goal") gives true.
		if (subType == null) {
			return false;
		} else if (matchSubType == null) {
			return true;
		} else {
			return matchSubType.equals(subType);
		}
	}

	/**
	 * Resolves the id to an entry and delegates to the overload below, which needs an
	 * AbstractEntry for its type checks. If loading fails the failure is logged and this target
	 * contributes nothing.
	 */
	private final void addRelatedFromReference(RelatedEntryFinder finder, Collection<Entry> results, TractionId id) {
		try {
			addRelatedFromReference(finder, results, (AbstractEntry<?,?,?,?,?,?,?,?>) journal().getEntry(id, jrequest));
		} catch (AuthenticationException | DraftNotVisibleException e) {
			Debug.logWarning(Debug.sdk, e, "Failed to load " + id);
		} catch (JournalException e) {
			Debug.logError(e, "Failed to load " + id);
		}
	}
	
	/**
	 * Checks the target in a fixed order, goal, then milestone, task and event, and calls only the
	 * first matching finder hook; a target that is none of these adds nothing.
	 */
	private final void addRelatedFromReference(RelatedEntryFinder finder, Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEntry) {
		if (targetEntry.isGoal()) {
			finder.addRelatedFromReferencedGoal(results, targetEntry);
		} else if (targetEntry.isMilestone()) {
			finder.addRelatedFromReferencedMilestone(results, targetEntry);
		} else if (targetEntry.isTask()) {
			finder.addRelatedFromReferencedTask(results, targetEntry);
		} else if (targetEntry.isEvent()) {
			finder.addRelatedFromReferencedEvent(results, targetEntry);
		}
	}
	
	/**
	 * Works from the comment's thread root rather than the comment itself; when there is no root
	 * the method returns before the label step as well. Labels are read from the root entry, but
	 * the id excluded in addRelatedEntriesFromLabelNames is still the focused entry's original id.
	 */
	private final void addRelatedInCommentThread(Collection<Entry> results, RelatedEntryFinder finder) {
		Item rootItem = focusedEntry.getCommentRoot();
		if (rootItem == null) {
			return;
		}
		Entry rootEntry = rootItem.getEntry();
		final String rootCustomEntryType = rootEntry.getCustomEntryType();
		final String finderRelatedEntryType = finder.getRelatedEntryType();
		// 1. If the root item is of the related type add it as a matching entry
		if (finderRelatedEntryType.equals(rootCustomEntryType)) {
			results.add(rootEntry);
		// 2. Else if the root entry is a task: handle it like a referenced task.
		} else if ("task".equals(rootCustomEntryType)) {
			addRelatedFromReference(finder, results, (AbstractEntry<?,?,?,?,?,?,?,?>) rootEntry);
		// 3. Else if the related entry type is goal: add the goals owning the root entry.
		} else if ("goal".equals(finderRelatedEntryType)) {
			CollectionsUtil.addFromIterable(rootEntry.getOwningGoals(jrequest), results);
		}
		// 4. Add labeled
		addEntryLabeled(results, finder, rootEntry);
	}
	
	/**
	 * Important references of the focused entry, selected by the general mask, are each resolved
	 * and routed through the finder, so only entries the finder maps are added.
	 */
	private final void addRelatedInReferences(Collection<Entry> results, RelatedEntryFinder finder) {
		ReferenceIterator generalReferences = focusedEntry.getReferences().getReferences(
				RelatedEntries.GENERAL_IMPORTANT_REFERENCE_BITMASK, 3);
		while (generalReferences.hasNext()) {
			addRelatedFromReference(finder, results, generalReferences.next().getTractionId());
		}
	}

	private final void addEntryLabeled(Collection<Entry> results, RelatedEntryFinder finder) {
		addEntryLabeled(results, finder, focusedEntry);
	}

	/**
	 * Reads only the system labels on the entry's title item. Label names with a null system type
	 * are collected here and rejected later by labelNameSubTypeMatches.
	 */
	private final void addEntryLabeled(Collection<Entry> results, RelatedEntryFinder finder, Entry entry) {
		LabelIterator labels = entry.getTitleItem().getLabels().getSystem();
		ArrayList<LabelName> labelNames = new ArrayList<>();
		while (labels.hasNext()) {
			// Allow null system types here:
			labelNames.add(labels.next().getLabelName());
		}
		// Add related entries from the LabelNames if they exist
		addRelatedEntriesFromLabelNames(results, labelNames, finder.getRelatedEntryType());
	}
	
	/**
	 * Unlike addRelatedInReferences with a finder, each referenced entry is added exactly as
	 * loaded, whatever its type.
	 */
	private final void addReferences(Collection<Entry> results) {
		ReferenceIterator generalReferences = focusedEntry.getReferences().getReferences(
				RelatedEntries.GENERAL_IMPORTANT_REFERENCE_BITMASK, 3);
		while (generalReferences.hasNext()) {
			addRelated(results, generalReferences.next().getTractionId());
		}
	}

	/**
	 * Broad gather for a focused goal, in this order: owned milestones and owned tasks with their
	 * extras, entries carrying the goal's label with the same extras, then the goal's own incoming
	 * reclassifications, edit history, flattened thread and important references. The set keeps
	 * each entry at the position where it was first added.
	 */
	private final EntryIterator getGoalRelatedEntries() {
		LinkedHashSet<Entry> results = new LinkedHashSet<>();
		addGoalMilestonesAndRelated(results);
		addGoalTasksAndRelated(results);
		addEntryLabeledOtherAndRelated(results);
		// include reclassifications.
		addReclassifications(results, focusedEntry.getReferences().getReclassifications(Reference.DIRECTION_INCOMING));
		addEdits(results, focusedEntry);
		// The flag passed here is false, while addEntriesAndRelated passes true for each owned
		// entry; both values go to getFlattenedThread unchanged.
		results.addAll(focusedEntry.getFlattenedThread(jrequest, false));
		addReferences(results);

		return resultsIter(results);
	}

	/**
	 * Same sequence as the goal gather, except the first step takes the goals that own the
	 * milestone instead of owned milestones.
	 */
	private final EntryIterator getMilestoneRelatedEntries() {
		LinkedHashSet<Entry> results = new LinkedHashSet<>();
		addMilestoneGoalsAndRelated(results);
		addMilestoneTasksAndRelated(results);
		addEntryLabeledOtherAndRelated(results);
		// include reclassifications.
		addReclassifications(results, focusedEntry.getReferences().getReclassifications(Reference.DIRECTION_INCOMING));
		addEdits(results, focusedEntry);
		results.addAll(focusedEntry.getFlattenedThread(jrequest, false));
		addReferences(results);
		return resultsIter(results);
	}

	private final void addGoalMilestonesAndRelated(Collection<Entry> results) {
		// Milestones that are "owned by" the focused Goal.
		addEntriesAndRelated(results, journal().getOwnedMilestones(focusedEntry.getTractionId(), jrequest, false));
	}

	private final void addGoalTasksAndRelated(Collection<Entry> results) {
		// Tasks that are "owned by" the focused Goal.
		addEntriesAndRelated(results, journal().getOwnedTasks(focusedEntry.getTractionId(), jrequest));
	}
	
	private final void addMilestoneGoalsAndRelated(Collection<Entry> results) {
		// Goals that own the focused Milestone.
		addEntriesAndRelated(results, focusedEntry.getOwningGoals(jrequest));
	}
	private final void addMilestoneTasksAndRelated(Collection<Entry> results) {
		// Tasks that are "owned by" the focused Milestone.
		addEntriesAndRelated(results, journal().getOwnedTasks(focusedEntry.getTractionId(), jrequest));
	}
	/**
	 * A label name reporting isNew is not looked up, so such an entry contributes no labeled
	 * entries here.
	 */
	private final void addEntryLabeledOtherAndRelated(Collection<Entry> results) {
		LabelName entryLabelName = focusedEntry.getLabelName();
		if (entryLabelName.isNew()) return;
		addEntriesAndRelated(results, journal().getLabeledEntries(entryLabelName, jrequest));
	}
	/**
	 * Unwraps an EntrySet to its full iterator so set-returning lookups share the iterator
	 * overload.
	 */
	private final void addEntriesAndRelated(Collection<Entry> results, EntrySet entries) {
		addEntriesAndRelated(results, entries.getAllEntries());
	}

	/**
	 * For each entry, adds its flattened thread, then the entries tied to its incoming
	 * reclassifications, its other history entries and its important references. Each element is
	 * cast to AbstractEntry before use.
	 */
	private final void addEntriesAndRelated(Collection<Entry> results, EntryIterator iter) {
		while (iter.hasNext()) {
			AbstractEntry<?,?,?,?,?,?,?,?> nextEntry = (AbstractEntry<?,?,?,?,?,?,?,?>)iter.next();
			// the flattened thread is the most important part:
			results.addAll(nextEntry.getFlattenedThread(jrequest, true));
			// reclassifications:
			addReclassifications(results, nextEntry.getReferences().getReclassifications(Reference.DIRECTION_INCOMING));
			addEdits(results, nextEntry);
			// general references of the appropriate type:
			addRelatedInReferences(results, nextEntry);
		}
	}
	
	/**
	 * Passing null as the required type accepts any label with a non-null system type, so
	 * reclassifications pull in labeled entries of every kind, not just goals or milestones.
	 */
	private final void addReclassifications(Collection<Entry> results, ReclassificationIterator recats) {
		while (recats.hasNext()) {
			Reclassification nextRecat = recats.nextReclassification();
			// related entries from added and removed labels:
			addRelatedEntriesFromLabelNames(results, nextRecat.getAdded(), null);
			addRelatedEntriesFromLabelNames(results, nextRecat.getRemoved(), null);
			// Always include the original reclassification
			addRelated(results, nextRecat.getTractionId());
			
		}
	}

	/**
	 * Adds one entry by id with no type check; access and hidden-draft failures are warnings,
	 * other journal errors are errors, and in either case nothing is added.
	 */
	private final void addRelated(Collection<Entry> results, TractionId id) {
		try {
			results.add(journal().getEntry(id, jrequest));
		} catch (AuthenticationException | DraftNotVisibleException e) {
			Debug.logWarning(Debug.sdk, e, "Failed to load " + id);
		} catch (JournalException e) {
			Debug.logError(e, "Failed to load " + id);
		}
	}
	
	/**
	 * Loads each id from the entry's history as a separate entry, skipping the entry's own id.
	 * Each id is fetched in its own try, so one failure leaves the rest of the history intact.
	 */
	private final void addEdits(Collection<Entry> results, Entry entry) {
		for (TractionId id : entry.getHistoryIds()) {
			if (entry.getTractionId().equals(id)) {
				// the history can include the entry itself; skip it.
				continue;
			}
			try {
				results.add(journal().getEntry(id, jrequest));
			} catch (AuthenticationException | DraftNotVisibleException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to load " + id);
			} catch (JournalException e) {
				Debug.logError(e, "Failed to load " + id);
			}
		}
	}
	
	/**
	 * Same selection as addReferences but for any given entry; targets are added directly rather
	 * than through a finder.
	 */
	private final void addRelatedInReferences(Collection<Entry> results, Entry entry) {
		ReferenceIterator generalReferences = entry.getReferences().getReferences(
				RelatedEntries.GENERAL_IMPORTANT_REFERENCE_BITMASK, 3);
		while (generalReferences.hasNext()) {
			addRelated(results, generalReferences.next().getTractionId());
		}
	}
	
	/**
	 * Strategy for the finder-based paths: getRelatedEntryType names the custom type sought and is
	 * compared with entry types and label system types. The addRelatedFrom hooks map a referenced
	 * goal, milestone, task or event, the addRelatedFor hooks handle a focused goal, task or
	 * milestone, and addRelatedForCurrentVersion serves the update path.
	 */
	private interface RelatedEntryFinder {
		public String getRelatedEntryType();
		public void addRelatedForCurrentVersion(Collection<Entry> results, Entry currentVersion);
	    public void addRelatedFromReferencedGoal(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEntry);
	    public void addRelatedFromReferencedMilestone(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetMilestone);
	    public void addRelatedFromReferencedTask(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetTask);
	    public void addRelatedFromReferencedEvent(Collection<Entry> results, AbstractEntry<?,?,?,?,?,?,?,?> targetEvent);
	    public void addRelatedForGoal(Collection<Entry> results);
	    public void addRelatedForTask(Collection<Entry> results);
	    public void addRelatedForMilestone(Collection<Entry> results);
	}
}
