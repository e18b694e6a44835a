/*
 * Renders a month-grid date-picker dialog. The constructor reads the shown month and year, an
 * optional selected date and an optional minimum date in MM/dd/yyyy form from the URL. generate
 * applies a prev, next or jump trigger through process and then display writes the grid through
 * the calendarDialog template. Months are 0-based Calendar values, and -1 marks a value that is
 * unset or failed to parse. isOK compares dates with the minimum, which marks earlier days invalid
 * and hides the previous-month control.
 */
package com.bralatix.view.modern;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.modern.html.calendarDialog;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ModernCalendar extends TractionView
{
  public static final String FORM_DATE = "date";
  public static final String FORM_MIN_DATE = "mindate";
  public static final String FORM_MONTH = "mon";
  public static final String FORM_DAY = "day";
  public static final String FORM_YEAR = "year";
  public static final String FORM_SEL_MONTH = "monsel";
  public static final String FORM_SEL_YEAR = "yearsel";
  public static final String FORM_DIALOG_NAME = "dialogname";

  public static final String TRIGGER_PREV = "prev";
  public static final String TRIGGER_NEXT = "next";
  public static final String TRIGGER_JUMP = "jump";

  /**
   * Pattern shared by parsing the date and mindate parameters and formatting today's date.
   */
  private final DateFormat df = DateFormats.getDateFormat("MM/dd/yyyy");
  private final CTractionUrl url;
  private final GregorianCalendar today;
  private final int todaymonth;
  private final int todayyear;
  private final int todayday;
  private int month;
  private int year;
  private final String mindate;
  private final String date;

  /**
   * Stay -1 when no date is given or it fails to parse, so bgcolor never highlights a selection.
   */
  private int selmonth = -1;
  private int selyear = -1;
  private int selday = -1;
  
  /**
   * When absent, -1 makes isOK accept every date, because any real year differs from -1.
   */
  private int minmonth = -1;
  private int minyear = -1;
  private int minday = -1;
  
  public ModernCalendar(ViewAssembly assembly)
  {
    super(assembly);

    url = context.getUrl();
    today = DateFormats.getGregorianCalendar();
    todaymonth = today.get(Calendar.MONTH);
    todayday = today.get(Calendar.DAY_OF_MONTH);
    todayyear = today.get(Calendar.YEAR);

    // A missing or non-numeric value leaves -1, which makes display fall back to the current
    // month.
    month = parseInt(url.getParameter(FORM_MONTH), -1);
    year = parseInt(url.getParameter(FORM_YEAR), -1);

    date = url.getParameter(FORM_DATE);

    if (date != null)
    {
      try
      {
        Calendar sel = DateFormats.getGregorianCalendar();
        // On a parse failure a warning is logged and the selection fields keep -1.
        sel.setTime(df.parse(date));
        selmonth = sel.get(Calendar.MONTH);
        selday = sel.get(Calendar.DAY_OF_MONTH);
        selyear = sel.get(Calendar.YEAR);
      }
      catch (ParseException e)
      {
        Debug.logWarning(Debug.view, e, "Failed to parse date " + date);
      }
    }

    mindate = url.getParameter(FORM_MIN_DATE);

    if (mindate != null)
    {
      try
      {
        Calendar min = DateFormats.getGregorianCalendar();
        min.setTime(df.parse(mindate));
        minmonth = min.get(Calendar.MONTH);
        minday = min.get(Calendar.DAY_OF_MONTH);
        minyear = min.get(Calendar.YEAR);
      }
      catch (ParseException e)
      {
        Debug.logWarning(Debug.view, e, "Failed to parse mindate " + mindate);
      }
    }

  }

  public void process(String trigger) throws IOException
  {
    // Next and prev wrap across year ends: month 11 goes to 0 with year+1, and month 0 goes to 11
    // with year-1. Jump keeps the current value for any missing or invalid field.
    if (TRIGGER_NEXT.equals(trigger))
    {
      month++;
      if (month > 11)
      {
        month = 0;
        year++;
      }
    }
    else if (TRIGGER_PREV.equals(trigger))
    {
      month--;
      if (month < 0)
      {
        month = 11;
        year--;
      }
    }
    else if (TRIGGER_JUMP.equals(trigger))
    {
      month = parseInt(url.getParameter(FORM_SEL_MONTH), month);
      year = parseInt(url.getParameter(FORM_SEL_YEAR), year);
    }
  }

  /**
   * Returns def for null or unparseable input instead of throwing.
   */
  private final static int parseInt(String val, int def)
  {
    try
    {
      return (val != null) ? Integer.parseInt(val) : def;
    }
    catch (NumberFormatException e)
    {
      return def;
    }
  }

  /**
   * Maps Calendar day constants to 0 (Sunday) through 6 (Saturday); any other value gives 0.
   */
  private final static int skip(int dayOfWeek)
  {
    switch(dayOfWeek)
    {
      case Calendar.SUNDAY: return 0;
      case Calendar.MONDAY: return 1;
      case Calendar.TUESDAY: return 2;
      case Calendar.WEDNESDAY: return 3;
      case Calendar.THURSDAY: return 4;
      case Calendar.FRIDAY: return 5;
      case Calendar.SATURDAY: return 6;
    }
    return 0;
  }

  private final String bgcolor(int m, int d, int y)
  {
    // Today's shade takes precedence when today is also the selected date.
    if (d == todayday && m == todaymonth && y == todayyear)
    {
      return "bgcolor=\"#EEEEEE\"";
    }
    else if (d == selday && m == selmonth && y == selyear)
    {
      return "bgcolor=\"#EEAAAA\"";
    }
    return "";
  }

  public void display(PrintWriter out) throws IOException
  {
    GregorianCalendar cal;

    // Both values set shows that month starting at day 1; otherwise the current month is shown and
    // month/year are filled from it.
    if (month != -1 && year != -1)
    {
      cal = DateFormats.getGregorianCalendar();
      cal.set(year, month, 1);
    }
    else
    {
      cal = DateFormats.getGregorianCalendar();
      cal.set(Calendar.DAY_OF_MONTH, 1);
      month = cal.get(Calendar.MONTH);
      year = cal.get(Calendar.YEAR);
    }

    String [] weekdays =
      {
        i18n.core("Sunday_one_letter", "S"),
        i18n.core("Monday_one_letter", "M"),
        i18n.core("Tuesday_one_letter", "T"),
        i18n.core("Wednesday_one_letter", "W"),
        i18n.core("Thursday_one_letter", "T"),
        i18n.core("Friday_one_letter", "F"),
        i18n.core("Saturday_one_letter", "S")
      };
    
    // Month names for the locale named by core_locale, indexed by the 0-based month.
    String[] months = (new DateFormatSymbols(new Locale(i18n.core("core_locale")))).getMonths();
    String todaysdate = df.format(today.getTime());

    String dialogname = url.getParameter(FORM_DIALOG_NAME);
      
    String title = dialogname;
    
    if (StringUtils.isBlank(title))
    {
      title = i18n.core("calendar_dialog_default_title", "Choose a Date");
    }

    
    calendarDialog cd = new calendarDialog();
    cd.writeOpen(out, title, StringUtils.defaultString(dialogname), 
            String.valueOf(month), String.valueOf(year), 
            todaysdate);
    
    if (date != null)
    {
      cd.writeDate(out, date);
    }
    
    if (mindate != null)
    {
      cd.writeMinDate(out, mindate);
    }
    cd.writeAfterDates(out);

    
    if(showPrevMonth(month, year))
    {
      cd.writePrevMonth(out);
    }
    cd.writeAfterPrevMonth(out, months[month], String.valueOf(year));

    // offset is the locale's first weekday, and skip is the count of empty leading cells. With
    // Monday first (offset 1) and a month starting on Sunday (0), skip = (0 - 1 + 7) % 7 = 6. The
    // header columns are rotated by the same offset.
    int offset = skip(cal.getFirstDayOfWeek());
    int skip = (skip(cal.get(Calendar.DAY_OF_WEEK)) - offset + 7) % 7;
    for(int i = 0; i < 7; ++i)
    {
      cd.writeWeekdayColumn(out, weekdays[(i + offset) % 7]);
    }
    cd.writeAfterWeekdayColumns(out);

    int numrows = 1;
    int curcol = 0;
    int curday = 1;
    int lastday = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

    for(int i = 0; i < skip; ++i)
    {
      ++curcol;
      cd.writeEmptyDateCell(out);
    }

    while(curday <= lastday)
    {
      // A new row starts whenever a full week of cells has been written, counting the leading
      // empty cells.
      if(curcol > 0 && curcol % 7 == 0)
      {
        cd.writeNewRow(out);
        ++numrows;
      }
      
      if (isOK(month, curday, year))
      {
        cd.writeDateCell(out, bgcolor(month, curday, year), String.valueOf(curday++));
      }
      else
      {
        cd.writeInvalidDateCell(out, bgcolor(month, curday, year), String.valueOf(curday++));
      }
      ++curcol;
    }

    // Pads the last week to seven cells; beginfill 0 means the row is already full.
    int beginfill = curcol % 7;
    if(beginfill > 0)
    {
      for(int i = beginfill; i < 7; ++i)
      {
        cd.writeEmptyDateCell(out);
      }
    }
    cd.writeAfterDateRows(out);

    // Blank spacer rows pad the grid to six rows, the most any month can need.
    if(numrows < 6)
    {
      for(int i = numrows; i < 6; ++i)
      {
        cd.writeBlankSpacerRow(out);
      }
    }
    cd.writeAfterBlankSpacerRow(out);

    for(int i = 0; i < 12; ++i)
    {
      cd.writeMonth(out, String.valueOf(i), sel(i == month), months[i]);
    }
    cd.writeAfterMonths(out);

    this.writeYearOptions(cd, out);
    cd.writeAfterYears(out);
  }

  private final String sel(boolean b)
  {
    return b ? " selected" : "";
  }

  private void writeYearOptions(calendarDialog cd, PrintWriter out)
  {
    // The year list ends at the later of the current year and the shown year, so a future shown
    // year stays selectable.
    int curyear = today.get(Calendar.YEAR);
    if (year > curyear)
    {
      curyear = year;
    }
    writeYearOptions(cd, out, year, curyear);
  }

  private void writeYearOptions(calendarDialog cd, PrintWriter out, int select, int curyear)
  {
    Calendar c = DateFormats.getGregorianCalendar();
    // The list starts at the journal's first entry year; a shown year before it has no selected
    // option.
    c.setTime(context.getJournal().getFirstEntryDate());
    int start = c.get(Calendar.YEAR);
    int stop = curyear;
    for (int i = start; i <= stop; i++)
    {
      cd.writeYear(out, sel(i == select), String.valueOf(i));
    }
  }

  public void generate() throws IOException
  {
    String trigger = context.getFormParser().findTrigger();

    if (trigger != null)
    {
      process(trigger);
    }

    display(context.getWriter());
  }

  public int getVolumeIndex()
  {
    return 0;
  }
  
  /**
   * Checks the last day of the previous month: subtracting one day from the 1st of month gives it,
   * and it rolls across year ends.
   */
  public boolean showPrevMonth(int month, int year)
  {
    Calendar check = DateFormats.getGregorianCalendar();
    check.set(Calendar.MONTH, month);
    check.set(Calendar.DAY_OF_MONTH, 1);
    check.set(Calendar.YEAR, year);
    check.add(Calendar.DAY_OF_MONTH, -1);
    
    return isOK(check.get(Calendar.MONTH), check.get(Calendar.DAY_OF_MONTH), check.get(Calendar.YEAR));
  }
  
  public boolean isOK(int month, int day, int year)
  {
    // Compares (year, month, day) in order, and is true when the date is on or after the minimum
    // date.
    return (year >= minyear) &&
           (year != minyear || month >= minmonth) &&
           (year != minyear || month != minmonth || day >= minday);
  }
}
