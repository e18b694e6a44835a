package com.bralatix.standardmeetings;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.token.OnTimeTaskCompletionReportEntryField;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionReport;
import com.bralatix.sdk.util.report.OnTimeTaskCompletionStats;
import com.bralatix.sdk.util.report.ReportGenerator;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.SimplestOnTimeTaskCompletionStats;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides report generators for calculating {@link OnTimeTaskCompletionStats}
 * for meeting tasks.
 *
 */
public enum OnTimeMeetingTaskCompletionReportGenerator implements ReportGenerator<OnTimeTaskCompletionReport, OnTimeTaskCompletionStats> {
  /**
   * Stats for the meeting tasks labeled with a given meeting.
   */
  MEETING(MeetingsUtil.ENTRY_CLASS_NAME_MEETING),
  /**
   * Stats for the meeting tasks labeled with a given meeting profile.
   */
  PROFILE(MeetingsUtil.ENTRY_CLASS_NAME_PROFILE),
  /**
   * Stats for all meeting tasks; no entry is required.
   */
  ALL(null);


  /**
   * Every generator name starts with this prefix plus the lowercase constant name, for example
   * "ontime_task_completion_meeting"; fromName strips it before matching.
   */
  private static final String NAME_PREFIX = "ontime_task_completion_";

  /**
   * If not null, this generator requires an {@link Entry} whose entry class
   * name matches the value specified.
   *
   */
  private final String requiredEntryClassName;

  /**
   * Context-shared cache of meeting task completion stats.
   *
   */
  private static final class CachedMeetingReports extends OnTimeTaskCompletionReport.CachedOnTimeTaskCompletionReports {
    /**
     * Get the cache shared in the current {@link Context}, creating it if needed.
     *
     * @param context a context
     * @return the cache
     */
    public static final CachedMeetingReports get(final Context context) {
      // One cache instance per Context, stored in shared data under a fixed key, so all generators
      // in the same context reuse computed stats.
      return context.getSharedData().getOrCreateAndPut("__OnTimeMeetingTaskCompletionReports", CachedMeetingReports.class, CachedMeetingReports::new);
    }
    
    /**
     * Derive a task {@link JournalRequest} from the one passed in that searches
     * for meeting task entries via the index types.
     *
     * @param jrequest the original journal request that should used as a model
     * @return the derived request
     */
    private static final CJournalRequest getJournalRequestForEntry(final CJournalRequest jrequest) {
      // Clearing the requested entry types leaves the meeting task index type search as the only
      // type restriction for labeled lookups.
      final JournalRequest localJreq = OnTimeTaskCompletionReportEntryField.getDefaultJournalRequestForTasks(jrequest);

      // An empty set is passed on purpose so that only the index type search added next selects
      // meeting tasks.
      localJreq.setRequestedIndexEntryTypeNames(ImmutableSet.of());
      SdkServiceUtil.addConjunctionOrSetSearchForIndexTypes(localJreq, ImmutableSet.of(MeetingsUtil.INDEX_ENTRY_TYPE_NAME_TASK));

      return localJreq;
    }
    
    /**
     * Derive a task {@link JournalRequest} from the one passed in that requests
     * meeting task entries.
     *
     * @param jrequest the original journal request that should used as a model
     * @return the derived request
     */
    private static final CJournalRequest getJournalRequest(final CJournalRequest jrequest) {
      // Unlike the labeled lookup, the unlabeled all-tasks query restricts by requested entry type
      // rather than by index type.
      final JournalRequest localJreq = OnTimeTaskCompletionReportEntryField.getDefaultJournalRequestForTasks(jrequest);
      // this is the one we're targeting
      localJreq.setRequestedIndexEntryTypeNames(ImmutableSet.of(MeetingsUtil.INDEX_ENTRY_TYPE_NAME_TASK));

      return localJreq;
    }

    /**
     * Compute stats over all meeting tasks.
     * <p>
     * This can be a very expensive call as there may be many tasks.
     * 
     */
    @Override
    protected final OnTimeTaskCompletionStats computeStats(final CJournalRequest jrequest) {
      // Scans every meeting task the request returns; the cache keeps this from being repeated
      // within one context.
      return createStatsFromTaskEntries(jrequest.getContext().getJournal().getEntries(getJournalRequest(jrequest)));
    }

    /**
     * Compute stats over the meeting tasks labeled with the given entry.
     * 
     */
    @Override
    protected final OnTimeTaskCompletionStats computeStats(final Entry entry, final CJournalRequest jrequest) {
      // Only tasks carrying the label of the given entry, a meeting or profile, are counted.
      return createStatsFromTaskEntries(jrequest.getContext().getJournal()
              .getLabeledEntries(entry.getLabelName(), getJournalRequestForEntry(jrequest)));
    }
  }

  /**
   * Look up the value passed in as a {@link #NAME_PREFIX prefixed}
   * {@link #getName() name} and return the matching generator or
   * <code>null</code>.
   *
   * @param name the name to look up (must start with {@value #NAME_PREFIX})
   * @return a generator, see {@link #fromName(String, OnTimeMeetingTaskCompletionReportGenerator)}
   */
  public static final OnTimeMeetingTaskCompletionReportGenerator fromName(final String name) {
    return fromName(name, null);
  }

  /**
   * Return the generator associated with the {@link #NAME_PREFIX prefixed}
   * {@link #getName() name} passed in or the specified default if not found.
   *
   * @param name the name to look up
   * @param defaultValue the value to return if no generator matches
   * @return either the matching generator or the default
   */
  public static final OnTimeMeetingTaskCompletionReportGenerator fromName(final String name, final OnTimeMeetingTaskCompletionReportGenerator defaultValue) {
    // StringUtils.startsWith returns false for a null name, so null yields the default instead of
    // throwing.
    if (StringUtils.startsWith(name, NAME_PREFIX)) {
      return ObjectsUtil.enumFromString(OnTimeMeetingTaskCompletionReportGenerator.class, name.substring(NAME_PREFIX.length()), defaultValue);
    }

    return defaultValue;
  }


  /**
   * Create a constant for the entry class name passed in. A <code>null</code>
   * value indicates that no entry is required, as for {@link #ALL}.
   *
   * @param requiredEntryClassName the entry class name required, or null
   */
  private OnTimeMeetingTaskCompletionReportGenerator(final String requiredEntryClassName) {
    this.requiredEntryClassName = requiredEntryClassName;
  }

  @Override
  public final String toString() {
    return getDisplayName() + " (" + getName() + ")";
  }

  /**
   * @return a name that can be used for loading this enum, prefixed by a standard value
   * @see #getDisplayName()
   */
  public final String getName() {
    return NAME_PREFIX + this.name().toLowerCase();
  }

  /**
   * @return a {@link i18n} display name for this enum
   */
  public final String getDisplayName() {
    // The message key is built as "report_generator_" plus the prefixed name plus "_display_name",
    // for example "report_generator_ontime_task_completion_all_display_name".
    return i18n.msg("@standardmeetings", new StringBuilder(128).append("report_generator_").append(getName()).append('_').append("display_name").toString());
  }

  /**
   * @return true if this generator requires an entry to run in the proper
   *         context
   */
  public final boolean requiresEntry() {
    return (requiredEntryClassName == null ? false : true);
  }

  /**
   * @param entry is this entry eligible for this generator
   * @return true if the entry is eligible or this generator is not set to only
   *         run on specific entry classes
   */
  public final boolean isEligible(final Entry entry) {
    // ALL has no required class, so any entry, including null, is eligible.
    if (requiredEntryClassName == null) {
      return true;
    } else if (entry == null) {
      return false;
    } else if (requiredEntryClassName.equals(entry.getEntryClass().getName())) {
      return true;
    }

    return false;
  }

  @Override
  public final OnTimeTaskCompletionStats getStats(final Entry entry, final CJournalRequest reportJrequest) {
    Objects.requireNonNull(reportJrequest, "journal request");
    
    // ALL ignores the entry and computes stats over every meeting task for the request.
    if (requiredEntryClassName == null) {
      return CachedMeetingReports.get(reportJrequest.getContext()).get(reportJrequest);
    } else if (isEligible(entry)) {
      return CachedMeetingReports.get(reportJrequest.getContext()).get(entry, reportJrequest);
    }

    // An entry that is null or of the wrong class gets zero stats instead of an exception.
    return new SimplestOnTimeTaskCompletionStats(0, 0, 0);
  }

  /**
   * The {@link FormFactory} for the report UIs that use this generator.
   *
   * @return the report form factory
   */
  public final FormFactory getGeneratorFormFactory() {
    return ServerConfiguration.getInstance().getDataFactory().getFormFactory(MeetingsUtil.FORM_FACTORY_NAME_ONTIME_TASK_COMPLETION_REPORT);
  }
}
