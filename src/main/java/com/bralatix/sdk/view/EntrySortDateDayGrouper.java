/*
 * Day grouper whose day comes from each entry's sorting date, so entries are grouped by the day
 * they sort under.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;

import java.util.function.Function;

public final class EntrySortDateDayGrouper extends EntryDayGrouper {

  public EntrySortDateDayGrouper(Function<UTCDisplayDate, String> dateDisplayProvider) {
    super(dateDisplayProvider);
  }

  @Override
  protected final UTCDisplayDate getDayDate(Entry entry) {
    return entry.getStandardDate(Entry.StandardIntrinsicDateType.SORTING);
  }

}
