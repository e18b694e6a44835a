/*
 * Turns free-form date text into a url date string in two phases. parse splits the text into at
 * most five numeric or alphabetic parts and pulls out any hh:mm[:ss] piece. It then fills the
 * weekday, day, month, year and time fields from the number and kind of parts, swapping values
 * that cannot fit; -1 marks a field not given. finish fills in missing pieces from a current date,
 * a range partner or the incoming url through the shared Calendar, then formats the result. finish
 * writes back the year and day it fills in, so each parser holds the state of one date.
 */
package tsi.rs;

import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class RsDateParser
{
	/**
	 * US month and weekday names, upper-cased in the static block so input can be compared after
	 * upper-casing. Their indices follow the Calendar constants: weekdays start at Calendar.SUNDAY
	 * and months at Calendar.JANUARY.
	 */
	public static DateFormatSymbols dfs;
	public static String weekdays[];
	public static String shortWeekdays[];
	public static String months[];
	public static String shortMonths[];

	public static SimpleDateFormat urlformat() {
		return DateFormats.getUrlDateFormat();
	}

	public static SimpleDateFormat urlformat(TimeZone useZone) {
		return DateFormats.getUrlDateFormat(useZone);
	}

	/**
	 * Gets an input date in the url format and converts it so we can display
	 * it back to the user.
	 */
	public static String getDisplayText(String urldate)
	{
		// Parsing with a ParsePosition does not throw; the shown callers pass only strings that
		// finish produced.
		Date date = urlformat().parse(urldate, new ParsePosition(0));
		return DateFormats.getRsDisplayFormat().format(date);
	}
	
	/**
	 * Uses the default deserialization.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}

	char delim = '-';
	Date parsed = null;
	/**
	 * Reused by every finish call, which first sets it to the current date and then shifts or
	 * overwrites it.
	 */
	protected Calendar cal = DateFormats.getGregorianCalendar();

	/**
	 * Set by breakApart for the exact words today, yesterday and tomorrow; when one is set, finish
	 * ignores every other field.
	 */
	protected boolean today = false;
	protected boolean yesterday = false;
	protected boolean tomorrow = false;
	/**
	 * -1 means not given. weekday uses Calendar.DAY_OF_WEEK numbering, month is zero-based once
	 * parse returns, and parseOutTime sets hh, mm and ss together.
	 */
	int weekday = -1;
	int day = -1;
	int month = -1;
	int year = -1;
	int hh = -1;
	int mm = -1;
	int ss = -1;

	static
	{
		try {
			dfs = new DateFormatSymbols(Locale.US);
			weekdays = dfs.getWeekdays();
			shortWeekdays = dfs.getShortWeekdays();
			months = dfs.getMonths();
			shortMonths = dfs.getShortMonths();
			for (int i=0; i<weekdays.length; i++)
				weekdays[i] = weekdays[i].toUpperCase();
			for (int i=0; i<shortWeekdays.length; i++)
				shortWeekdays[i] = shortWeekdays[i].toUpperCase();
			for (int i=0; i<months.length; i++)
				months[i] = months[i].toUpperCase();
			for (int i=0; i<shortMonths.length; i++)
				shortMonths[i] = shortMonths[i].toUpperCase();
		}
		catch(RuntimeException e) {
			// Reports the failure and rethrows it, so class initialization still fails.
			Debug.reportStaticInitializerError(e);
			throw e;
		}
	}

	public RsDateParser(RsLookup lookup)
	{
		this.lookup = lookup;
	}

	RsLookup lookup;

	/**
	 * This function is called when we are all done parsing a date and have
	 * figured out all the different values for year, month, and day. We now
	 * build the url format date string from those values.
	 */
	public String finish(Date curDate, RsDateParser other, boolean isFirst)
	{
		// Relative words always count from the real clock, not from the supplied current date.
		if (today || yesterday || tomorrow)
			curDate = new Date();
		cal.setTime(curDate);

		if (Debug.rs.enabled())
			Debug.rs.println(curDate);

		if (today) {
			return RsDateParser.urlformat().format(curDate);
		}

		if (yesterday) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			Date d = cal.getTime();
			return RsDateParser.urlformat().format(d);
		}

		if (tomorrow) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			Date d = cal.getTime();
			return RsDateParser.urlformat().format(d);
		}

		// Moves within the Sunday-first week of the current date. On a Wednesday (4), Mon (2) adds
		// -2 days and Fri (6) adds 2.
		if (weekday != -1) {
			int curweekday = cal.get(Calendar.DAY_OF_WEEK);
			cal.add(Calendar.DAY_OF_MONTH, weekday - curweekday);
			Date d = cal.getTime();
			if (Debug.rs.enabled())
				Debug.rs.println(d);
			return RsDateParser.urlformat().format(d);
		}

		// A missing year comes from the range partner when there is one, otherwise from the
		// incoming url's sdate, otherwise from the current date.
		if (year == -1)
		{
			if (other != null) {
				if (other.year != -1)
					cal.set(Calendar.YEAR, other.year);
				// The start of a range whose month and day fall after the end's goes back one
				// year. For "Dec 20 - Jan 5" with the end in 2024, the start lands in 2023.
				if (isFirst && (month > other.month ||
								(month == other.month && day > other.day))) {
					cal.add(Calendar.YEAR, -1);
				}
				year = cal.get(Calendar.YEAR);
			}
			else {
				String sdate = lookup.incoming.getSdate();
				if (sdate == null)
					year = cal.get(Calendar.YEAR);
				else {
					try {
						Date curSdate = RsDateParser.urlformat().parse(sdate);
						Calendar curcal = DateFormats.getGregorianCalendar();
						curcal.setTime(curSdate);
						year = curcal.get(Calendar.YEAR);
					}
					catch(ParseException xcp) {
						year = cal.get(Calendar.YEAR);
					}
				}
			}
		}

		// Only a lone date sets the view size: month view when neither a day nor a time was given,
		// day view otherwise.
		if (other == null) {
			if (day == -1 && hh == -1)
				lookup.defaultViewSize = "Month";
			else
				lookup.defaultViewSize = "Day";
		}

		// A date needs at least a month or a time; a bare day or year cannot be placed.
		if (month == -1 && hh == -1) {
			throw new RsSyntaxException(lookup.formatXcp("Invalid date."));
		}

		if (month != -1) {
			// Two-digit years map into a fixed window: 99 becomes 1999, 51 becomes 1951, 50
			// becomes 2050 and 24 becomes 2024.
			if (year < 100) {
				if (year > 50)
					year += 1900;
				else
					year += 2000;
			}

			// A missing day makes the date cover the whole month. A lone month or a range start
			// takes the 1st; a range end takes the last day, so February 2024 ends on the 29th.
			if (day == -1) {
				if (isFirst)
					day = 1;
				else
					day = StandardDateRange.days_in_month(month, year);
			}

			// Calendar months are zero-based, the same as month here.
			cal.set(year, month, day);
		}

		Date time = cal.getTime();
		String ret = RsDateParser.urlformat().format(time);
		// A time is appended as six digits after the date, so 9:05 adds 090500.
		if (hh != -1)
			ret += digits2(hh) + digits2(mm) + digits2(ss);
		return ret;
	}

	private String digits2(int num)
	{
		// Pads only to two digits: 7 gives "07" and 12 stays "12".
		return num < 10 ? "0" + num : String.valueOf(num);
	}

	/**
	 * Removes the last part containing a colon from parts and isNumeric, shifting later parts
	 * left, and stores its hh, mm and ss. Returns the new part count. A non-numeric piece throws
	 * NumberFormatException, which parse_ turns into a failure.
	 */
	private int parseOutTime(int numparts, String parts[], boolean isNumeric[])
	{
		// Look for a time component
		int time = -1;
		for (int i=0; i<numparts; i++) {
			if (parts[i].indexOf(':') != -1)
				time = i;
		}
		if (time != -1) {
			String timepart = parts[time];

			// remove the time component
			for (int i=time; i<numparts-1; i++) {
				parts[i] = parts[i+1];
				isNumeric[i] = isNumeric[i+1];
			}
			parts[numparts-1] = null;
			isNumeric[numparts-1] = false;

			numparts--;

			int colon1 = timepart.indexOf(':');
			int colon2 = timepart.indexOf(':', colon1+1);
			// A time with one colon leaves the seconds at 0, so "14:30" gives hh 14, mm 30 and ss
			// 0.
			hh = Integer.parseInt(timepart.substring(0, colon1));
			if (colon2 == -1) {
				mm = Integer.parseInt(timepart.substring(colon1+1));
				ss = 0;
			}
			else {
				mm = Integer.parseInt(timepart.substring(colon1+1, colon2));
				ss = Integer.parseInt(timepart.substring(colon2+1));
			}
		}    
		return numparts;
	}
    
	/**
	 * Returns true when parse_ recognised the text. A negative result means numeric day, month or
	 * year fields were assigned by position. Those fields are checked against the Calendar
	 * maximums (31 days, 12 months) and swapped into a plausible order.
	 */
	public boolean parse(String str)
	{
		int result = parse_(str);
		if (result < 0) {
			int maxday = cal.getMaximum(Calendar.DAY_OF_MONTH);
			int maxmon = cal.getMaximum(Calendar.MONTH)+1;

			// users think of month values from 1 to 12, not 0 to 11
			if (month != -1)
				month++;

			// A day above 31 must be the year. "15 Mar 2024" arrives as year 15 and day 2024, and
			// the two are swapped back.
			if (day > maxday) {
				// Switch year and day;
				int swap = year;
				year = day;
				day = swap;

				if (Debug.rs.enabled())
					Debug.rs.println("Swapped year (" + day + ") and day (" + year + ") maxday=" + maxday);
			}
			else if (month > maxday)
			{
				// Switch year, month, and day;
				int swap = year;
				// A month above 31 means year-first order. "2024/3/15" arrives as month 2024, day
				// 3 and year 15, and leaves as year 2024, month 3 and day 15.
				year = month;
				month = swap;

				swap = day;
				day = month;
				month = swap;

				if (Debug.rs.enabled())
					Debug.rs.println("Swapped month (" + year + "), day (" + month + "), and year (" + day + ")" + "  maxday=" + maxday);
			}

			// A month above 12 means day-first order, so "15/3" arrives as month 15, day 3 and
			// becomes March 15.
			if (month > maxmon) {
				// Switch month and day
				int swap = day;
				day = month;
				month = swap;

				if (Debug.rs.enabled())
					Debug.rs.println("Swapped day (" + month + ") and month (" + day + ") maxmon=" + maxmon);
			}

			// Undo the +1 we gave them before
			if (month != -1)
				month--;
		}
		// Positive results (a name alone, a time alone or a relative word) skip the swapping
		// above.
		return result != 0;
	}
	
    /**
     * Returns 0 on failure. It returns a positive count when only names or a time matched, and the
     * negated part count when numbers were assigned to fields, which tells parse to check them.
     */
    public int parse_(String str)
	{
		String parts[] = new String[5];
		boolean isNumeric[] = new boolean[5];

		// break out into parts
		int numparts = breakApart(str, parts, isNumeric);
		// A relative word skips all other parsing.
		if (today || yesterday || tomorrow)
			return numparts;
		
		// Dump out the parsed components
		if (Debug.rs.enabled())
			for (int i=0; i<parts.length; i++)
				Debug.rs.println("-" + i + "- " + parts[i] + "  " + isNumeric[i]);

		try {
			numparts = parseOutTime(numparts, parts, isNumeric);
		}
		catch(NumberFormatException e) {
			return 0;
		}

		switch(numparts)
		{
		case 0:
			// Only a time was given, such as "14:30".
			return hh != -1 ? 1 : 0;

		case 1:
			/* cannot be just 1 number. */
			if (isNumeric[0])
				return 0;

			// A single word must name a weekday or a month, such as "Fri" or "March"; when a
			// weekday matches, the month check is skipped.
			return !matchWeekdays(parts[0]) &&
				!matchMonths(parts[0]) ? 0 : numparts;

		case 2: {
			// Two parts read as month/day when both are numbers ("3/15"), as a day and a month
			// name ("15 Mar"), or as a month name and a day ("Mar 15").
			if (isNumeric[0]) {
				int value = getPartValue(0, parts, isNumeric);
				if (value == -1)
					return 0;
				if (isNumeric[1]) {
					month = value - 1;
					value = getPartValue(1, parts, isNumeric);
					if (value == -1)
						return 0;
					day = value;
					return -numparts;
				}
				else {
					day = value;
					return matchMonths(parts[1]) ? -numparts : 0;
				}
			}
			else {
				if (!matchMonths(parts[0]))
					return 0;
				if (!isNumeric[1])
					return 0;
				int value = getPartValue(1, parts, isNumeric);
				if (value == -1)
					return 0;
				day = value;
				return -numparts;
			}
		} // case 2

		case 3: {
			// Three numbers read as month, day, year, as in "3/15/2024"; parse later reorders
			// day-first or year-first values.
			if (isNumeric[0] && isNumeric[1] && isNumeric[2])
			{
				int value = getPartValue(0, parts, isNumeric);
				if (value == -1)
					return 0;
				month = value - 1;
				value = getPartValue(1, parts, isNumeric);
				if (value == -1)
					return 0;
				day = value;
				value = getPartValue(2, parts, isNumeric);
				if (value == -1)
					return 0;
				year = value;
				return - numparts;
			}

			// Which part is the month name?
			int monthIdx, dayIdx, yearIdx;
			// The position of the name picks the layout: first gives month-day-year, second
			// year-month-day, third year-day-month.
			if (!isNumeric[0]) {
				monthIdx = 0;
				dayIdx = 1;
				yearIdx = 2;
			}
			else if (!isNumeric[1]) {
				yearIdx = 0;
				monthIdx = 1;
				dayIdx = 2;
			}
			else {
				yearIdx = 0;
				dayIdx = 1;
				monthIdx = 2;
			}

			if (!isNumeric[dayIdx] || !isNumeric[yearIdx])
				return 0;

			int value = getPartValue(dayIdx, parts, isNumeric);
			if (value == -1)
				return 0;
			day = value;
			value = getPartValue(yearIdx, parts, isNumeric);
			if (value == -1)
				return 0;
			year = value;

			return matchMonths(parts[monthIdx]) ? -numparts : 0;
		} // case 3

		// Four or five parts left after the time is removed are not a date.
		default:
			return 0;
		}
	}

	/**
	 * Returns -1 for a non-numeric part or one too large for an int. Since -1 is also the unset
	 * marker, callers treat it as a failure.
	 */
	int getPartValue(int i, String parts[], boolean isNumeric[])
	{
		if (!isNumeric[i])
		   return -1;
		try {
			return Integer.parseInt(parts[i]);
		}
		catch(NumberFormatException e) {
			// Shouldn't happen, but just return -1 if we can't parse it...
			Debug.logWarning(Debug.rs, e,
							 "Failed to parse supposedly numeric value " + parts[i]);
			return -1;
		}
	}

	boolean matchWeekdays(String str)
	{
		// Short names must match exactly; full names may be given as a prefix of three or more
		// letters, such as "Wedn".
		int index = match(str, shortWeekdays, false);
		if (index != -1) {
			weekday = index;
			return true;
		}

		index = match(str, weekdays, true);
		if (index != -1) {
			weekday = index;
			return true;
		}
		else return false;
	}

	boolean matchMonths(String str)
	{
		// Sets month zero-based. "Sept" does not equal the short name SEP, but it is a prefix of
		// SEPTEMBER, giving 8.
		int index = match(str, shortMonths, false);
		if (index != -1) {
			month = index;
			return true;
		}

		index = match(str, months, true);
		if (index != -1) {
			month = index;
			return true;
		}
		else return false;
	}

	/**
	 *	This function allows them to type any portion of the weekday or
	 *	month as long as the part they give is at least 3 letters. The
	 *	minimum they need is 3 letters to avoid prefix confusions.
	 */
	int match(String str, String list[], boolean allowPrefix)
	{
		// The input is upper-cased before comparing, so case is ignored. A later entry of exactly
		// the same length overrides the first prefix match.
		if (allowPrefix) {
			if (str.length() < 3)
				return -1;

			int partial = -1;
			for (int i=0; i<list.length; i++)
				if (list[i].startsWith(str.toUpperCase())) {
					if (partial == -1)
						partial = i;
					if (list[i].length() == str.length()) {
						partial = i;
						break;
					}
				}
			return partial;
		}
		else
		{
			for (int i=0; i<list.length; i++)
				if (list[i].equals(str.toUpperCase()))
					return i;
			return -1;
		}
	}

	/**
	 * Splits a date string into numeric and non-numeric parts, returning the
	 * number of parts, or 0 if the string cannot be split into a date.
	 */
	private int breakApart(String sdt, String parts[], boolean isNumeric[])
	{
		String s;
		sdt = StringUtils.trimToEmpty(sdt);
		// Relative words are matched case-sensitively against the trimmed text and end splitting
		// at once.
		switch (sdt) {
	    case "today":
	    	today = true;
	    	return 1;

	    case "yesterday":
	    	yesterday = true;
	    	return 1;

	    case "tomorrow":
	    	tomorrow = true;
	    	return 1;

	    case "":
	    	return 0;

	   default:
	    	break;
    	}

		s = RsColonLabel.removeCharsIgnoringEscaped(sdt, '"');
	    if (s.isEmpty())
	    	return 0;

	    boolean num = Character.isDigit(s.charAt(0));
	    int cur = 0;
	    int lastoff = -1;

	    Arrays.fill(parts, null);
	    int sz = s.length();
	    int count = 0;
	    for (int i=0; i<sz; ++i)
	    	if (s.charAt(i) == '.')
	    		++count;

	    // Dots are allowed only as exactly two separators: "15.03.2024" passes, while "3.15"
	    // fails.
	    if (count != 0 && count != 2)
	    	return 0;

	    // cur indexes the part being built, and lastoff is the offset just before its first
	    // character. A part ends at a separator or where digits switch to other characters, so
	    // "15Mar2024" splits into "15", "Mar" and "2024".
	    for (int i=0; i<sz; ++i) {
	    	if (cur >= parts.length)
	    		return 0;

	    	switch(s.charAt(i)) {
	    	case ' ':
	    		// A second adjacent space only moves lastoff past itself, so no empty part is
	    		// created.
	    		if (i != 0 && s.charAt(i-1) == ' ') {
	    			/* Ignore multiple adjacent spaces */
	    			if (i + 1 < sz)
	    				num = Character.isDigit(s.charAt(i+1));
	    			++lastoff;
	    			break;
	    		}
	    		/* FALLTHROUGH */

	    	case ',':
	    	case '-':
	    	case '.':
	    	case '/':
	    		/* A trailing separator does not make a complete date */
	    		if (i == sz - 1)
	    			return 0;
	    		parts[cur] = s.substring(lastoff + 1, i);
	    		isNumeric[cur] = num;
	    		lastoff = i;
	    		if (i + 1 < sz)
	    			num = Character.isDigit(s.charAt(i+1));
	    		++cur;
	    		break;

	    	case ':':
	    		if (!num || i == 0)
	    			return 0;
	    		if (num && Character.isDigit(s.charAt(i))) {
	    			parts[cur] = s.substring(lastoff + 1, i);
	    			isNumeric[cur] = num;
	    			lastoff = i-1;
	    			num = true;
	    			++cur;
	    		}
	    		break;

	    	default:
	    		if (num) {
	    			// A switch between digits and other characters starts a new part at i without
	    			// consuming a separator.
	    			if (!Character.isDigit(s.charAt(i))) {
	    				parts[cur] = s.substring(lastoff + 1, i);
	    				isNumeric[cur] = num;
	    				lastoff = i-1;
	    				num = false;
	    				++cur;
	    			}
	    		}
	    		else
	    		{
	    			if (Character.isDigit(s.charAt(i))) {
	    				parts[cur] = s.substring(lastoff + 1, i);
	    				isNumeric[cur] = num;
	    				lastoff = i-1;
	    				num = true;
	    				++cur;
	    			}
	    		}
	    		break;
	    	}

		    // More than five parts cannot be a date.
		    if (cur >= parts.length)
		    	return 0;

	    	// The tail after the last break is rewritten on each pass, so the final part is
	    	// complete when the loop ends.
	    	parts[cur] = s.substring(lastoff + 1);
	    	isNumeric[cur] = num;
		}
		return cur + 1;
	}
}
