/*
 * Exposes an entry's custom entry type as one string value, turning a missing type into an empty
 * string; differences compare the two entries' values.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

import org.apache.commons.lang3.StringUtils;

public final class CustomEntryTypeEntryField extends EntryField
{
  public CustomEntryTypeEntryField(Configuration config)
  {
    super(config);
  }
  
  @Override
  public final ValueSet<String> getValues(Entry entry)
  {
    return createDefaultValueSetForString(StringUtils.defaultString(entry.getCustomEntryType()));
  }
  
  @Override
  protected ValueDifferences<String> getSupportedDifferences(Entry newer, Entry older)
  {
    return getDefaultSupportedDifferences(getValues(newer), getValues(older));
  }
}
