/*
 * Provides a single-choice setting whose options are time zones. getEditor creates a
 * TimeZoneEditor, binds it to this setting and fills its options. loadOptions takes each available
 * zone except those whose ID starts with "Etc/", measures each zone's offset from GMT at the
 * current instant and labels it. The zones are added sorted by that offset and then by label; each
 * option's stored value is the zone ID, and its label reads like "GMT+05:30 · long name · ID".
 * getHardCodedDefault resolves the "timezone" default property, or the JVM default zone when that
 * property is absent, and returns the resolved zone's ID.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.settings.Select;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class TimeZoneSelect extends Select
{
	public TimeZoneSelect()
	{
	}

	@Override
	public SettingEditor getEditor(SettingContainer container)
	{
		TimeZoneEditor ret = new TimeZoneEditor();
		ret.init(this);
		ret.loadOptions(getConfiguration(), "options");
		return ret;
	}

	public static class TimeZoneEditor extends Select.SingleSelectEditor
	{
		private static final String ETC_TIME_ZONE_ID_PREFIX = "Etc/";

		public TimeZoneEditor()
		{
		}

		/**
		 * Builds the label from an offset in minutes. For -330 the sign is "-" and the magnitude
		 * 330 gives 330/60 = 5 and 330%60 = 30, so the label starts "GMT-05:30". The long name is
		 * the daylight or standard form, chosen by whether the zone is in daylight time at now, in
		 * the thread's locale. Underscores in the ID become spaces.
		 */
		private static final String getWrapperDisplayText(TimeZone zone, int digits, long now, NumberFormat twodigits)
		{
			StringBuilder value = new StringBuilder("GMT");
			if (digits >= 0)
			{
				value.append("+");
			}
			else
			{
				value.append("-");
				// Working on the magnitude keeps both parts positive; -330/60 and -330%60 would be
				// -5 and -30 and would format with their own minus signs.
				digits = -digits;
			}
			value.append(twodigits.format((digits / 60)));
			value.append(":");
			value.append(twodigits.format((digits % 60)));
			value.append(" · ");

			value.append(zone.getDisplayName(zone.inDaylightTime(new Date(now)), TimeZone.LONG,
				ThreadLocalData.getLocale().getLocale()));
			value.append(" · ");

			value.append(StringUtil.findReplace(zone.getID(), "_", " "));

			return value.toString();
		}

		private static final NumberFormat timeZoneWrapperOffsetFormat()
		{
			// A fixed two-digit pattern rather than the current locale's default formatter.
			return new DecimalFormat("00");
		}

		private static final TimeZoneWrapper createTimeZoneWrapper(TimeZone zone, long now)
		{
			return createTimeZoneWrapper(zone, now, timeZoneWrapperOffsetFormat());
		}

		private static final TimeZoneWrapper createTimeZoneWrapper(TimeZone zone, long now, NumberFormat offsetFormat)
		{
			// getOffset at now includes any daylight saving in effect at that instant, so a zone's
			// sort position can change across the year; 19800000 ms becomes 330.
			int offset = zone.getOffset(now) / 60000; // 60000 is ms per minute
			return new TimeZoneWrapper(zone, offset, getWrapperDisplayText(zone, offset, now, offsetFormat));
		}

		@Override
		public String getHardCodedDefault(GetProperty defStore)
		{
			String zoneID = SimpleProperties.loadString(defStore, "timezone", null);

			long now = System.currentTimeMillis();
			TimeZoneWrapper zone;
			if (zoneID != null)
			{
				// TimeZone.getTimeZone falls back to GMT for an ID it does not know, so the
				// returned name may differ from the stored property.
				zone = createTimeZoneWrapper(TimeZone.getTimeZone(zoneID), now);
			}
			else
			{
				zone = createTimeZoneWrapper(TimeZone.getDefault(), now);
			}
			return zone.name();
		}

		@Override
		public Select.SingleSelectEditor loadOptions(GetProperty get, String property)
		{
			long now = System.currentTimeMillis();

			NumberFormat twodigits = timeZoneWrapperOffsetFormat();
			ArrayList<TimeZoneWrapper> zonelist = new ArrayList<TimeZoneWrapper>();
			String[] zones = TimeZone.getAvailableIDs();
			for (String id : zones)
			{
				TimeZone zone = TimeZone.getTimeZone(id);
				if (!StringUtils.startsWith(zone.getID(), ETC_TIME_ZONE_ID_PREFIX))
				{
					zonelist.add(createTimeZoneWrapper(zone, now, twodigits));
				}
			} // for

			Collections.sort(zonelist);

			Iterator<TimeZoneWrapper> zoneiter = zonelist.iterator();
			while (zoneiter.hasNext())
			{
				TimeZoneWrapper cur = zoneiter.next();
				options_.add(new Select.Option(cur.name(), cur.displayText()));
			}

			return this;
		}
	}

	private static final class TimeZoneWrapper implements Comparable<TimeZoneWrapper>
	{
		private final TimeZone zone;
		private final String displayText;
		private final int offset;

		private TimeZoneWrapper(TimeZone zone, int offset, String displayText)
		{
			this.zone = zone;
			this.offset = offset;
			this.displayText = displayText;
		}

		public final String displayText()
		{
			return displayText;
		}

		public final String name()
		{
			return zone.getID();
		}

		/**
		 * When offsets differ, the result is -1 or 1 from a direct comparison rather than a
		 * subtraction; equal offsets fall back to comparing the labels, ignoring case.
		 */
		@Override
		public final int compareTo(TimeZoneWrapper other)
		{
			// compare first by offset, then by display name
			if (offset == other.offset)
			{
				return String.CASE_INSENSITIVE_ORDER.compare(displayText, other.displayText);
			}
			return offset < other.offset ? -1 : 1;
		}

		@Override
		public final String toString()
		{
			return name() + "(" + displayText() + ")";
		}

		@Override
		public final boolean equals(Object other)
		{
			if (other instanceof TimeZoneWrapper)
			{
				return zone.equals(((TimeZoneWrapper)other).zone);
			}
			return false;
		}

		@Override
		public final int hashCode()
		{
			return zone.hashCode();
		}
	} // end private static class "TimeZoneWrapper"
} // end "TimeZoneSelect"
