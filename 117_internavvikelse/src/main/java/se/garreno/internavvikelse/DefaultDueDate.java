package se.garreno.internavvikelse;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;

import java.util.Calendar;
import java.util.Date;

/**
 * Sets the due date to be 10 days away from now
 */
public class DefaultDueDate extends DateTag {

  @Override
  public Date getDate(Scope scope) {
    Calendar current = DateFormats.getGregorianCalendarForDayInGMT(scope.getContext().getTodaysDate());
    // Adds ten days to today's date in GMT; adding to DAY_OF_YEAR rolls over month and year ends,
    // so December 28 gives January 7.
    current.add(Calendar.DAY_OF_YEAR,10);
    return current.getTime();  }
}
