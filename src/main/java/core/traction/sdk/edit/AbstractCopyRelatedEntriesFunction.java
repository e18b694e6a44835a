/*
 * Maps a source entry to an iterator of entries to copy along with it. apply picks one of five
 * overridable hooks from the entry's custom type, and each hook returns an empty iterator unless a
 * subclass overrides it. Subclasses build their results from the two final helpers, which find
 * entries either by the source entry's label or by incoming references.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.CJournalRequest;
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

public abstract class AbstractCopyRelatedEntriesFunction implements Function<Entry,EntryIterator> {

	protected AbstractCopyRelatedEntriesFunction() {
		
	}
	
	@Override
	public final EntryIterator apply(Entry sourceEntry) {
		EntryIterator entries;
		switch (StringUtils.defaultString(sourceEntry.getCustomEntryType())) {
		case "goal":
			Debug.edit.println("Copy related entries: using related entry retrieval formula for goal ",sourceEntry);
			entries = getRelatedEntriesForGoal(sourceEntry);
			break;
		case "milestone":
			Debug.edit.println("Copy related entries: using related entry retrieval formula for milestone ",sourceEntry);
			entries = getRelatedEntriesForMilestone(sourceEntry);
			break;
		case "task":
			Debug.edit.println("Copy related entries: using related entry retrieval formula for task ",sourceEntry);
			entries = getRelatedEntriesForTask(sourceEntry);
			break;
		case "event":
			Debug.edit.println("Copy related entries: using related entry retrieval formula for event ",sourceEntry);
			entries = getRelatedEntriesForEvent(sourceEntry);
			break;
		default:
			Debug.edit.println("Copy related entries: using related entry retrieval formula for other ",sourceEntry);
			entries = getRelatedEntriesForOtherEntry(sourceEntry);
			break;
		}
		return entries;
	}
	
	/**
	 * Each hook yields nothing by default, so a subclass overrides only the types it copies for.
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
	 * A label that is still new (isNew) skips the journal lookup entirely. This matters because an
	 * entry that has not been saved yet cannot have any entries carrying its label.
	 */
	protected final EntryIterator getRelatedByEntryTag(final Entry entry, final CJournalRequest jrequest) {
		LabelName entryLabelName = entry.getLabelName();
		if (entryLabelName.isNew()) {
			Debug.edit.println("Not copying related entries with non-existent entry tag ",entryLabelName);
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		} else {
			Debug.edit.println("Copying related entries with entry tag ",entryLabelName);
			return jrequest.getContext().getJournal().getLabeledEntries(entryLabelName,jrequest);
		}
	}
	
	/**
	 * Gathers the ids of entries that point at this entry through any of the given verbs, then
	 * loads them all with one journal call. The LinkedHashSet keeps first-seen order across verbs
	 * and drops repeats. For example, with verbs {relates, blocks} and entry A referencing through
	 * both, A's id is kept once, at its "relates" position.
	 */
	protected final EntryIterator getRelatedEntries(final CJournalRequest jrequest, final Entry entry, final Set<String> relatedVerbNames) {
		
		Set<TractionId> ids = new LinkedHashSet<TractionId>();
		for (String verbName : relatedVerbNames) {
			Debug.edit.println("Copying related entries via incoming references with verb ", verbName);
			// 1 selects incoming references
			ReferenceIterator i = entry.getReferences().getReferences(verbName,1);
			while (i.hasNext()) {
				ids.add(i.next().getTractionId());
			}
		}
		if (ids.isEmpty()) {
			// An empty verb set or no matching references ends here, with no journal query; the
			// empty iterator takes the sort order of the entry's own request.
			return EntryIterator.EmptyEntryIterator.withSortOrder(entry.getJournalRequest().getSortOrder());
		} else {
			return entry.getJournalRequest().getContext().getJournal().getEntries(ids,jrequest);
		}
	}
}
