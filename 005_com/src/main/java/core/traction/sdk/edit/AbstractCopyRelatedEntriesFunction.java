package core.traction.sdk.edit;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper function that applies various methods depending on the custom entry type of the source
 * entry.
 * <p>
 * The methods in this class should be implemented to return those entries that should be copied as
 * part of a copy operation.
 * <p>
 * Entries can relate to each other via references, via entry tags, or both; see
 * {@link #getRelatedEntries(CJournalRequest, Entry, Set)} and
 * {@link #getRelatedByEntryTag(Entry, CJournalRequest)}.
 */
public abstract class AbstractCopyRelatedEntriesFunction implements Function<Entry, EntryIterator> {
  protected AbstractCopyRelatedEntriesFunction() {
  }

  @Override
  public final EntryIterator apply(Entry sourceEntry) {
    // A null custom entry type becomes the empty string, so entries without a custom type fall
    // through to the default branch instead of throwing from the switch.
    switch (StringUtils.defaultString(sourceEntry.getCustomEntryType())) {
    case "goal":
      Debug.edit.println("Copy related entries: using related entry retrieval formula for goal ",
          sourceEntry);
      return getRelatedEntriesForGoal(sourceEntry);
    case "milestone":
      Debug.edit.println("Copy related entries: using related entry retrieval formula for milestone ",
          sourceEntry);
      return getRelatedEntriesForMilestone(sourceEntry);
    case "task":
      Debug.edit.println("Copy related entries: using related entry retrieval formula for task ",
          sourceEntry);
      return getRelatedEntriesForTask(sourceEntry);
    case "event":
      Debug.edit.println("Copy related entries: using related entry retrieval formula for event ",
          sourceEntry);
      return getRelatedEntriesForEvent(sourceEntry);
    default:
      Debug.edit.println("Copy related entries: using related entry retrieval formula for other ",
          sourceEntry);
      return getRelatedEntriesForOtherEntry(sourceEntry);
    }
  }

  /**
   * Each type-specific hook returns an empty iterator unless overridden, so a subclass only needs
   * to override the types it copies related entries for.
   */
  protected EntryIterator getRelatedEntriesForGoal(Entry goalEntry) {
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  protected EntryIterator getRelatedEntriesForMilestone(Entry milestoneEntry) {
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  protected EntryIterator getRelatedEntriesForTask(Entry taskEntry) {
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  protected EntryIterator getRelatedEntriesForEvent(Entry eventEntry) {
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  protected EntryIterator getRelatedEntriesForOtherEntry(Entry entry) {
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  /**
   * Returns all entries having the same entry tag as the supplied entry.
   * 
   * @param entry whose entry tag is to be located
   * @param jrequest journal request to use to search for tagged entries
   * @return an iterator over all entries having the same entry tag as {@code entry}
   */
  protected final EntryIterator getRelatedByEntryTag(Entry entry, CJournalRequest jrequest) {
    LabelName entryLabelName = entry.getLabelName();
    // An entry tag that has not been saved yet cannot have other entries labelled with it, so the
    // journal is not queried.
    if (entryLabelName.isNew()) {
      Debug.edit.println("Not copying related entries with non-existent entry tag ",
          entryLabelName);
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    Debug.edit.println("Copying related entries with entry tag ", entryLabelName);
    return jrequest.getContext().getJournal().getLabeledEntries(entryLabelName, jrequest);
  }

  /**
   * Returns all entries in the supplied entry's journal that are related to, that is, refer to this
   * entry (<b>via incoming references</b>). References are filtered by the supplied verbs.
   * 
   * @param jrequest journal request to use to retrieve the iterator of related entries
   * @param entry thought to have references with the following verb names
   * @param relatedVerbNames verbs of the references to follow
   * @return an iterator over the entries related (through a reference with a verb in
   *         {@code relatedVerbNames}) to {@code entry}
   */
  protected final EntryIterator getRelatedEntries(CJournalRequest jrequest, Entry entry,
      Set<String> relatedVerbNames) {
    // Insertion order is kept and duplicates are dropped, so an entry reached through several
    // verbs is loaded and returned only once.
    Set<TractionId> ids = new LinkedHashSet<>();
    for (String verbName : relatedVerbNames) {
      Debug.edit.println("Copying related entries via incoming references with verb ", verbName);
      // Only references with this verb are followed; the argument 1 is passed through to the
      // reference lookup as it stands.
      ReferenceIterator refs = entry.getReferences().getReferences(verbName, 1);
      while (refs.hasNext()) {
        ids.add(refs.next().getTractionId());
      }
    }
    // Skips the journal lookup entirely when no verb yielded a reference, including when the verb
    // set is empty.
    if (ids.isEmpty()) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }
    // The journal comes from the entry's own request context, while the supplied request is the
    // one used to load the entries.
    Context context = entry.getJournalRequest().getContext();
    TractionId[] idsArray = new TractionId[ids.size()];
    ids.toArray(idsArray);
    return context.getJournal().getEntries(idsArray, jrequest);
  }
}
