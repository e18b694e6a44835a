/*
 * Derives an entry's due status from its due date range relative to the context's current date,
 * and exposes it as one value. DueStatusValue gives the status' display text for display and its
 * name without underscores as the raw value. Filter text is parsed with DueStatus.fromString, and
 * text it can't parse becomes a plain string search.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DueStatus;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;

public final class EntryCompletionStatusEntryField extends EntryField
{
  private final class DueStatusValue extends SimpleStaticValue<DueStatus>
  {
    private DueStatusValue(DueStatus value)
    {
      super(value);
    }
    
    @Override
    public final String getRawValue()
    {
      // For example, an internal name "a_b" gives the raw value "ab".
      return value.getName().replace("_", ""); // transforms from internal name to canonical name
    }
    
    @Override
    public final String getDisplayValue(Context context, GetProperty config)
    {
      return value.getDisplayText();
    }
  }
  
  public EntryCompletionStatusEntryField(Configuration config)
  {
    super(config);
  }

  @Override
  public final boolean supportsMultipleValues()
  {
    return false;
  }
  
  @Override
  public final ValueSet<DueStatus> getValues(Entry entry)
  {
    return createSingletonValueSet(getDueStatusValue(entry));
  }

  @Override
  protected ValueDifferences<DueStatus> getSupportedDifferences(Entry newer, Entry older)
  {
    return getDefaultSupportedDifferences(getValues(newer), getValues(older));
  }
  
  @Override
  public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue)
  {
    DueStatus ds = DueStatus.fromString(filterSearchTermValue, null);
    return ds == null ? createSimpleStringSearchValue(filterSearchTermValue) : new DueStatusValue(ds);
  }
  
  public final DueStatus getDueStatus(Entry entry)
  {
    // Entries that don't match the required type give a null status, and so no value.
    if(!matchesRequiredType(entry)) return null;
    
    // else...
    Context context = entry.getContext();
    // Computed on each call against today's date, so the status can change from day to day without
    // the entry being edited.
    return DueStatus.getDueDateRangeStatus(entry, context.getTodaysDate(), null);
  }
  
  private final Value<DueStatus> getDueStatusValue(Entry entry)
  {
    DueStatus status = getDueStatus(entry);
    // A null status, from an entry of the wrong type, yields a null value.
    return status == null ? null : new DueStatusValue(status);
  }
}
