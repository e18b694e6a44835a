package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.function.Function;

public final class EntryGrouperProviders {

  public static enum StandardMode {
    /**
     * Indicates grouping is set by status and overdue/due soon grouping.
     */
    COMPLETION_STATUS_AND_DUE_DATE,
    /**
     * Indicates the default grouping for the entries' sort order.
     */
    DEFAULT;

    public static final StandardMode get(String value, StandardMode defaultMode) {
      // An exact enum name is tried first, then the legacy alias "duedate". Anything else,
      // including null, returns defaultMode.
      final StandardMode mode = ObjectsUtil.enumFromString(StandardMode.class, value, null); 
      if(mode != null) return mode;
      
      if("duedate".equals(value)) {
        return StandardMode.COMPLETION_STATUS_AND_DUE_DATE;
      }
      
      return defaultMode;
    }
  }

  /**
   * An entry grouper provider that does not perform any grouping.
   */
  public static final EntryGrouperProvider NO_GROUPER_PROVIDER = 
      new EntryGrouperProvider() {
    @Override
    public final EntryGrouper get(CJournalRequest jrequest, EntryIterator entries) {
      return SingleStaticGroupEntryGrouper.anonymousSingleGroupEntryGrouper();
    }
  };

  /**
   * An entry grouper provider that does default sort date grouping for time
   * series style lists.
   * 
   * @param dateDisplayProvider the strategy for how dates are converted to
   *                            human-readable strings
   * @return The entry grouper provider.
   */
  public static final EntryGrouperProvider getDefaultDateSortGrouperProvider(
      final Function<UTCDisplayDate, String> dateDisplayProvider) {
    return new EntryGrouperProvider() {
      @Override
      public final EntryGrouper get(CJournalRequest jrequest, EntryIterator entries) {
        return new EntrySortDateDayGrouper(dateDisplayProvider);
      }
    };
  }

  /**
   * An entry grouper provider that performs simple grouping of entries based
   * on the completion status and then on the due date.
   */
  public static final EntryGrouperProvider COMPLETION_STATUS_AND_DUE_DATE_GROUPER_PROVIDER = 
      new EntryGrouperProvider() {
    @Override
    public final EntryGrouper get(CJournalRequest jrequest, EntryIterator entries) {
      Debug.sdltag.println("Entries: Using due-date grouping for ", 
          entries);
      return new StandardEntryStatusGrouper(
          new StandardDueDateEntryGrouper(jrequest.getContext()));
    }
  };

  /**
   * Returns the default grouper for the supplied entry iterator if any.
   * 
   * @param entries
   *          the entries to build a grouper for, not {@code null}
   * @param dateDisplayProvider the strategy for how dates are converted to
   *                            human-readable strings
   * 
   * @return the grouper provider for the supplied entries, never {@code null}.
   *         If no grouping is applicable,
   *         {@link #NO_GROUPER_PROVIDER} is used.
   */
  public static final EntryGrouperProvider getDefaultForSortOrder(
      EntryIterator entries, Function<UTCDisplayDate, String> dateDisplayProvider) {
    final EntryGrouperProvider ret;
    
    // Only these sort orders get day grouping by sort date. Every other order gets the single
    // anonymous group.
    switch(entries.getSortOrder()) {
    case 1: 
    case 2:
    case 6: 
    case 7:
    case 21: 
    case 22: 
      Debug.sdltag.println("Entries: Using standard sort-date grouping for ",
          entries);
      ret = getDefaultDateSortGrouperProvider(dateDisplayProvider);
      break;
    default:
      // By default, no grouping support
      Debug.sdltag.println("Entries: Using no-op grouping for ",
          entries);
      ret = NO_GROUPER_PROVIDER;
    }
    
    return ret;
  }

  /**
   * Given the supplied entry iterator and desired entry group mode, returns
   * the grouping implementation to handle the supplied entries.
   * 
   * @param entries
   *          the entries to build a grouper for, not {@code null}
   * @param requestedMode
   *          the requested mode of grouping for the entries, not {@code null}
   * @param dateDisplayProvider the strategy for how dates are converted to
   *                            human-readable strings
   * 
   * @return the grouper provider for the supplied entries, never
   *         {@code null}. If no grouping is applicable,
   *         {@link #NO_GROUPER_PROVIDER} is used.
   */
  public static final EntryGrouperProvider getStandardSupported(
      EntryIterator entries, StandardMode requestedMode,
      Function<UTCDisplayDate, String> dateDisplayProvider) {
    final StandardMode effectiveMode =
        getEffectiveMode(entries, requestedMode);
    
    final EntryGrouperProvider ret;
    
    // When the mode is DEFAULT or falls back to it, grouping is chosen from the sort order alone.
    switch(effectiveMode) {
    case COMPLETION_STATUS_AND_DUE_DATE:
      ret = COMPLETION_STATUS_AND_DUE_DATE_GROUPER_PROVIDER;
      break;
    default:
      // In default mode, use standard entry sort grouping
      ret = getDefaultForSortOrder(entries, dateDisplayProvider);
      break;
    }
    
    return ret;
  }
  
  private static final StandardMode getEffectiveMode(
      EntryIterator entries, StandardMode requestedMode) {

    final StandardMode effectiveMode;
    
    // A request for due-date grouping is honoured only for sort orders 10 and 11. For any other
    // order it is downgraded to DEFAULT.
    switch(requestedMode) {
    case COMPLETION_STATUS_AND_DUE_DATE:
      {
        // Due date grouping only applies to certain sort orders
        final int sortOrder = entries.getSortOrder();
        switch(sortOrder) {
        case 10: 
        case 11:
          effectiveMode =
              StandardMode.COMPLETION_STATUS_AND_DUE_DATE;
          break;
        default:
          effectiveMode =
          StandardMode.DEFAULT;
          break;
        }
      }
      break;
    default:
      effectiveMode =
        StandardMode.DEFAULT;
    }
    
    return effectiveMode;
  }
}
