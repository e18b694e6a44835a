/*
 * Builds a select list of times within one day, spaced by the interval_minutes attribute, which
 * defaults to 30. Each option's value is the time's offset from the start of the day in
 * milliseconds, and its label is that time formatted by getTimeFormat. The iterator works one
 * option ahead. It walks a calendar built for today's date, adds the interval at each step, and
 * stops once the date changes. The last option is therefore the last step that still falls on the
 * same day.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.AbstractSelectList;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.html.SelectOption;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class SelectAdminScheduleTimes extends AbstractSelectList
{
  /**
   * Look-ahead iterator: next holds the option the next call returns, and becomes null once the
   * day is used up.
   */
  private static final class ScheduleTimeSelectOptionIterator implements Iterator<SelectOption>
  {
    private final DateFormat format;
    private final int msInterval;
    private final Calendar cal;
    private SelectOption next;

    private ScheduleTimeSelectOptionIterator(final DateFormat format, final Date today, final int msInterval)
    {
      this.format = format;
      this.msInterval = msInterval;
      this.cal = DateFormats.getGregorianCalendarForDay(today);

      // Builds the first option here so hasNext is correct before any call to next.
      next = getSelectOptionforCalendarTimeOfDay(cal, format);
    }

    private final SelectOption createNext()
    {
      // With a 30-minute interval, adding 1,800,000 ms at 23:30 lands on the next date, so null
      // ends the list and 23:30 is the final option.
      final int d = cal.get(Calendar.DATE);
      cal.add(Calendar.MILLISECOND, msInterval);

      // If date is the same, year should be as well.
      if (cal.get(Calendar.DATE) != d) return null;
      else return getSelectOptionforCalendarTimeOfDay(cal, format);
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    @Override
    public final boolean hasNext()
    {
      if (next == null) return false;
      return true;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    @Override
    public final SelectOption next()
    {
      final SelectOption ret = next;
      // Moves the shared calendar forward before returning, so options must be consumed in order.
      next = createNext();
      return ret;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public final void remove()
    {
      throw new UnsupportedOperationException();
    }

  }

  private static final SelectOption getSelectOptionforCalendarTimeOfDay(final Calendar cal, final DateFormat format)
  {
    // Sums the clock fields instead of using getTime, so the value ignores the date. For 09:30 it
    // gives 9 × 3,600,000 + 30 × 60,000 = 34,200,000. The long literals keep the arithmetic in
    // long.
    final long asMs = cal.get(Calendar.MILLISECOND) +
        (cal.get(Calendar.SECOND) * 1000l) +
        (cal.get(Calendar.MINUTE) * 1000l * 60l) +
        (cal.get(Calendar.HOUR_OF_DAY) * 1000l * 60l * 60l);

    final String val = String.valueOf(asMs);
    final String label = format.format(cal.getTime());
    return new SimplestSelectOption(val, label);
  }

  private static final String ATTR_INTERVAL_MINUTES = "interval_minutes";
  private static final int DEFAULT_INTERVAL_MINUTES = 30;

  public SelectAdminScheduleTimes(final Configuration config)
  {
    super(config);
  }

  @Override
  public final Iterator<?> getIterator(final Scope scope)
  {
    // Converts minutes to milliseconds, so the default of 30 becomes 1,800,000.
    return new ScheduleTimeSelectOptionIterator(getTimeFormat(), scope.getContext().getTodaysDate(),
        getMinuteInterval(scope) * 60 * 1000);
  }

  /**
   * The number of minutes between entries in the list of times.
   */
  protected int getMinuteInterval(final Scope scope)
  {
    // The attribute text is parsed to int, with DEFAULT_INTERVAL_MINUTES supplied as the fallback.
    return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_INTERVAL_MINUTES, scope, null), DEFAULT_INTERVAL_MINUTES);
  }

  /**
   * Get the format (e.g. use long to show seconds) for the time display.
   * Subclasses may override.
   */
  protected DateFormat getTimeFormat() { return DateFormats.getTimeInstance(DateFormat.SHORT); }
}
