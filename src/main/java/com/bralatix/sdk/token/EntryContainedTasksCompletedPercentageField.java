/*
 * Takes the contained-task counts from EntryContainedTasksCountEntryField and formats the
 * completed count over the total as a percentage string with one decimal place.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.TaskCompletionStats;

/**
 * Renders the formatted percentage of an entry's contained tasks that are completed.
 */
public final class EntryContainedTasksCompletedPercentageField extends EntryField
{
  public EntryContainedTasksCompletedPercentageField(Configuration config)
  {
    super(config);
  }
  
  @Override
  public final ValueSet<String> getValues(Entry entry)
  {
    return createDefaultValueSetForString(getPercentageCompletedRenderedAsString(entry));
  }
  
  @Override
  protected ValueDifferences<String> getSupportedDifferences(Entry newer, Entry older)
  {
    return getDefaultSupportedDifferences(getValues(newer), getValues(older));
  }

  private final String getPercentageCompletedRenderedAsString(Entry entry)
  {
    if(!matchesRequiredType(entry)) return null;
      
    return getPercentCompleted(EntryContainedTasksCountEntryField.getContainedTaskCounts(entry));
  }
  
  private final String getPercentCompleted(TaskCompletionStats stats)
  {
    // Null stats give null, just as entries of the wrong type do.
    if(stats == null) return null;
    
    // else
    int total = stats.getTotal();
    int completed = stats.getCompleted();
    
    // Avoids dividing by zero: an entry with no tasks is rendered as 0 of 100 with no decimals,
    // i.e. 0%.
    if(total == 0)
    {
      // return 0% complete
      return NumberFormats.getFormattedPercentage(0.0d, 100.0d, 0);
    }
    else
    {
      // For example, 3 completed of 8 total is passed as (3, 8, 1), giving 37.5 percent at one
      // decimal place.
      return NumberFormats.getFormattedPercentage(completed, total, 1);
    }
  }
}
