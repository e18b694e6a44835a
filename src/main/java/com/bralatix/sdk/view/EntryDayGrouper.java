/*
 * Groups entries by day: subclasses choose the date via getDayDate, and the final getEntryGroup
 * builds a SimpleEntryGroup from that date's adjusted value in the RS date format plus the
 * supplied function's display text.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.util.function.Function;

public abstract class EntryDayGrouper extends AbstractEntryGrouper {
  
  private final Function<UTCDisplayDate, String> dateDisplayProvider;

  public EntryDayGrouper(Function<UTCDisplayDate, String> dateDisplayProvider) {
    this.dateDisplayProvider = dateDisplayProvider;
  }
  
  protected abstract UTCDisplayDate getDayDate(Entry entry);

  @Override
  public final EntryGroup getEntryGroup(Entry entry, GroupedEntryIterator iter) {
    final UTCDisplayDate dayDate = getDayDate(entry);
    return new SimpleEntryGroup(
      DateFormats.getRsDateFormat().format(dayDate.getAdjustedDate()),
      dateDisplayProvider.apply(dayDate)
    );
  }

  @Override
  public final void modifyScopeForCurrentIteration(Scope scope, GroupedEntry groupedEntry) {
    // Sets the scope flag true only for the first entry of each day group, once per group.
    SimpleProperties.saveBoolean(scope,
      "entry.date.separator",
      groupedEntry.isFirstInGroup());
  }

}
