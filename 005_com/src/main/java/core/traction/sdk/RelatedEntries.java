/*
 * Gathers the journal entries related to one focused entry and hands them back as an EntryIterator
 * over a LinkedHashSet, so an entry found twice appears once, in the order it was first found.
 * getRelatedGoals and getRelatedMilestones pick a traversal from the focused entry's numeric entry
 * type, and delegate each goal, milestone or task decision to a RelatedEntryFinder that names the
 * custom type it wants. getRelatedGeneral instead gathers a broad set for a goal or milestone: its
 * linked entries plus their threads, reclassifications, edits and references. Every traversal
 * reads the same focused entry and journal request held by the instance. Lookups that fail with
 * authentication or journal exceptions are either skipped one by one or, in the update traversal,
 * turn the whole result empty.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Reclassification;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ReclassificationIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.LabelName_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Built only through fromEntry; both fields are final and each public getter runs a fresh
 * traversal, so one instance can be queried repeatedly.
 */
public final class RelatedEntries {

  /**
   * Bitmask thingy... so we can be more clever about retrieving
   * just the reference types we are interested in from a reference iterator
   */
  final private static int
      MODERATION_OPERATION_REFERENCE_BITMASK = 7168,
      GENERAL_IMPORTANT_REFERENCE_BITMASK = 8617;

  /**
   * Abstraction used for traversing focused entries
   */
  private static interface RelatedEntryFinder {
    /**
     * return which type of entries are interesting to this traversal
     */
    String getRelatedEntryType();

    /**
     * Called by the update traversal only when the latest version is not itself of the wanted
     * type; implementations add what that version links to.
     */
    void addRelatedForCurrentVersion(Collection<Entry> results, Entry currentVersion);

    /**
     * Called by the content traversal when the focused entry's custom type is "task".
     */
    void addRelatedForTask(Collection<Entry> results);

    /**
     * Called by the content traversal when the focused entry's custom type is "milestone".
     */
    void addRelatedForMilestone(Collection<Entry> results);

    /**
     * Called by the content traversal when the focused entry's custom type is "goal".
     */
    void addRelatedForGoal(Collection<Entry> results);

    /**
     * Called with an entry reached through a reference, reclassification or comment root once its
     * custom type is known to be "task".
     */
    void addRelatedFromReferencedTask(Collection<Entry> results,
        AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry);

    /**
     * Same as above for a reached entry whose custom type is "milestone".
     */
    void addRelatedFromReferencedMilestone(Collection<Entry> results,
        AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry);

    /**
     * Same as above for a reached entry whose custom type is "goal".
     */
    void addRelatedFromReferencedGoal(Collection<Entry> results,
        AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry);

  }

  /**
   * Start of every traversal; its original id is also excluded from label lookups so it never
   * lists itself through its own label.
   */
  final private AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> focusedEntry;
  /**
   * Passed to every journal and entry lookup made while traversing.
   */
  final private CJournalRequest jrequest;

  private RelatedEntries(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> focusedEntry,
      CJournalRequest jrequest) {
    this.focusedEntry = focusedEntry;
    this.jrequest = jrequest;
  }

  /**
   * Creates a {@link RelatedEntries} lookup for the given entry.
   *
   * @param focusedEntry The focused entry
   * @param jrequest The journal request
   * @return {@link RelatedEntries} for this entry
   */
  public final static RelatedEntries fromEntry(
      AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> focusedEntry, CJournalRequest jrequest) {
    return new RelatedEntries(focusedEntry, jrequest);
  }

  /**
   * Returns an {@link EntryIterator} that represents all goal entries related to the focused entry.
   */
  public final EntryIterator getRelatedGoals() {
    // The goal finder makes getRelatedEntries keep goal entries; the focused entry's numeric type
    // decides which route is taken.
    return getRelatedEntries(getFinderForRelatedGoals());
  }

  /**
   * Returns an {@link EntryIterator} that represents all milestone entries related to the focused entry.
   */
  public final EntryIterator getRelatedMilestones() {
    return getRelatedEntries(getFinderForRelatedMilestones());
  }

  /**
   * Returns an {@link EntryIterator} traversal based on focused entry custom entry type. Returns
   * an empty iterator if the custom entry type is not goal or milestone.
   */
  public final EntryIterator getRelatedGeneral() {
    // Unlike the finder-based getters, this path does no erased check and ignores the numeric
    // entry type; only the custom type decides.
    if ("goal".equals(focusedEntry.getCustomEntryType())) {
      return getGoalRelatedEntries();
    }
    if ("milestone".equals(focusedEntry.getCustomEntryType())) {
      return getMilestoneRelatedEntries();
    }
    // TODO: use related entries from a 'task'?
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  /**
   * Returns {@link Journal} for entry context.
   *
   * @return {@link Journal}
   */
  private final Journal journal() {
    // All id and label lookups go through the journal of the focused entry's context.
    return focusedEntry.ctx().getJournal();
  }

  /**
   * Returns an {@link EntryIterator} over the contents of a collection of entries.
   */
  private final static EntryIterator resultsIter(Collection<Entry> results) {
    // Wraps the collection as given; callers pass a LinkedHashSet, which fixes the iteration order
    // to first insertion.
    return new CollectionEntryIterator(results, 0);
  }

  private static final EntryIterator noResultsIter() {
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  /**
   * Returns a {@link RelatedEntryFinder} that collects related goal entries.
   */
  private final RelatedEntryFinder getFinderForRelatedGoals() {
    return new RelatedEntryFinder() {

      @Override
      public final String getRelatedEntryType() {
        // Matched against custom entry types and against label sub types in
        // addRelatedEntriesFromLabelNames.
        return "goal";
      }

      @Override
      public final void addRelatedForCurrentVersion(Collection<Entry> results,
          Entry currentVersion) {
        // Reached only when the latest version is not a goal, so that version's own related goals
        // are added.
        CollectionsUtil.addFromIterator(currentVersion.getRelatedGoals(jrequest), results);
      }

      @Override
      public final void addRelatedFromReferencedGoal(Collection<Entry> results,
          AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry) {
        // A referenced goal is itself a result.
        results.add(targetEntry);
      }

      @Override
      public final void addRelatedFromReferencedMilestone(Collection<Entry> results,
          AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry) {
        // A referenced milestone contributes the goals it belongs to.
        CollectionsUtil.addFromIterator(targetEntry.getMilestoneGoals(jrequest), results);
      }

      @Override
      public final void addRelatedFromReferencedTask(Collection<Entry> results,
          AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry) {
        // A referenced task contributes its goals.
        CollectionsUtil.addFromIterator(targetEntry.getTaskGoals(jrequest), results);
      }

      @Override
      public final void addRelatedForGoal(Collection<Entry> results) {
        // NOTE: somewhat bizarre request to "get related goals" for a goal
        // does *nothing*, at this point
      }

      @Override
      public final void addRelatedForTask(Collection<Entry> results) {
        // The focused task's goals.
        CollectionsUtil.addFromIterator(focusedEntry.getTaskGoals(jrequest), results);
      }

      @Override
      public final void addRelatedForMilestone(Collection<Entry> results) {
        // The focused milestone's goals.
        CollectionsUtil.addFromIterator(focusedEntry.getMilestoneGoals(jrequest), results);
      }
    };
  }

  /**
   * Returns a {@link RelatedEntryFinder} that collects related milestone entries.
   */
  private final RelatedEntryFinder getFinderForRelatedMilestones() {
    return new RelatedEntryFinder() {

      @Override
      public final String getRelatedEntryType() {
        // Matched against custom entry types and label sub types, as for the goal finder.
        return "milestone";
      }

      @Override
      public final void addRelatedForCurrentVersion(Collection<Entry> results,
          Entry currentVersion) {
        CollectionsUtil.addFromIterator(currentVersion.getRelatedMilestones(jrequest), results);
      }

      @Override
      public final void addRelatedFromReferencedGoal(Collection<Entry> results,
          AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry) {
        // A referenced goal contributes its milestones, looked up in the journal by the goal's id;
        // the false flag is passed as is.
        CollectionsUtil.addFromIterator(
            journal().getGoalMilestones(targetEntry.getTractionId(), jrequest, false), results);
      }

      @Override
      public final void addRelatedFromReferencedMilestone(Collection<Entry> results,
          AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry) {
        // A referenced milestone is itself a result.
        results.add(targetEntry);
      }

      @Override
      public final void addRelatedFromReferencedTask(Collection<Entry> results,
          AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry) {
        // A referenced task contributes its milestones.
        CollectionsUtil.addFromIterator(targetEntry.getTaskMilestones(jrequest), results);
      }

      @Override
      public final void addRelatedForGoal(Collection<Entry> results) {
        // A focused goal's milestones, fetched the same way as for a referenced goal.
        CollectionsUtil.addFromIterator(
            journal().getGoalMilestones(focusedEntry.getTractionId(), jrequest, false), results);
      }

      @Override
      public final void addRelatedForTask(Collection<Entry> results) {
        // The focused task's milestones.
        CollectionsUtil.addFromIterator(focusedEntry.getTaskMilestones(jrequest), results);
      }

      @Override
      public final void addRelatedForMilestone(Collection<Entry> results) {
        // NOTE: somewhat bizarre request to "get related milestones" for
        // a milestone does *nothing*, at this point
      }
    };
  }

  /**
   * Calls different methods depending on focusedEntry entryType field
   */
  private final EntryIterator getRelatedEntries(RelatedEntryFinder finder) {
    // An erased entry yields nothing, whatever its type.
    if (focusedEntry.wasErased()) {
      // all bets are off
      return noResultsIter();
    }
    // Numeric types route to content, update, reclassification or moderation traversals; any code
    // not listed yields an empty iterator. For example type 1 goes to the content traversal when
    // isExact() is true, otherwise to the update traversal.
    switch (focusedEntry.getEntryType()) {
      case -3:
      case 0:
      case 5:
        return getRelatedForContent(finder);
      case 1:
        if (focusedEntry.isExact()) {
          return getRelatedForContent(finder);
        }
        return getRelatedForUpdate(finder);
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
    }
    return noResultsIter();
  }

  /**
   * Retrieves current version of the focusedEntry and entry type expected. Returns a set of related entries added to labels.
   */
  private final EntryIterator getRelatedForUpdate(RelatedEntryFinder finder) {
    try {
      // If fetching the latest version or any later step throws, the whole result is dropped and
      // an empty iterator returned.
      final Entry currentVersion = focusedEntry.getLatest(jrequest);
      final LinkedHashSet<Entry> results = new LinkedHashSet<Entry>();
      final String customEntryType = currentVersion.getCustomEntryType();
      // A latest version of the wanted type is the direct result; otherwise the finder adds what
      // it links to. Labels are added in both cases.
      if (finder.getRelatedEntryType().equals(customEntryType)) {
        results.add(currentVersion);
      } else {
        finder.addRelatedForCurrentVersion(results, currentVersion);
      }
      // Labels come from the focused entry, not from the latest version.
      addEntryLabeled(results, finder);
      return resultsIter(results);
    } catch (AuthenticationException ex) {
      return noResultsIter();
    } catch (JournalException ex) {
      return noResultsIter();
    }
  }

  /**
   * For each reclassification, label names both added and removed count, filtered to the finder's
   * type; the reclassifying entry itself is then fetched and routed by its custom type.
   */
  private final EntryIterator getRelatedForReclassification(RelatedEntryFinder finder) {
    final LinkedHashSet<Entry> results = new LinkedHashSet<Entry>();
    // The argument 2 is passed as is to the references lookup.
    final ReclassificationIterator recats =
        focusedEntry.getReferences().getReclassifications(2);
    while (recats.hasNext()) {
      final Reclassification nextRecat = recats.nextReclassification();
      addRelatedEntriesFromLabelNames(
          results, nextRecat.getAdded(), finder.getRelatedEntryType());
      addRelatedEntriesFromLabelNames(
          results, nextRecat.getRemoved(), finder.getRelatedEntryType());
      // references in the classification
      addRelatedFromReference(finder, results, nextRecat.getTractionId());
    }
    return resultsIter(results);
  }

  /**
   * Collects related entries from the journal entries that had a moderation operation
   * performed on them.
   */
  private final EntryIterator getRelatedForModerationOperation(RelatedEntryFinder finder) {
    // Only references matching the moderation bitmask are visited.
    final ReferenceIterator moderationRefs = focusedEntry.getReferences()
        .getReferences(MODERATION_OPERATION_REFERENCE_BITMASK, 2);
    // Like the other traversals this uses a set, so an entry reached through two moderation
    // references appears once.
    final LinkedHashSet<Entry> results = new LinkedHashSet<Entry>();
    while (moderationRefs.hasNext()) {
      // Each referenced id is fetched and routed by custom type; ids that fail to load are
      // skipped.
      addRelatedFromReference(finder, results, moderationRefs.next().getTractionId());
    }
    return resultsIter(results);
  }

  /**
   * Collects entries related to the focused entry based on its custom entry type, its comment
   * thread, its references and its labels.
   */
  private final EntryIterator getRelatedForContent(RelatedEntryFinder finder) {
    final LinkedHashSet<Entry> results = new LinkedHashSet<Entry>();
    final String customEntryType = focusedEntry.getCustomEntryType();
    final boolean isGoal = "goal".equals(customEntryType);
    final boolean isMilestone = "milestone".equals(customEntryType);
    final boolean isTask = "task".equals(customEntryType);
    // The branches exclude each other, so the comment thread is consulted only for entries whose
    // custom type is none of goal, milestone or task.
    if (isGoal) {
      finder.addRelatedForGoal(results);
    } else if (isMilestone) {
      finder.addRelatedForMilestone(results);
    } else if (isTask) {
      finder.addRelatedForTask(results);
    } else if (focusedEntry.isComment()) {
      // comments will be a little more complex:
      addRelatedInCommentThread(results, finder);
    }
    // References and labels are added for every custom type, after the type-specific results.
    addRelatedInReferences(results, finder);
    addEntryLabeled(results, finder);
    return resultsIter(results);
  }

  /**
   * Adds the entries named by the given label names, skipping the focused entry and label names
   * whose sub type doesn't match.
   *
   * @param results                  Collection of {@link Entry} objects the entries are added to.
   * @param labelNames               {@link LabelName} objects to look up.
   * @param requiredOtherEntryType   Required sub type, or null to accept any.
   */
  private final void addRelatedEntriesFromLabelNames(Collection<Entry> results,
      LabelName[] labelNames, String requiredOtherEntryType) {
    // Ids are gathered first so all matching entries come from a single getEntries call.
    final ArrayList<TractionId> ids = new ArrayList<TractionId>();
    for (LabelName sdkLn : labelNames) {
      // Assumes every label name is a LabelName_; another implementation would throw
      // ClassCastException here.
      final LabelName_ ln = (LabelName_) sdkLn;
      final TractionId lnId = ln.getTractionId();
      // Skips a label with no id, a label naming the focused entry's original id, and a label
      // whose sub type fails the filter.
      if (lnId == null || lnId.equals(focusedEntry.getOriginalId()) ||
          !labelNameSubTypeMatches(ln.getSubType(), requiredOtherEntryType)) {
        continue;
      }
      ids.add(ln.getTractionId());
    }
    // No matching labels means no journal call at all.
    if (ids.isEmpty()) {
      return;
    }
    CollectionsUtil.addFromIterator(
        journal().getEntries(ids.toArray(new TractionId[ids.size()]), jrequest), results);
  }

  private final static boolean labelNameSubTypeMatches(String subType,
      String matchSubType) {
    // A null sub type never matches, even with no filter: (null, null) gives false, ("goal", null)
    // gives true, ("task", "goal") gives false.
    if (subType == null) {
      return false;
    }
    if (matchSubType == null) {
      return true;
    }
    return matchSubType.equals(subType);
  }

  private final void addRelatedFromReference(RelatedEntryFinder finder,
      Collection<Entry> results, TractionId id) {
    // Fetches the entry and routes it by custom type; if fetching fails the reference adds
    // nothing.
    try {
      // Assumes the journal returns AbstractEntry instances; any other Entry would throw
      // ClassCastException.
      addRelatedFromReference(finder, results,
          (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) journal().getEntry(id, jrequest));
    } catch (AuthenticationException e) {
    } catch (JournalException e) {
    }
  }

  private final void addRelatedFromReference(RelatedEntryFinder finder,
      Collection<Entry> results, AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> targetEntry) {
    // Entries whose custom type is not goal, milestone or task contribute nothing.
    if ("goal".equals(targetEntry.getCustomEntryType())) {
      finder.addRelatedFromReferencedGoal(results, targetEntry);
    } else if ("milestone".equals(targetEntry.getCustomEntryType())) {
      finder.addRelatedFromReferencedMilestone(results, targetEntry);
    } else if ("task".equals(targetEntry.getCustomEntryType())) {
      finder.addRelatedFromReferencedTask(results, targetEntry);
    }
  }

  private final void addRelatedInCommentThread(Collection<Entry> results,
      RelatedEntryFinder finder) {
    // A comment with no root adds nothing, not even labels.
    final Item rootItem = focusedEntry.getCommentRoot();
    if (rootItem == null) {
      return;
    }
    final Entry rootEntry = rootItem.getEntry();
    final String rootCustomEntryType = rootEntry.getCustomEntryType();
    final String finderRelatedEntryType = finder.getRelatedEntryType();
    // A root of the wanted type is added itself; a task root is routed as a referenced task;
    // otherwise only the goal finder adds the root's milestone goals. For example, a comment under
    // a goal, seen by the milestone finder, adds nothing here but the root's labels.
    if (finderRelatedEntryType.equals(rootCustomEntryType)) {
      results.add(rootEntry);
    } else if ("task".equals(rootCustomEntryType)) {
      addRelatedFromReference(finder, results, (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) rootEntry);
    } else if ("goal".equals(finderRelatedEntryType)) {
      CollectionsUtil.addFromIterator(rootEntry.getMilestoneGoals(jrequest), results);
    }
    // Labels are read from the thread root rather than from the comment.
    addEntryLabeled(results, finder, rootEntry);
  }

  private final void addRelatedInReferences(Collection<Entry> results, RelatedEntryFinder finder) {
    // The bitmask and the argument 3 are passed as is; the same pair is used by addReferences and
    // the entry-based addRelatedInReferences.
    final ReferenceIterator generalReferences = focusedEntry.getReferences()
        .getReferences(GENERAL_IMPORTANT_REFERENCE_BITMASK, 3);
    while (generalReferences.hasNext()) {
      addRelatedFromReference(finder, results, generalReferences.next().getTractionId());
    }
  }

  private final void addEntryLabeled(Collection<Entry> results, RelatedEntryFinder finder) {
    addEntryLabeled(results, finder, focusedEntry);
  }

  private final void addEntryLabeled(Collection<Entry> results,
      RelatedEntryFinder finder, Entry entry) {
    // Only system labels on the entry's title item are consulted.
    final LabelIterator labels = entry.getTitleItem().getSystemLabels();
    final ArrayList<LabelName> labelNames = new ArrayList<LabelName>();
    while (labels.hasNext()) {
      labelNames.add(labels.next().getLabelName());
    }
    addRelatedEntriesFromLabelNames(results, labelNames.toArray(new LabelName[labelNames.size()]),
        finder.getRelatedEntryType());
  }

  /**
   * Unlike addRelatedInReferences with a finder, referenced entries are added directly with no
   * custom type check.
   */
  private final void addReferences(Collection<Entry> results) {
    final ReferenceIterator generalReferences = focusedEntry.getReferences()
        .getReferences(GENERAL_IMPORTANT_REFERENCE_BITMASK, 3);
    while (generalReferences.hasNext()) {
      addRelated(results, generalReferences.next().getTractionId());
    }
  }

  /**
   * The order of these steps sets the iteration order of the result, since later duplicates are
   * not re-added.
   */
  private final EntryIterator getGoalRelatedEntries() {
    final LinkedHashSet<Entry> results = new LinkedHashSet<Entry>();
    addGoalMilestonesAndRelated(results);
    addGoalTasksAndRelated(results);
    addEntryLabeledOtherAndRelated(results);
    addReclassifications(
        results, focusedEntry.getReferences().getReclassifications(1));
    addEdits(results, focusedEntry);
    // The focused entry's thread is added with the flag false, while linked entries use true in
    // addEntriesAndRelated.
    results.addAll(focusedEntry.getFlattenedThread(jrequest, false));
    addReferences(results);
    return resultsIter(results);
  }

  private final EntryIterator getMilestoneRelatedEntries() {
    final LinkedHashSet<Entry> results = new LinkedHashSet<Entry>();
    // Same sequence as for a goal, starting from the milestone's goals and tasks.
    addMilestoneGoalsAndRelated(results);
    addMilestoneTasksAndRelated(results);
    addEntryLabeledOtherAndRelated(results);
    addReclassifications(
        results, focusedEntry.getReferences().getReclassifications(1));
    addEdits(results, focusedEntry);
    results.addAll(focusedEntry.getFlattenedThread(jrequest, false));
    addReferences(results);
    return resultsIter(results);
  }

  /**
   * The focused goal's milestones, each expanded by addEntriesAndRelated.
   */
  private final void addGoalMilestonesAndRelated(Collection<Entry> results) {
    addEntriesAndRelated(
        results, journal().getGoalMilestones(focusedEntry.getTractionId(), jrequest, false));
  }

  /**
   * The focused goal's tasks, each expanded the same way.
   */
  private final void addGoalTasksAndRelated(Collection<Entry> results) {
    addEntriesAndRelated(
        results, journal().getGoalTasks(focusedEntry.getTractionId(), jrequest));
  }

  /**
   * The focused milestone's goals, each expanded.
   */
  private final void addMilestoneGoalsAndRelated(Collection<Entry> results) {
    addEntriesAndRelated(
        results, focusedEntry.getMilestoneGoals(jrequest));
  }

  /**
   * The focused milestone's tasks, each expanded.
   */
  private final void addMilestoneTasksAndRelated(Collection<Entry> results) {
    addEntriesAndRelated(
        results, journal().getMilestoneTasks(focusedEntry.getTractionId(), jrequest));
  }

  private final void addEntryLabeledOtherAndRelated(
      Collection<Entry> results) {
    // A label name that reports isNew is skipped, so no labeled-entries lookup runs for it.
    final LabelName entryLabelName = focusedEntry.getLabelName();
    if (entryLabelName.isNew()) {
      return;
    }
    addEntriesAndRelated(
        results, journal().getLabeledEntries(entryLabelName, jrequest));
  }

  /**
   * Each linked entry is not added directly; it reaches the results only through its thread,
   * reclassifications, edits or references.
   */
  private final void addEntriesAndRelated(Collection<Entry> results,
      EntryIterator iter) {
    while (iter.hasNext()) {
      // Assumes the iterator yields AbstractEntry instances, as the cast requires.
      final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> nextEntry =
          (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) iter.next();
      results.addAll(nextEntry.getFlattenedThread(jrequest, true));
      addReclassifications(
          results, nextEntry.getReferences().getReclassifications(1));
      addEdits(results, nextEntry);
      addRelatedInReferences(results, nextEntry);
    }
  }

  /**
   * Passing a null filter accepts any label whose sub type is non-null, unlike the finder
   * traversal.
   */
  private final void addReclassifications(Collection<Entry> results,
      ReclassificationIterator recats) {
    while (recats.hasNext()) {
      final Reclassification nextRecat = recats.nextReclassification();
      addRelatedEntriesFromLabelNames(results, nextRecat.getAdded(), null);
      addRelatedEntriesFromLabelNames(results, nextRecat.getRemoved(), null);
      // The reclassifying entry itself is added with no type check.
      addRelated(results, nextRecat.getTractionId());
    }
  }

  /**
   * Adds one entry by id; authentication or journal failures leave the results unchanged.
   */
  private final void addRelated(Collection<Entry> results, TractionId id) {
    try {
      results.add(journal().getEntry(id, jrequest));
    } catch (AuthenticationException e) {
    } catch (JournalException e) {
    }
  }

  private final void addEdits(Collection<Entry> results,
      Entry entry) {
    // Every id in the edit history other than the entry's own is fetched separately; ids that fail
    // to load are skipped.
    for (TractionId id: entry.getEditHistory()) {
      if (!entry.getTractionId().equals(id)) {
        try {
          results.add(journal().getEntry(id, jrequest));
        } catch (AuthenticationException e) {
        } catch (JournalException e) {
        }
      }
    }
  }

  /**
   * Takes any entry rather than the focused one, and adds referenced entries without routing them
   * by type.
   */
  private final void addRelatedInReferences(Collection<Entry> results,
      Entry entry) {
    final ReferenceIterator generalReferences = entry.getReferences()
        .getReferences(GENERAL_IMPORTANT_REFERENCE_BITMASK, 3);
    while (generalReferences.hasNext()) {
      addRelated(results, generalReferences.next().getTractionId());
    }
  }
}
