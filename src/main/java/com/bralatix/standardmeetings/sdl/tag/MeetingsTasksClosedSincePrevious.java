/*
 * Lists tasks closed between two meetings. Related entries are those whose done labels were added,
 * narrowed by extra search terms: the meeting task index type, the done completion status and the
 * current meeting's profile. The two date strings are the end dates of the previous meeting and
 * the current meeting. getCurrentEntry yields null unless the entry has a meeting profile and a
 * previous meeting. The previous meeting is looked up through the context's shared data, so the
 * date, profile and guard methods reuse one lookup.
 */
package com.bralatix.standardmeetings.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.SimpleCustomEntryRelatedEntries;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.standardmeetings.MeetingsUtil;

public final class
MeetingsTasksClosedSincePrevious extends SimpleCustomEntryRelatedEntries {

  public MeetingsTasksClosedSincePrevious(Configuration config) {
    super(config);
  }

  private static final
  StickyJournalRequestModifications.SearchModification
  getSearchModificationForCompletedStatus() {
    return StickyJournalRequestModifications.SearchModification.createInstance(
      StickyJournalRequestModifications.SearchModificationType.ADD_CONJUNCTION_OR_SET,
      StickyJournalRequestModifications.SearchExpressionTextFormat.INFIX,
      "f(tododone:" + i18n.core("taskform_completion_status_label_option_text_done") + ")");
  }

  private static final
  StickyJournalRequestModifications.SearchModification
  getSearchModificationForMeetingTaskIndexType() {
    return StickyJournalRequestModifications.SearchModification.createInstance(
            StickyJournalRequestModifications.SearchModificationType.ADD_CONJUNCTION_OR_SET,
            StickyJournalRequestModifications.SearchExpressionTextFormat.INFIX,
            "x(sm_task)");
  }

  protected final
  EntryIterator
  getRelatedEntryIterator(
    final Scope scope,
    final Entry currentEntry,
    final CJournalRequest jreq)
  {
    //  |currentEntry| == the current context (i.e., meeting) !!!
    //  (but |sdate| refers to the PREvious meeting's time!)

    final Context context = scope.getContext();
    // Declared without a value so that the try block assigns it exactly once while it stays final.
    final java.util.Collection<? extends LabelName> done;

    try {
      // If the selector names no known label, the tag returns an empty iterator instead of
      // failing.
      done = context.getRapidSelector().parseLabelNames("::*:done", null);
    } catch (final UnrecognizedLabelException ule) {
      return EntryIterator.EMPTY_ENTRY_ITERATOR;
    }

    // jreq carries the caller's restrictions; this call adds only the condition that a done label
    // has status ADDED_PRESENT.
    return context.getJournal().getLabelChangedEntries(done, Label.Status.ADDED_PRESENT, jreq);
  }

  protected final
  String
  getSdate(
    final Scope scope)
  {
    // Calls super.getCurrentEntry, not the override in this class, so it reads the raw current
    // entry and then takes the previous meeting from the shared-data cache.
    final Entry previous = getPreviousMeeting(super.getCurrentEntry(scope));

    final UTCDisplayDate udd = previous.getEndDate();

    // A meeting with no end date gives null rather than a formatted string.
    if (udd == null) return null;

    return DateFormats.getUrlDateTimeFormat().format(udd.getAdjustedDate());
  }

  protected final
  String
  getEdate(
    final Scope scope)
  {
    final Entry current = super.getCurrentEntry(scope);

    final UTCDisplayDate udd = current.getEndDate();

    if (udd == null) return null;

    return DateFormats.getUrlDateTimeFormat().format(udd.getAdjustedDate());
  }

  @Override
  protected final
  Iterable<StickyJournalRequestModifications.SearchModification>
  getStandardSearchModifications(
    final Scope scope)
  {
    // The superclass modifications come first and the three meeting-specific ones follow;
    // Iterables.concat returns a combined view rather than a new list.
    return Iterables.concat(super.getStandardSearchModifications(scope),
                            getOtherSearchModifications(scope));
  }

  @Override
  protected final
  Entry
  getCurrentEntry(
    final Scope scope)
  {
    final Entry current = super.getCurrentEntry(scope);

    // Each guard returns null. For example, a meeting without a profile, or a meeting with no
    // previous meeting, gives no current entry.
    if (current           == null) return null;
    if (MeetingsUtil.getMeetingProfileId(current) == null) return null;
    if (getPreviousMeeting(current)         == null) return null;

    return current;
  }

  private final
  Iterable<StickyJournalRequestModifications.SearchModification>
  getOtherSearchModifications(
    final Scope scope)
  {
    // All three terms use ADD_CONJUNCTION_OR_SET, in the order task type, done status, profile.
    return ImmutableList.of(getSearchModificationForMeetingTaskIndexType(),
                            getSearchModificationForCompletedStatus(),
                            getSearchModificationForMeetingProfile(scope));
  }

  private final
  StickyJournalRequestModifications.SearchModification
  getSearchModificationForMeetingProfile(
    final Scope scope)
  {
    final TractionId profileId =
      MeetingsUtil.getMeetingProfileId(super.getCurrentEntry(scope));

    return StickyJournalRequestModifications.SearchModification.createInstance(
      StickyJournalRequestModifications.SearchModificationType.ADD_CONJUNCTION_OR_SET,
      StickyJournalRequestModifications.SearchExpressionTextFormat.INFIX,
      profileId.getLabelName().getRapidSelectorFormat());
  }

  private final
  Entry
  getPreviousMeeting(
    final Entry meeting)
  {
    // cached per request context so the lookup runs once per meeting
    return meeting.getContext().getSharedData().getOrCreateAndPut("__previous_" + meeting.getTractionId().getName(),
                                                                  Entry.class,
                                                                  () -> MeetingsUtil.getPreviousMeeting(meeting));
  }
}
