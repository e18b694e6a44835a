/*
 * Defines a text-area setting that holds a weekly slot: a three-letter upper-case day, a space and
 * a 24-hour time, such as "MON 15:05". The nested Data class parses that text into a Calendar day
 * code, a day name and 12- or 24-hour parts. The editor takes either the whole text or separate
 * day, hour12, minute and am form fields, and checks the result with Data.parse before storing it.
 * When the page is displayed, the editor puts the parsed parts into the template scope, falling
 * back to "SAT 00:00" when the stored text does not parse.
 */
package com.bralatix.cooccurrencereports.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.settings.TextArea;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DayAndTime extends TextArea
{	
	public DayAndTime(Configuration config)
	{
		super(config);
	}

	@Override
	public Editor getEditor(SettingContainer scontainer)
	{
		return new Editor(scontainer, this);
	}
	
	public static final class Data
	{
		/**
		 * Used with matches(), so the whole string must fit: an upper-case day only, one space,
		 * hours 00 to 23 and minutes 00 to 59, each exactly two digits; "sat 9:05" is rejected.
		 */
		private static final Pattern DAY_AND_TIME = Pattern.compile("(SUN|MON|TUE|WED|THU|FRI|SAT) (2[0-3]|[0-1][0-9]):([0-5][0-9])");
		
		private final String dayAbbr;
		private final int hour;
		private final int min;
		/**
		 * Only parse calls this, so dayAbbr is always one of the seven abbreviations the pattern
		 * allows.
		 */
		private Data(String dayAbbr, int hour, int min)
		{
			this.dayAbbr = dayAbbr;
			this.hour = hour;
			this.min = min;
		}
		
		public final int get24HourClockHour()
		{
			return hour;
		}
		
		/**
		 * Maps 0 to 12, maps 13-23 to 1-11 and leaves 1-12 unchanged; for example, 0 gives 12 AM
		 * and 15 gives 3 PM.
		 */
		public final int get12HourClockHour()
		{
			if (hour==0) return 12;
			if (hour>12)
			{
				return hour-12;
			}
			return hour;
		}
		
		public final boolean isAM()
		{
			if (hour<12) return true;
			return false;
		}
		
		public final int getMinute()
		{
			return min;
		}
		
		/**
		 * The final Saturday return also catches anything not matched above, which can only be SAT
		 * because parse admits nothing else.
		 */
		public final int getCalendarDayOfWeekCode()
		{
			if ("SUN".equals(dayAbbr)) return Calendar.SUNDAY;
			if ("MON".equals(dayAbbr)) return Calendar.MONDAY;
			if ("TUE".equals(dayAbbr)) return Calendar.TUESDAY;
			if ("WED".equals(dayAbbr)) return Calendar.WEDNESDAY;
			if ("THU".equals(dayAbbr)) return Calendar.THURSDAY;
			if ("FRI".equals(dayAbbr)) return Calendar.FRIDAY;
			return Calendar.SATURDAY;
		}
		
		public final String getDayOfWeekName()
		{
			if ("SUN".equals(dayAbbr)) return "Sunday";
			if ("MON".equals(dayAbbr)) return "Monday";
			if ("TUE".equals(dayAbbr)) return "Tuesday";
			if ("WED".equals(dayAbbr)) return "Wednesday";
			if ("THU".equals(dayAbbr)) return "Thursday";
			if ("FRI".equals(dayAbbr)) return "Friday";
			return "Saturday";
		}
		
		/**
		 * Throws IllegalArgumentException for any text the pattern rejects; callers catch it
		 * either to report an error or to fall back to a default.
		 */
		public static final Data parse(String spec)
		{
			Matcher m = DAY_AND_TIME.matcher(spec);
			if (m.matches())
			{
				return new Data(m.group(1),
						Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3)));
			}
			throw new IllegalArgumentException(
					"Could not recognize "+spec+" as a valid day/time specification."
			);
		}
	}
	
	private static class Editor extends TextArea.Editor
	{
		private Editor(SettingContainer container, Setting setting)
		{
			super(container, setting);
		}

		/**
		 * Returns true after storing, and also when the split fields are incomplete and nothing is
		 * stored; returns false with mainErrorMessage set when the text does not parse.
		 */
		public boolean process(GetProperty form, GetPutProperty store)
		{
			String newValue;
			if (SimpleProperties.loadBoolean(form, "usedefault", false))
			{
				// default
				newValue = null;
			}
			else
			{
				newValue = getValueFromComposite(form);
				if (newValue==null)
				{
					// get out and allow the user to try again.  The current page is still viable.
					return true;
				}
			}
			
			// try to parse this.
			if (newValue!=null) // note that the default is allowed to be invalid!!
			{
				try
				{
					Data.parse(newValue);
				}
				catch (IllegalArgumentException e)
				{
					mainErrorMessage = e.getMessage();
					return false;
				}
			}
			
			// A null here stands for choosing the default and is stored without being parsed.
			storeProcessedValue(form, store, newValue);
			return true;
		}

		/**
		 * The unnamed property holds the full text when it is edited directly; otherwise the parts
		 * are joined and converted to 24-hour form. For example, day MON, hour12 3, minute 5 and
		 * am false give "MON 15:05", while hour12 12 with am true gives "MON 00:05".
		 */
		private final String getValueFromComposite(GetProperty form)
		{
			// try the edit mode variable first.
			String oneValue = form.getProperty(null);
			if (oneValue!=null)
			{
				return oneValue;
			}
			
			String dayOfWeek = form.getProperty("day");
			int hour12 = SimpleProperties.loadInt(form, "hour12", -1);
			int minute = SimpleProperties.loadInt(form, "minute", -1);
			boolean AM = SimpleProperties.loadBoolean(form, "am", true);
			
			// A missing day, hour or minute (loadInt default -1) yields null, which process treats
			// as a request to try again.
			if (dayOfWeek==null || hour12<0 || minute<0)
			{
				return null;
			}
			StringBuilder spec = new StringBuilder(dayOfWeek);
			spec.append(" ");
			if (AM)
			{
				if (hour12==12)
				{
					spec.append("00");
				}
				else
				{
					if (hour12<10)
					{
						spec.append("0");
					}
					spec.append(hour12);
				}
			}
			else
			{
				int hour24;
				if (hour12==12)
				{
					hour24=12;
				}
				else
				{
					hour24=hour12+12;
				}
				spec.append(hour24);
			}
			
			spec.append(":");
			if (minute<10)
			{
				spec.append("0");
			}
			spec.append(minute);
			
			return spec.toString();
		}
		
		@Override
		public boolean modifyScope(Scope scope, GetProperty store)
		{
			if (!super.modifyScope(scope, store)) return false;
			// at this point, must add day-of-week, and hours, and minutes...
			String spec = SimpleProperties.loadString(store, null, "SAT 00:00");
			Data val;
			// The stored text may be a default that does not parse, so a failure falls back to SAT
			// 00:00 and the page still renders.
			try
			{
				val = Data.parse(spec);
			}
			catch (IllegalArgumentException e)
			{
				val = Data.parse("SAT 00:00");
			}
			scope.setVariable("day", val.getDayOfWeekName());
			scope.setVariable("hour24", val.get24HourClockHour());
			scope.setVariable("hour12", val.get12HourClockHour());
			// The am flag goes in as text through NativeTypeConversion, while the other time parts
			// go in as ints.
			scope.setVariable("am", NativeTypeConversion.booleanToString(val.isAM())); 
			scope.setVariable("minute", val.getMinute());
			return true;
		}
	}
}
