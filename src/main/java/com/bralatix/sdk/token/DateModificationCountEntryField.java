/*
 * Reports one tally of how a configured standard date of an entry has been modified, as a single
 * integer value. The constructor requires both the date name and the mode in the configuration.
 * getValues builds DateModificationCounts for the entry, passing getEntryDate as the function that
 * reads the configured date, and the mode then picks the future, past, added, removed or total
 * count.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.util.DateModificationCounts;

import java.util.function.Function;

public final class DateModificationCountEntryField extends EntryField
{
  private static final String PROP_NAME_DATE_NAME = "date_name";
  
  private static final String PROP_NAME_MODE = "mode";
  private static enum Mode
  {
    FUTURE(DateModificationCounts::getFuture),
    PAST(DateModificationCounts::getPast),
    ADDED(DateModificationCounts::getAdded),
    REMOVED(DateModificationCounts::getRemoved),
    TOTAL(DateModificationCounts::getTotal);
    
    /**
     * Getter into DateModificationCounts; get unboxes its Integer result to an int.
     */
    private final Function<DateModificationCounts, Integer> getValue;
    
    Mode(Function<DateModificationCounts, Integer> getValue)
    {
      this.getValue = getValue;
    }
    
    public final int get(DateModificationCounts counts)
    {
      return getValue.apply(counts);
    }
  }
  private final Mode mode;
  
  // name of the standard entry date whose modifications are counted
  private final String dateName;
  
  public DateModificationCountEntryField(Configuration config)
  {
    super(config);
    
    this.dateName = getRequiredNonBlankProperty(config, PROP_NAME_DATE_NAME);
    this.mode = getRequiredEnumPropertyValue(config, PROP_NAME_MODE, Mode.class);
  }
  
  @Override
  public final boolean supportsMultipleValues()
  {
    return false;
  }

  @Override
  public final ValueSet<Integer> getValues(Entry entry)
  {
    // Entries that don't match the required type give an empty value set rather than a count of
    // zero.
    return matchesRequiredType(entry) ? new SingletonValueSet<Integer>(new IntegerValue(mode.get(getCounts(entry)))) : emptyValues();
  }
  
  @Override
  protected ValueDifferences<Integer> getSupportedDifferences(Entry newer, Entry older)
  {
    return getDefaultSupportedDifferences(getValues(newer), getValues(older));
  }
  
  private final DateModificationCounts getCounts(Entry entry)
  {
    return DateModificationCounts.getInstance(entry, this::getEntryDate);
  }

  private final UTCDisplayDate getEntryDate(Entry entry)
  {
    // The configured name is turned into a date type on every call.
    return entry.getStandardDate(Entry.getDateType(dateName));
  }
}
