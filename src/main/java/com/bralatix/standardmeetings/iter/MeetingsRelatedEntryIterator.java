package com.bralatix.standardmeetings.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericEntryIterator;
import com.bralatix.sdk.util.EntrySort;
import com.bralatix.standardmeetings.MeetingSequenceRelativeRequestMode;
import com.bralatix.standardmeetings.MeetingsUtil;
import com.bralatix.standardmeetings.view.MeetingEntryGroup;

import java.util.function.BiFunction;

import tsi.sdk.JournalRequest_;

/**
 * <P>An {@code EntryIterator} over a set of entries such as agenda entries, decisions,
 * or action items related to the meetings in a meeting sequence.</P>
 *
 * <P>
 * Programming notes: For each meeting in the sequence, an iterator over the related entries
 * is built lazily by a "related entry provider".  The resulting iterators are concatenated
 * together as if they were all one iteration.</P>
 *
 * <P>
 * A provider is a {@code BiFunction<Entry, CJournalRequest, EntryIterator>} with
 * the {@code Entry} being the current meeting in the outer iteration and the
 * {@code CJournalRequest} being the request to pass into the method that finds entries
 * related to that {@code Entry}.</P>
 */
public final class MeetingsRelatedEntryIterator extends GenericEntryIterator implements EntryIterator {

  /**
   * A sort order value that the iterator reports as its own. Any other value makes getSortOrder
   * return 0.
   */
  public static final int SORT_ORDER_MEETING_GROUP_COMPLETION_DATE_LATEST_FIRST = 77015;

  /**
   * The provider of the entries tagged with the label name of the meeting entry.
   */
  private static final BiFunction<Entry, CJournalRequest, EntryIterator>
    ENTRY_TAGGED_ENTRIES_PROVIDER = (e, jrequest) -> {
      // Related entries are those labeled with the meeting's label name, fetched with the request
      // given to the provider.
      return jrequest.getContext().getJournal().getLabeledEntries(e.getLabelName(), jrequest);
    };

  /**
   * Create and return an instance of this class for getting entries that have been tagged
   * with the label of the meetings in the sequence of the input meeting entry.
   * @param e the meeting entry of interest
   * @param jrequest the request used for the tagged entries
   * @param seqMode selects the meetings in the sequence
   * @return the sorted iterator
   */
  public static final EntryIterator createInstanceForEntryTaggedEntries(Entry e,
      CJournalRequest jrequest, MeetingSequenceRelativeRequestMode seqMode) {
    EntryIterator previousMeetings = MeetingsUtil.getMeetingsInSequence(e, seqMode);
    return getWrappedIterator(new MeetingsRelatedEntryIterator(previousMeetings, jrequest,
        seqMode, ENTRY_TAGGED_ENTRIES_PROVIDER), jrequest);
  }

  public static final EntryIterator createInstanceForRelatedEntries(Entry e, CJournalRequest jrequest,
      MeetingSequenceRelativeRequestMode seqMode, int rankType, String rankSubtype) {
    EntryIterator previousMeetings = MeetingsUtil.getMeetingsInSequence(e, seqMode);
    return getWrappedIterator(new MeetingsRelatedEntryIterator(previousMeetings, jrequest, seqMode,
        getRelatedEntriesProvider(rankType, rankSubtype)), jrequest);
  }

  private static final EntryIterator getWrappedIterator(EntryIterator base, CJournalRequest jrequest) {
    // Both factories sort the concatenated result, so the meeting order inside is not what callers
    // see.
    return EntrySort.getSortedIterator(base, jrequest);
  }

  private static final BiFunction<Entry, CJournalRequest, EntryIterator> getRelatedEntriesProvider(
      int rankType, String rankSubtype) {
    return (e, jrequest) -> {
      // rankSubtype and rankType are captured when the provider is created, so every meeting in
      // the sequence uses the same reference kind.
      return e.getReferences().getReferences(rankSubtype, rankType).toEntryIterator(jrequest);
    };
  }

  // --- Private instance data and their meanings and roles ---

  /**
   * The meetings in the outer iteration, each of which is turned into an inner iterator.
   */
  private final EntryIterator previousMeetings;
  /**
   * The "base" {@code CJournalRequest} supplied to the instance.
   */
  private final CJournalRequest jrequest;
  /**
   * The mode used to select the meetings in the sequence
   */
  private final MeetingSequenceRelativeRequestMode seqMode;
  /**
   * The iterator to be constructed from a meeting entry
   */
  private final BiFunction<Entry, CJournalRequest, EntryIterator> meeting2iter;
  /**
   * Starts out null and is constructed when first needed
   */
  private EntryIterator current = null;
  /**
   * The {@code CJournalRequest} to use, derived from the one supplied to the instance
   * but possibly modified due to special sort order request(s)
   */
  private CJournalRequest useJreq = null;

  private MeetingsRelatedEntryIterator(EntryIterator previousMeetings,
      CJournalRequest jrequest, MeetingSequenceRelativeRequestMode seqMode,
      BiFunction<Entry, CJournalRequest, EntryIterator> meeting2iter) {
    this.previousMeetings = previousMeetings;
    this.jrequest = jrequest;
    this.seqMode = seqMode;
    this.meeting2iter = meeting2iter;
  }

  @Override
  public final void reset() {
    this.previousMeetings.reset();
    // useJreq is kept across reset; it depends only on jrequest, which never changes.
    this.current = null;
  }

  @Override
  public final boolean hasNext() {
    this.ensureCurrentLoaded();
    // After the last meeting, current is EMPTY_ENTRY_ITERATOR, which is never cleared, so hasNext
    // keeps returning false.
    return this.current.hasNext();
  }

  public final Entry nextEntry() {
    this.ensureCurrentLoaded();
    Entry ret = this.current.next();
    // Clearing current once it is exhausted makes the next hasNext or nextEntry move on to the
    // next meeting.
    if (!this.current.hasNext()) {
      this.current = null;
    }
    return ret;
  }

  @Override
  public final int getSortOrder() {
    if (this.jrequest.getSortOrder() == SORT_ORDER_MEETING_GROUP_COMPLETION_DATE_LATEST_FIRST)
      return SORT_ORDER_MEETING_GROUP_COMPLETION_DATE_LATEST_FIRST;
    return 0;
  }

  @Override
  public final EntryIterator copy() {
    // Do not inherit any state information from this iterator
    return new MeetingsRelatedEntryIterator(this.previousMeetings.copy(),
        this.jrequest, this.seqMode, this.meeting2iter);
  }

  /**
   * This ensures that the {@link #current} data member holds an entry iterator,
   * loading the one for the next meeting if there is none.
   */
  private final void ensureCurrentLoaded() {
    if (this.current != null) {
      return;
    }
    // There is no current entry iterator, so get an entry iterator
    // for the next meeting...
    this.current = getEntryIteratorForNextMeeting();
  }

  /**
   * <p>This method searches through the remaining meetings until it finds one with
   * related entries, and returns an iterator over these.</p>
   * @return an iterator over the first non-empty set of related entries, or an empty iterator
   */
  private final EntryIterator getEntryIteratorForNextMeeting() {
    // check whether there is a next meeting to look in
    while (this.previousMeetings.hasNext()) {
      // Meetings whose providers return no entries are skipped, so an inner iterator is never
      // empty when it is returned.
      Entry e = this.previousMeetings.next();
      // get the entries related to the meeting
      EntryIterator ei = this.meeting2iter.apply(e, this.getUseJournalRequest());
      // If this iterator has any items to iterate over then return it
      if (ei.hasNext()) {
        // The meeting is saved only when it has entries, right before they are handed out, so the
        // saved meeting matches the entries that follow.
        MeetingEntryGroup.saveMeeting(e);
        return ei;
      }
    }
    // Return an empty iterator to signal that there are no more meetings
    return EntryIterator.EMPTY_ENTRY_ITERATOR;
  }

  /**
   * Retrieve the {@code CJournalRequest} that will be supplied when getting the entries
   * related to a meeting, creating it when first needed.
   */
  private final CJournalRequest getUseJournalRequest() {
    if (this.useJreq == null)
      this.setUseJournalRequest();
      // The request is built once and reused for every meeting.
      return this.useJreq;
  }

  /**
   * <P>For the meeting group completion date sort order, create a child request of the
   * base request with sort order 15 and hold onto that as a data member; otherwise use
   * the base request.</P>
   */
  private final void setUseJournalRequest() {
    if (this.jrequest.getSortOrder() == SORT_ORDER_MEETING_GROUP_COMPLETION_DATE_LATEST_FIRST) {
      // The cast assumes the given request is a JournalRequest_. The child request keeps the
      // caller's request unchanged while overriding only the sort order used per meeting.
      JournalRequest modJreq = ((JournalRequest_) this.jrequest).createChildRequest();
      modJreq.setSortOrder(15);
      this.useJreq = modJreq;
    } else
      this.useJreq = this.jrequest;
  }

}
