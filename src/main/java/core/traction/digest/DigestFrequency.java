/*
 * Lists when a digest is sent: on a single day of the week, every day, on weekdays or on weekends.
 * The first seven constants follow java.util.Calendar order, so a constant's ordinal plus 1 equals
 * its Calendar DAY_OF_WEEK value, which matchesDay relies on. The ordinal is also the code read by
 * fromCode and the suffix of the display-name key.
 */
package core.traction.digest;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import java.util.Calendar;
import java.util.Date;

public enum DigestFrequency
{
	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, EVERYDAY, WEEKDAYS, WEEKENDS;

	public static final DigestFrequency fromCode(int code)
	{
		return fromCode(code, null);
	}

	/**
	 * Looks up by ordinal; a code outside 0 to 9 returns defaultValue, which the one-argument form
	 * sets to null.
	 */
	public static final DigestFrequency fromCode(int code, DigestFrequency defaultValue)
	{
		for (DigestFrequency value : values())
		{
			if (value.ordinal() == code) return value;
		}
		return defaultValue;
	}

	public static final DigestFrequency forDayOfWeek(Date date)
	{
		return forDayOfWeek(DateFormats.getGregorianCalendar(date));
	}

	public static final DigestFrequency forDayOfWeek(Calendar calendar)
	{
		switch (calendar.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.MONDAY:
				return MONDAY;
			case Calendar.TUESDAY:
				return TUESDAY;
			case Calendar.WEDNESDAY:
				return WEDNESDAY;
			case Calendar.THURSDAY:
				return THURSDAY;
			case Calendar.FRIDAY:
				return FRIDAY;
			case Calendar.SATURDAY:
				return SATURDAY;
			// Any unexpected value is treated as Sunday.
			default:
				// pass through (shouldn't get here)
			case Calendar.SUNDAY:
				return SUNDAY;
		}
	}

	public final String getDisplayName()
	{
		// For example, EVERYDAY gives the key digest_frequency_7.
		return i18n.core("digest_frequency_" + ordinal());
	}

	public static final boolean isWeekday(int dayOfWeek)
	{
		// Only Saturday and Sunday are rejected, so any other int, even one outside 1 to 7, counts
		// as a weekday.
		switch (dayOfWeek)
		{
			case Calendar.SATURDAY:
			case Calendar.SUNDAY:
				return false;
			default:
				return true;
		}
	}

	public final boolean matchesDay(int dayOfWeek)
	{
		switch (this)
		{
			case WEEKDAYS:
				if (!isWeekday(dayOfWeek))
				{
					Debug.digest.println(" Not a weekday");
					return false;
				}
				break;
			case WEEKENDS:
				if (isWeekday(dayOfWeek))
				{
					Debug.digest.println(" Not a weekend");
					return false;
				}
				break;
			case SUNDAY:
			case MONDAY:
			case TUESDAY:
			case WEDNESDAY:
			case THURSDAY:
			case FRIDAY:
			case SATURDAY:
				// Calendar day numbers start at 1 for Sunday
				if (dayOfWeek != this.ordinal() + 1)
				{
					Debug.digest.println(" Not the right day");
					return false;
				}
				break;
			case EVERYDAY:
			default:
				break;
		}
		return true;
	}
}
