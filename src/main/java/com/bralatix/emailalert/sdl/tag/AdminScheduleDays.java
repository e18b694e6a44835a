/*
 * Loops a template body over the seven days of the week, in the order of the DAYS array, Sunday
 * through Saturday. On each pass it sets two scope variables: the Calendar day number as text and
 * the day's name formatted with the "E" pattern. getSource returns a method reference, so each
 * call to iterator() starts a fresh cursor over the shared constant array.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;

public final class AdminScheduleDays extends SimpleAbstractForeach<Integer>
{
  /**
   * Cursor over DAYS, where n is the index of the next day to hand out.
   */
  private static final class DaysIter implements Iterator<Integer>
  {
    private int n = 0;

    public DaysIter() {}

    @Override
    public final boolean hasNext()
    {
      if (n >= DAYS.length) return false;
      else return true;
    }

    @Override
    public final Integer next()
    {
      if (n >= DAYS.length) return null;
      else
      {
        int ret = n;
        n++;
        // The first call returns DAYS[0], which is Calendar.SUNDAY, and leaves n at 1.
        return DAYS[ret];
      }
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    @Override
    public final void remove()
    {
      // Removal is refused because DAYS is a fixed table.
      throw new UnsupportedOperationException();
    }
  }

  public static final Iterator<Integer> getDayIterator() { return new DaysIter(); }

  /**
   * The order of this array sets the order of the loop passes and of the codes they publish.
   */
  private static final int DAYS[] = new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
    Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };

  private static final String VAR_DAY_CODE = "emailalert.admin.schedule.day.code";
  private static final String VAR_DAY_SHORTNAME = "emailalert.admin.schedule.day.shortname";

  public AdminScheduleDays(final Configuration config)
  {
    super(config);
  }

  @Override
  public final Iterable<Integer> getSource(final Scope scope)
  {
    // Iterable has a single abstract method, so this reference builds a new DaysIter on every
    // iterator() call and the source can be walked more than once.
    return AdminScheduleDays::getDayIterator;
  }

  @Override
  protected final void modifyScope(final Scope scope, final Integer cur, final int index)
  {
    final int d = cur.intValue();

    final Calendar c = DateFormats.getGregorianCalendar();
    // Only the weekday matters here, since the "E" pattern prints just the day-of-week name for
    // the moved calendar.
    c.set(Calendar.DAY_OF_WEEK, d);
    final DateFormat format = DateFormats.getDateFormat("E");

    // Stored as a decimal string, so Monday becomes "2".
    scope.setVariable(VAR_DAY_CODE, String.valueOf(d));
    scope.setVariable(VAR_DAY_SHORTNAME, format.format(c.getTime()));
  }
}
