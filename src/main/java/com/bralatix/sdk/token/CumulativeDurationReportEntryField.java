package com.bralatix.sdk.token;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.SimplestCumulativeDurationStats;
import com.bralatix.sdk.util.report.CumulativeDurationReport;
import com.bralatix.sdk.util.report.CumulativeDurationStats;
import com.bralatix.sdk.util.report.ReportGenerator;

import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Abstract representation of an EntryField that has access to a {@link ReportGenerator}
 * that produces a {@link CumulativeDurationReport} and an associated {@link CumulativeDurationStats} object.
 * The configured {@link ValueType} selects which value of the stats this field renders.
 */
public abstract class CumulativeDurationReportEntryField extends EntryField
{
  protected static final String PROP_NAME_GENERATOR = "generator";
  protected static final String PROP_NAME_VALUE_TYPE = "value_type";
  
  /*
   *  Set of basic options for retrieving numeric and formatted values from a
   *  CumulativeDurationStats object.
   */
  public static enum ValueType
  {
    COUNT((c,s) -> String.valueOf(s.getCount())),
    COUNT_FORMATTED((c,s) -> s.getCountFormatted()),
    MS((c,s) -> String.valueOf(s.getMilliseconds())),
    HOURS((c,s) -> String.valueOf(s.getHours())),
    DAYS((c,s) -> String.valueOf(s.getDays())),

    FORMATTED((c,s) -> s.getFormatted(c)),
    FORMATTED_HOURS((c,s) -> s.getFormattedHours()),
    FORMATTED_DAYS((c,s) -> s.getFormattedDays()),
    FORMATTED_TASK_EFFORT((c,s) -> s.getFormattedTaskEffort(c));
    
    private final BiFunction<Context, CumulativeDurationStats, String> get;
    
    ValueType(BiFunction<Context, CumulativeDurationStats, String> getter)
    {
      this.get = getter;
    }
    
    public final String getValue(Context c, CumulativeDurationStats stats)
    {
      return get.apply(c, stats);
    }
  };
  /**
   * Null stats give null, while a null type gives "?" so a misconfigured field still shows a
   * placeholder.
   */
  public static final String getValue(Context context, ValueType type, CumulativeDurationStats stats)
  {
    if(stats == null) 
    {
      return null;
    }
    else if(type == null)
    {
      return "?";
    }
    else
    {
      return type.getValue(context, stats);
    }
  }
  public static final String getPercentage(int part, int total)
  {
    // Avoids dividing by zero: a zero total renders as 0 of 100 with no decimals, e.g. "0%".
    if(total == 0)
    {
      return NumberFormats.getFormattedPercentage(0.0d, 100.0d, 0);
    }
    else
    {
      return NumberFormats.getFormattedPercentage(part, total, 1);
    }
  }
  
  public static abstract class ContainedEventDurationReportGenerator implements ReportGenerator<CumulativeDurationReport, CumulativeDurationStats>
  {
    public static final String FORM_FACTORY_NAME_CONTAINED_EVENT_CUMULATIVE_DURATION_REPORT = "contained_event_cumulative_duration_report";
    
    /**
     * Renders as "display name (name)".
     */
    @Override
    public final String toString()
    {
      return getDisplayName() + " (" + getName() + ")"; 
    }
    
    /**
     * Returns the cached CumulativeDurationStats for an eligible entry, or empty stats otherwise.
     */
    @Override
    public final CumulativeDurationStats getStats(Entry targetEntry, CJournalRequest reportJrequest)
    {
      // Checked before eligibility, so a null request fails even for ineligible entries.
      Objects.requireNonNull(reportJrequest, "journal request");
    
      if(isEligible(targetEntry))
      {
        Context context = reportJrequest.getContext();
        CachedCumulativeDurationStats cache = CachedCumulativeDurationStats.get(context);
        return cache.get(targetEntry, reportJrequest);
      }
      else
      {
        // Ineligible entries get zero-count, zero-duration stats rather than null, so getValue
        // never returns null for them.
        return new SimplestCumulativeDurationStats(0, 0L);
      }
    }
    
    @Override
    public final FormFactory getGeneratorFormFactory()
    {
      return ServerConfiguration.getInstance().getDataFactory().getFormFactory(FORM_FACTORY_NAME_CONTAINED_EVENT_CUMULATIVE_DURATION_REPORT);
    }
  }
  
  /**
   * Project ReportGenerator
   * 
   * This generator does not require an entry and accepts any entry.
   */
  public static final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> PROJECT_CONTAINED_EVENTS = new ContainedEventDurationReportGenerator()
  {
    @Override
    public final String getName()
    {
      return "project_contained_events";
    }
    
    @Override
    public final String getDisplayName()
    {
      return "Contained Events";
    }
      
    @Override
    public final boolean requiresEntry()
    {
      return false;
    }
    
    // Accepts any entry, including null, since this generator does not require one.
    @Override
    public final boolean isEligible(Entry entry)
    {
      return true;
    }
  };
  
  /**
   * Milestone/Goal ReportGenerator
   * 
   * This generator requires an entry; only goals and milestones are eligible.
   */
  public static final ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> PM_ENTRY_CONTAINED_EVENTS = new ContainedEventDurationReportGenerator()
  {
    @Override
    public final String getName()
    {
      return "pm_entry_contained_events";
    }
    
    @Override
    public final String getDisplayName()
    {
      return "Contained Events";
    }
      
    @Override
    public final boolean requiresEntry()
    {
      return true;
    }
    
    @Override
    public final boolean isEligible(Entry entry)
    {
      if(entry == null) return false;
      
      return entry.isGoal() || entry.isMilestone();
    }
  };
  
  private final ValueType type;
  
  /**
   * Duration stats cached in the context's shared data.
   */
  private static final class CachedCumulativeDurationStats extends CumulativeDurationReport.CachedCumulativeDurationReports
  {
    public static final CachedCumulativeDurationStats get(Context context)
    {
      // One cache instance per context, keyed in its shared data, so repeated fields in the same
      // context reuse computed stats.
      return context.getSharedData().getOrCreateAndPut("__CachedCumulativeDurationStats", CachedCumulativeDurationStats.class, CachedCumulativeDurationStats::new);
    }
    
    @Override
    protected final CumulativeDurationStats computeStats(CJournalRequest jrequest)
    {
      return createStatsFromEventEntries(jrequest.getContext().getJournal().getEvents(getDefaultJournalRequestForEvents(jrequest)));
    }
  
    @Override
    protected final CumulativeDurationStats computeStats(Entry ownerTarget, CJournalRequest jrequest)
    {
      // Only goals and milestones own events here; any other entry yields stats over an empty
      // iterator.
      EntryIterator itr = (ownerTarget.isGoal() || ownerTarget.isMilestone()) ? (ownerTarget.getOwnedEvents(getDefaultJournalRequestForEvents(jrequest)).getAllEntries()) : EntryIterator.EMPTY_ENTRY_ITERATOR;
      return createStatsFromEventEntries(itr);
    }
  }
  
  /**
   * Copies the journal request for retrieving events, turning off chunking and
   * restricting by start date instead of the focus range.
   */
  public static final JournalRequest getDefaultJournalRequestForEvents(CJournalRequest jrequest)
  {
    // Works on a copy so the caller's request keeps its sort order, chunking and focus range.
    JournalRequest localJreq = jrequest.copy();
    localJreq.setSortOrder(0);
    QueryBuilder.modifyJournalRequestForNoChunking(localJreq, -1, -1);
    
    DateRange range = localJreq.getFocusRange();
    // The date filter must be added before the focus range is reset below, otherwise the original
    // range is lost.
    if(!range.isAllTime())
    {
      // restrict the events by their start date within the focus range
      localJreq.addConjunctionOrSetCustomFilter(range.asEntryStandardDatePredicate(Entry.STANDARD_DATE_START, false));
    }
    // else - leave as-is, is all-time
    
    // next, reset the focus range of the journal request to all time as of today
    localJreq.setFocusRange(StandardDateRange.createSimpleAllInstance(localJreq.getContext().getTodaysDate()));
    
    return localJreq;
  }
  
  public CumulativeDurationReportEntryField(Configuration config)
  {
    super(config);
    
    // Value type is required; construction fails when it is missing or not a ValueType name.
    this.type = getRequiredEnumPropertyValue(config, PROP_NAME_VALUE_TYPE, ValueType.class);
  }
  
  @Override
  public final ValueSet<String> getValues(Entry entry)
  {
    return createDefaultValueSetForString(getValueForType(entry));
  }
  
  @Override
  protected ValueDifferences<String> getSupportedDifferences(Entry newer, Entry older)
  {
    return getDefaultSupportedDifferences(getValues(newer), getValues(older));
  }
  
  private final String getValueForType(Entry entry)
  {
    if(!matchesRequiredType(entry)) return null;
    
    Context context = entry.getContext();
    // Uses a fresh clean journal request rather than any request of the current page.
    return getValue(context, type, getReportGenerator().getStats(entry, context.createCleanJournalRequest()));
  }
  
  /**
   * Returns the report generator whose stats this field renders.
   */
  protected abstract ReportGenerator<CumulativeDurationReport, CumulativeDurationStats> getReportGenerator();
}
