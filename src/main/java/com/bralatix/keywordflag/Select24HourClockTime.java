package com.bralatix.keywordflag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.settings.Select;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A select setting offering the times of day in half-hour steps.
 */
public class Select24HourClockTime extends Select {
  /**
   * Formats for the option values and display values
   */
  public static final SimpleDateFormat VALUE_OPTION = new SimpleDateFormat("HHmm");
  /**
   * SimpleDateFormat is not thread-safe and these instances are shared statics across all
   * settings, so both are used only while holding VALUE_OPTION's lock.
   */
  public static final SimpleDateFormat DISPLAY_OPTION = new SimpleDateFormat("h:mm a");

  public Select24HourClockTime(Configuration config) {
    super(config);
  }

  /**
   * 
   * @see com.bralatix.settings.Select#getSelectEditor(SettingContainer)
   */
  @Override
  protected SingleSelectEditor getSelectEditor(SettingContainer container) {
    String type = SimpleProperties.loadString(getConfiguration(), "selecttype", DEFAULT_TYPE);
    Object selected;

    // The multi-select editors are cast to SingleSelectEditor below, so they must be subclasses of
    // it or the cast fails.
    if (TYPE_MULTI.equals(type)) {
      // do we support store availability?
      if (SimpleProperties.loadBoolean(this.getConfiguration(), "support_store_available", false)) {
        selected = new MultiSelectEditor2(container, this);
      } else {
        selected = new MultiSelectEditor(container, this);
      }
    } else {
      // use single select
      selected = new SingleSelectEditor(container, this);
    }

    // determine the times to use
    loadStandardTimeOptions((SingleSelectEditor) selected, container.getContext().getTodaysDate());

    return (SingleSelectEditor) selected;
  }

  /**
   * Loads the half-hour times of the day into the select editor.
   *
   * @param selected The editor to load.
   * @param today The current date
   */

  protected void loadStandardTimeOptions(SingleSelectEditor selected, Date today) {
    // The calendar starts from today so each option is a real time on the current date; only hour
    // and minute are changed.
    Calendar cal = DateFormats.getGregorianCalendar();
    cal.setTime(today);

    // Produces 48 options, 00:00 through 23:30, e.g. value "1330" with display "1:30 PM".
    for (int hr = 0; hr < 24; hr++) {
      cal.set(Calendar.HOUR_OF_DAY, hr);
      for (int min = 0; min < 2; min++) {
        // min 0 and 1 give minutes 0 and 30; seconds and milliseconds keep today's values but are
        // not formatted.
        cal.set(Calendar.MINUTE, 30 * min);
        Date cur = cal.getTime();
        String value;
        String display;
        synchronized (VALUE_OPTION) {
          value = VALUE_OPTION.format(cur);
          display = DISPLAY_OPTION.format(cur);
        }
        selected.addOption(value, display);
      }
    }
  }
}
