/*
 * Turns time amounts into short localized strings such as "1hr 2min 3s", plus decimal nanosecond
 * and throughput strings. Callers supply per-unit amounts through Values and unit sizes, rounding
 * and zero display through Options. The Values/Options overload multiplies each amount by its unit
 * size in milliseconds, rounds the total to the chosen unit and breaks it into whole units from
 * largest to smallest. Labels come from i18n.core under "short_duration_format_" plus the unit,
 * with the unit text as fallback. All arrays index units in the order ms, s, min, hr, d, wk, yr,
 * matching SupportedTimeUnit ordinals.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.time.Duration;

import org.apache.commons.lang3.StringUtils;

public final class DurationFormats {
	
	public enum SupportedTimeUnit {
		MILLISECOND,
		SECOND,
		MINUTE,
		HOUR,
		DAY,
		WEEK,
		YEAR;
		
		/**
		 * Ordinals match the array positions used throughout, so an index read from properties
		 * maps straight to a unit; out-of-range values, including -1, give defaultValue.
		 */
		public static final SupportedTimeUnit fromOrdinal(int ordinal, SupportedTimeUnit defaultValue) {
			if(ordinal>=0 && ordinal<SupportedTimeUnit.values().length)
				return SupportedTimeUnit.values()[ordinal];
			else
				return defaultValue;
		}
		
		/** Maps a unit name or mnemonic (case-insensitive) to a unit. Returns defaultValue if the text is blank or there is no match.
 		 * @param unitNameOrMnemonic */
		public static final SupportedTimeUnit fromNameOrMnemonic(String unitNameOrMnemonic, SupportedTimeUnit defaultValue) {
			if(StringUtils.isBlank(unitNameOrMnemonic)) 
				return defaultValue;
			else {
				// "m" maps to MINUTE while "ms" maps to MILLISECOND; any text not listed, such as
				// "hours2", falls through to defaultValue.
				switch(unitNameOrMnemonic.toLowerCase()) {
					case("y"):
					case("yr"):
					case("yrs"):
					case("year"):
					case("years"):
						return SupportedTimeUnit.YEAR; 
					case("w"):
					case("wk"):
					case("wks"):
					case("week"):
					case("weeks"):
						return SupportedTimeUnit.WEEK; 
					case("d"):
					case("day"):
					case("days"):
						return SupportedTimeUnit.DAY; 
					case("h"):
					case("hr"):
					case("hrs"):
					case("hour"):
					case("hours"):
						return SupportedTimeUnit.HOUR; 
					case("m"):
					case("min"):
					case("mins"):
					case("minute"):
					case("minutes"):
						return SupportedTimeUnit.MINUTE; 
					case("s"):
					case("sec"):
					case("secs"):
					case("second"):
					case("seconds"):
						return SupportedTimeUnit.SECOND; 
					case("ms"):
					case("millis"):
					case("milliseconds"):
						return SupportedTimeUnit.MILLISECOND; 
				}
				return defaultValue;
			}
		}
	}
	
	public interface Values {
		public double getMilliseconds();
		public double getSeconds();
		public double getMinutes();
		public double getHours();
		public double getDays();
		public double getWeeks();
		public double getYears();
	}
	
	/**
	 * Reports zero for every unit, so subclasses override only the units they carry and the rest
	 * add nothing to the total.
	 */
	public static class BaseValues implements Values {
		public double getMilliseconds() { return 0d; }
		public double getSeconds() { return 0d; }
		public double getMinutes() { return 0d; }
		public double getHours() { return 0d; }
		public double getDays() { return 0d; }
		public double getWeeks() { return 0d; }
		public double getYears() { return 0d; }		
	}
	
	/**
	 * Supplies only whole milliseconds from the Duration; Duration.toMillis drops the
	 * sub-millisecond nanos.
	 */
	public static final class DurationValues extends BaseValues implements Values {
		private final Duration duration;
		public DurationValues(Duration duration) {
			this.duration = duration;
		}
		@Override public final double getMilliseconds() { return this.duration.toMillis(); }
	}
	
	/** 
	 * Use this interface to determine how the values from {@link com.bralatix.sdk.util.DurationFormats} formats output.
	 */
	public interface Options {
		
		/** Determines the hours per day that will be used to normalize values in a time duration.  */
		public int getHoursPerDay();
		/** Determines the days per week that will be used to normalize values in a time duration.  */
		public int getDaysPerWeek();
		/** Determines the weeks per year that will be used to normalize values in a time duration.  */
		public int getWeeksPerYear();
		
		/**
		 * Represents the smallest unit of time that will be included in the construction of the time duration;
		 * the total is rounded to this unit.
		 */
		public SupportedTimeUnit getHighestResolutionUnit();

		/**
		 * When true, a result that would be empty is shown as "0" with a unit label instead of an
		 * empty string.
		 */
		public boolean showZero();
	}
	
	/**
	 * Reads each unit amount from the property keys "millis" through "years", treating missing
	 * keys as zero.
	 */
	public static class GetPropertyValues implements Values {

		protected final GetProperty props;
		
		public GetPropertyValues(GetProperty props) {
			this.props = props;
		}
		@Override public double getMilliseconds() { return SimpleProperties.loadDouble(props, "millis", 0D); }
		@Override public double getSeconds() { return SimpleProperties.loadDouble(props, "seconds", 0D); }
		@Override public double getMinutes() { return SimpleProperties.loadDouble(props, "minutes", 0D); }
		@Override public double getHours() { return SimpleProperties.loadDouble(props, "hours", 0D); }
		@Override public double getDays() { return SimpleProperties.loadDouble(props, "days", 0D); }
		@Override public double getWeeks() { return SimpleProperties.loadDouble(props, "weeks", 0D); }
		@Override public double getYears() { return SimpleProperties.loadDouble(props, "years", 0D); }
	}
	
	/**
	 * Reads options from properties; the "taskEffort" flag switches the defaults from calendar
	 * sizes to the journal's effort settings and changes the default rounding unit.
	 */
	public static class GetPropertyOptions implements Options {

		protected final Context context;
		protected final GetProperty props;
		
		public GetPropertyOptions(Context context, GetProperty props) {
			this.context = context;
			this.props = props;
		}
		
		@Override
		public int getHoursPerDay() {
			return SimpleProperties.loadInt(this.props, "hoursPerDay", DurationFormats.getDurationFormatDefaultHoursPerDay(this.context, this.isForTaskEffort()));
		}
		
		@Override
		public int getDaysPerWeek() {
			return SimpleProperties.loadInt(this.props, "daysPerWeek", DurationFormats.getDurationFormatDefaultDaysPerWeek(this.context, this.isForTaskEffort()));
		}
		
		@Override
		public int getWeeksPerYear() {
			return SimpleProperties.loadInt(this.props, "weeksPerYear", DurationFormats.getDurationFormatDefaultWeeksPerYear(this.context, this.isForTaskEffort()));
		}
		
		@Override
		public SupportedTimeUnit getHighestResolutionUnit() {
			// Precedence is: a valid "highestResolutionIndex" ordinal, then a "roundUnits" name or
			// mnemonic, then MINUTE for task effort or MILLISECOND otherwise; the -1 default makes
			// fromOrdinal return null to reach the later steps.
			SupportedTimeUnit tu = SupportedTimeUnit.fromOrdinal(SimpleProperties.loadInt(props, "highestResolutionIndex", -1), null);
			if(tu==null) {
				String roundUnits = SimpleProperties.loadString(props, "roundUnits"); 
				if(StringUtils.isBlank(roundUnits)) {
					if(this.isForTaskEffort()) {
						return SupportedTimeUnit.MINUTE;
					}
					else {
						return SupportedTimeUnit.MILLISECOND;
					}
				}
				else {
					// Unrecognized text falls back to MILLISECOND, whose ordinal 0 makes
					// getFormattedDuration skip rounding.
					return SupportedTimeUnit.fromNameOrMnemonic(roundUnits, SupportedTimeUnit.MILLISECOND);
				}
			}
			else {
				return tu;
			}
		}
		@Override public boolean showZero() { return SimpleProperties.loadBoolean(props, "showZero", false); }
		protected boolean isForTaskEffort() { return SimpleProperties.loadBoolean(this.props, "taskEffort", false); }
	}
	
	//order : ms,s,min,hrs,d,wks,yr
	private static final long[] DURATION_MS = new long[] { 1, 1000, 60*1000, 60*60*1000, 24*60*60*1000, 7*24*60*60*1000, 365L*24*60*60*1000 };
	/**
	 * Fallback labels parallel to DURATION_MS; the year entry there needs 365L because 365 days in
	 * milliseconds, 31,536,000,000, exceeds the int range.
	 */
	private static final String[] DURATION_UNITS = new String[] { "ms", "s", "min", "hr", "d", "wk", "yr" };
	
 	/**
 	 * Task effort reads its default from the journal properties; otherwise a calendar day of 24
 	 * hours is used.
 	 */
 	public static final int getDurationFormatDefaultHoursPerDay(Context context, boolean isForTaskEffort) {
 		if(isForTaskEffort) {
 			return SimpleProperties.loadInt(context.getJournal().getJournalProperties(), "effort_duration_default_hours_per_day");
 		}
 		else {
 			return 24;
 		}
 	}
 	
 	public static final int getDurationFormatDefaultDaysPerWeek(Context context, boolean isForTaskEffort) {
 		if(isForTaskEffort) {
 			return SimpleProperties.loadInt(context.getJournal().getJournalProperties(), "effort_duration_default_days_per_week");
 		}
 		else {
 			return 7;
 		}
 	}
 	
 	public static final int getDurationFormatDefaultWeeksPerYear(Context context, boolean isForTaskEffort) {
 		if(isForTaskEffort) {
 			return SimpleProperties.loadInt(context.getJournal().getJournalProperties(), "effort_duration_default_weeks_per_year");
 		}
 		else {
 			return 52;
 		}
 	}

	/**
	 * Reads every amount and size first, then delegates to the array overload with index 6 so
	 * years are the largest unit considered.
	 */
	public static final String getFormattedDuration(Values values, Options options) {
		double millis = values.getMilliseconds();
		double seconds = values.getSeconds();
		double minutes = values.getMinutes();
		double hours =  values.getHours();
		double days = values.getDays();
		double weeks =  values.getWeeks();
		double years = values.getYears();
		int hoursPerDay = options.getHoursPerDay();
		int daysPerWeek = options.getDaysPerWeek();
		int weeksPerYear = options.getWeeksPerYear();
		         
		//order : ms,s,min,hrs,d,wks,yr
		double[] times = new double[] { millis, seconds, minutes,  hours,  days, weeks, years };
		// Day, week and year sizes depend on the options: with 8 hours per day and 5 days per
		// week, a day is 28,800,000 ms and a week 144,000,000 ms.
		long[] sizes = new long[] { 1l, 1000l, 60l*1000l, 60l*60l*1000l, (1000l*60l*60l*hoursPerDay), (1000l*60l*60l*hoursPerDay*daysPerWeek),  (1000l*60l*60l*hoursPerDay*daysPerWeek*weeksPerYear) };
		// These entries serve both as i18n key suffixes and as fallback text when no translation
		// exists.
		String[] units = new String[] { "ms", "s", "min_shorter", "hr_shorter", "d", "wk", "yr" };
		// The highest resolution unit's ordinal becomes the rounding index, so MILLISECOND means
		// no rounding.
		return DurationFormats.getFormattedDuration(times, times.length-1, sizes, units, options.getHighestResolutionUnit().ordinal(), options.showZero());
	}
	 
	 public static final String getFormattedDuration(double[] times) {
		 return getFormattedDuration(times,times.length-1);
	 }
	 
	 public static final String getFormattedDuration(double[] times, int indexFinestResolution) {
		 return getFormattedDuration(times,indexFinestResolution,DURATION_MS);
	 }
	 
	 public static final String getFormattedDuration(double[] times, int indexFinestResolution, long[] unitSizes) {
		 return getFormattedDuration(times, indexFinestResolution, unitSizes, DURATION_UNITS);
	 }
	 
	 public static final String getFormattedDuration(double[] times, int indexFinestResolution, long[] unitSizes,String[] units) {
		 
		 long total = 0;
		 for(int i=0;i<times.length;i++) {
			 // Fractional amounts contribute exactly as far as the product allows, e.g. 1.5 hours
			 // adds 5,400,000 ms; the compound assignment truncates each product to a long.
			 total += (times[i]*unitSizes[i]);
		 }
		 
		 return DurationFormats.getFormattedDuration(total, indexFinestResolution, unitSizes, units);
	 }
	 
	 public static final String getFormattedDuration(double[] times, int indexFinestResolution, long[] unitSizes, String[] units, int indexRoundedResolution) {
		 return DurationFormats.getFormattedDuration(times, indexFinestResolution, unitSizes, units, indexRoundedResolution, true);
	 }
	 
	 public static final String getFormattedDuration(double[] times, int indexRoundedResolution, boolean showZero) {
		 return DurationFormats.getFormattedDuration(times,times.length-1,DURATION_MS, DURATION_UNITS, indexRoundedResolution, showZero);
	 }
	 
	 
	 public static final String getFormattedDuration(double[] times, int indexFinestResolution, long[] unitSizes,String[] units, int indexRoundedResolution, boolean showZero) {
		 
		 // no rounding, just reformat correctly
		 if(indexRoundedResolution<=0) {
			 String plain = DurationFormats.getFormattedDuration(times, indexFinestResolution, unitSizes, units);
			 if(plain.isEmpty() && showZero) {
				 return String.valueOf(0) + i18n.core("short_duration_format_"+units[0], units[0]);
			 }
			 return plain;
		 }
		 
		 // round number off to nearest units we want to return
		 long actualTotal = 0;
		 for(int i=0;i<times.length;i++) {
			 actualTotal += (times[i]*unitSizes[i]);
		 }
		 long roundedTotal = 0l;
		 
		 long remainder = actualTotal;
		 
		 // part of the total below the rounding unit
		 for(int i=times.length-1;i>=indexRoundedResolution;i--) {
			 remainder = remainder % unitSizes[i];
		 }
		 
		 roundedTotal = actualTotal - remainder;		 
		 
		// Halves round up: 500 ms against a 1,000 ms second meets the threshold, so 90,000 becomes
		// 91,000, giving 1 minute 31 seconds.
		if(remainder>=(unitSizes[indexRoundedResolution]/2)) {
			roundedTotal = roundedTotal + unitSizes[indexRoundedResolution];
		}
		 
		 String ret = DurationFormats.getFormattedDuration(roundedTotal, indexFinestResolution, unitSizes, units);
		 if(ret.isEmpty()) {
			 if(showZero) {
				 // A zero result is labelled with the rounding unit, e.g. "0" plus the minute
				 // label, rather than milliseconds.
				 return String.valueOf(0) + i18n.core("short_duration_format_"+units[indexRoundedResolution], units[indexRoundedResolution]);
			 }
			 else {
				 return "";
			 }
		 }
		 else {
			 return ret;	 
		 }
	 }

	 
	public static final String getFormattedDuration(final Duration duration) {
		
		int nanos = duration.getNano();
		
		// A nano field that is a whole number of milliseconds takes the millisecond path.
		// Every other value uses the decimal nanosecond format.
		if( (nanos % 1000000) == 0) {
			return DurationFormats.getFormattedDuration(duration.toMillis());
		}
		else {
			return DurationFormats.getFormattedNanos(duration.toNanos());
		}
	 }
	 
	 public static final String getFormattedDuration(long milliseconds) {
		 return getFormattedDuration(milliseconds,DURATION_MS.length-1);
	 }
	 
	 public static final String getFormattedDuration(long milliseconds, int indexFinestResolution) {
		 return getFormattedDuration(milliseconds,indexFinestResolution,DURATION_MS);
	 }
	 
	 public static final String getFormattedDuration(long milliseconds, int indexFinestResolution, long[] unitSizes) {
		 return getFormattedDuration(milliseconds, indexFinestResolution, unitSizes, DURATION_UNITS);
	 }
	 
	 public static final String getFormattedDuration(long milliseconds, int indexFinestResolution, long[] unitSizes,String[] units) {
		 long n = 0l;
		 long remainder = 0l;
		 
		 int i;
		 // Searches from the given index downward for the largest unit with a count above zero; if
		 // none, including zero or negative totals, the result is empty.
		 for(i=indexFinestResolution;i>=0;i--) {
			 n = milliseconds / unitSizes[i];
			 if(n>0l) {
				 remainder = milliseconds % unitSizes[i];
				 break;
			 }
		 }
		 
		 if(n>0l) {
			 // Recurses on the remainder from the next smaller unit, so 3,723,000 ms gives 1 hour,
			 // then 2 minutes, then 3 seconds, separated by spaces; zero units are skipped.
			 String ret = DurationFormats.getFormattedDuration(remainder, i-1, unitSizes, units);
			 if(!ret.isEmpty()) {
				 return n + i18n.core("short_duration_format_"+units[i], units[i]) + " " + ret;
			 }
			 else { 
				 return n + i18n.core("short_duration_format_"+units[i], units[i]);
			 }
		 }
		 else {
			 return "";
		 }
		 		 
	 }
	 
	 public static final String getFormattedNanos(final long nanos) {
		 
		 // Below one microsecond the count stays whole nanoseconds; below one second it is
		 // milliseconds with three decimals.
		 if(nanos<1000l) return (nanos+"ns");
		 if(nanos<1000l*1000l*1000l) return fmt(nanos/1.0e6,"ms");
		 
		 // Long division, so the scaled value starts from whole milliseconds.
		 double time = nanos / (1000*1000);
		 
		 final String[] UNITS = new String[] { "ms", "s", "min", "hr", "days" };
		 final long[] MULTIPLE = new long[]{ 1000l, 60l, 60l, 24l };
		 
		 int unitIndex = 0;
		 // Moves up a unit while the value stays at least 1 there, stopping at days; e.g. 90,000
		 // ms becomes 90 s and then 1.5 min, printed "1.500min".
		 while( unitIndex<(UNITS.length-1) && (time/MULTIPLE[unitIndex])>=1.0) {
			 time = time/MULTIPLE[unitIndex];
			 unitIndex++;
		 }
		 return fmt(time,UNITS[unitIndex]);
	}
	
	private static String fmt(double time, String units) {
		// String.format uses the default locale, so the decimal separator follows it.
		return String.format("%.3f%s", time, units);
	}
	
	public static final String getFormattedThroughput(final long nanos) {
		// Long division yields whole microseconds per item, so anything under 1,000 ns reaches the
		// zero message.
		double time = nanos/1000;
		if(time==0) {
			return "(faster than 1 per microsecond)";
		}		 
		
		final String[] UNITS = new String[] { "/ms", "/s", "/min", "/hr" };
		final long[] MULTIPLE = new long[]{ 1000l, 1000l, 60l, 60l, 24l };
		 
		int unitIndex = 0;
		// Moves to a coarser unit while fewer than one item fits per current unit; e.g. 5,000,000
		// ns gives 5,000 microseconds, 0.2 per ms, so it moves on and prints "200.000/s". The
		// count stops at "/hr".
		while( unitIndex<(UNITS.length-1) && (((double) MULTIPLE[unitIndex]/time))<1.0) {
			 time = time/MULTIPLE[unitIndex];
			 unitIndex++;
		 }
		 return String.format("%.3f%s",((double) MULTIPLE[unitIndex]/time), UNITS[unitIndex]);
	}
	
	public static final String getDefaultFormattedDurationForMillis(Context context, GetProperty props, long millis) {
		return DurationFormats.getDefaultFormattedDuration(context, props, Duration.ofMillis(millis));
	}
	
	public static final String getDefaultFormattedDuration(Context context, GetProperty props, Duration duration) {
		return DurationFormats.getFormattedDuration(new DurationValues(duration), new GetPropertyOptions(context, props));
	}
	
	/**
	 * Anonymous BaseValues carrying only milliseconds, so all other units contribute zero.
	 */
	public static final Values getValuesForMilliseconds(long millis) {
		return new BaseValues() {
			@Override public final double getMilliseconds() { return millis; } 
		};
	}
	
}
