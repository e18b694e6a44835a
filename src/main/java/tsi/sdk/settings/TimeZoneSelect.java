/*
 * Builds a single-select of time zones for a setting. getEditor creates a TimeZoneEditor and fills
 * its options at once through loadOptions, which wraps every available zone ID except those
 * beginning with "Etc/". Each wrapper holds the zone, its UTC offset in minutes at one shared
 * instant and a label, and the list is sorted by the wrappers' ordering. Each option's value is
 * the zone ID and its label is the wrapper's text. The default is the configured "timezone" ID, or
 * the server's default zone when that is absent.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.html.SimplestSelectOption;
import com.bralatix.settings.Select;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.Strings;

public class TimeZoneSelect extends Select
{
	public static class TimeZoneEditor extends Select.SingleSelectEditor
	{
		private static final String ETC_TIME_ZONE_ID_PREFIX = "Etc/";

		public TimeZoneEditor(SettingContainer container, Setting setting)
		{
			super(container, setting);
		}

		
		/**
		 * Takes the offset in minutes and flips its sign before dividing, so the hour and minute
		 * parts are non-negative. For -330, the sign is "-", 330/60 gives "05" and 330%60 gives
		 * "30". The label becomes "GMT-05:30 · long display name · ID with underscores shown as
		 * spaces". Whether the display name is the daylight or standard form depends on whether
		 * now falls in daylight time, in the thread's locale.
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
				digits = -digits;
			}

			value.append(twodigits.format(digits / 60));
			value.append(":");
			value.append(twodigits.format(digits % 60));
			value.append(" \u00b7 ");
			value.append(zone.getDisplayName(zone.inDaylightTime(new Date(now)), TimeZone.LONG, ThreadLocalData.getLocale().getLocale()));
			value.append(" \u00b7 ");
			value.append(StringUtil.findReplace(zone.getID(), "_", " "));

			return value.toString();
		}

		
		/**
		 * The "00" pattern pads to two digits, so 5 prints as "05". loadOptions builds one
		 * instance and reuses it for every zone.
		 */
		private static final NumberFormat timeZoneWrapperOffsetFormat()
		{
			return new DecimalFormat("00");
		}

		
		private static final TimeZoneWrapper createTimeZoneWrapper(TimeZone zone, long now)
		{
			return createTimeZoneWrapper(zone, now, timeZoneWrapperOffsetFormat());
		}
		
		
		private static final TimeZoneWrapper createTimeZoneWrapper(TimeZone zone, long now, NumberFormat offsetFormat)
		{
			// getOffset(now) includes daylight saving at that instant and is in milliseconds. For
			// example, 19800000 ms divided by 60000 gives 330 minutes, so the sort order reflects
			// offsets at the moment options are loaded.
			int offset = zone.getOffset(now) / 60000;
			return new TimeZoneWrapper(zone, offset, getWrapperDisplayText(zone, offset, now, offsetFormat));
		}

		
		/**
		 * Uses the configured "timezone" value, falling back to the
		 * server's default time zone.
		 */
		@Override
		public String getHardCodedDefault(GetProperty defStore)
		{
			// TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown
			// configured ID yields "GMT". Only the wrapper's name, the zone ID, is returned.
			String zoneID = SimpleProperties.loadString(defStore, "timezone", null);
			long now = System.currentTimeMillis();
			TimeZoneWrapper zone;
			if (zoneID != null)
			{
				zone = createTimeZoneWrapper(TimeZone.getTimeZone(zoneID), now);
			}
			else
			{
				zone = createTimeZoneWrapper(TimeZone.getDefault(), now);
			}
			return zone.name();
		}

		
		@Override
		public SingleSelectEditor loadOptions(GetProperty get, String property)
		{			
			long now = System.currentTimeMillis();
			NumberFormat twodigits = timeZoneWrapperOffsetFormat();
			ArrayList<TimeZoneWrapper> zonelist = new ArrayList<>();
			// One now and one formatter are shared by all zones, so every offset and label is
			// computed for the same instant.
			String zones[] = TimeZone.getAvailableIDs();
			
			/* Create wrappers with compound information inside them and sort them nicely. Sorting by numeric offset first. */
			for (String id : zones)
			{
				TimeZone zone = TimeZone.getTimeZone(id);
				
				/**
				 * Java TimeZoneInformation has lots of time zones with IDs 
				 * that start with "Etc/". 
				 * We never want that in the setting.
				 */
				if (Strings.CS.startsWith(zone.getID(), ETC_TIME_ZONE_ID_PREFIX)) continue;
				
				zonelist.add(createTimeZoneWrapper(zone, now, twodigits));
			}

			// Uses TimeZoneWrapper.compareTo: lower offset first, then label.
			Collections.sort(zonelist);
			
			for (TimeZoneWrapper cur : zonelist)
				options_.add(new SimplestSelectOption(cur.name(), cur.displayText()));

			return this;
		}
	}

	
	private static final class TimeZoneWrapper
	implements Comparable<TimeZoneWrapper>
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
		 * Different offsets order by value alone. Equal offsets compare labels case-insensitively.
		 * Because labels with the same offset share the "GMT±hh:mm · " prefix, the display name
		 * decides, then the ID.
		 */
		@Override
		public final int compareTo(TimeZoneWrapper other)
		{
			if (offset == other.offset)
				return String.CASE_INSENSITIVE_ORDER.compare(displayText, other.displayText);
				
			return offset < other.offset ? -1 : 1;
		}
		
		
		@Override
		public final String toString()
		{
			return name() + "(" + displayText() + ")";
		}
		
		
		/**
		 * Equality and hash code go by the wrapped TimeZone only, not by offset or label.
		 */
		@Override
		public final boolean equals(Object other)
		{
			if (other instanceof TimeZoneWrapper)
				return zone.equals(((TimeZoneWrapper) other).zone);
			else
				return false;
		}
		
		
		@Override
		public final int hashCode()
		{
			return zone.hashCode();
		}
	}
	
	
	public TimeZoneSelect(Configuration config)
	{
		super(config);
	}

	
	@Override
	public SettingEditor getEditor(SettingContainer ctr)
	{
		// Options are loaded afresh for each editor created.
		TimeZoneEditor editor = new TimeZoneEditor(ctr, this);
		editor.loadOptions(getConfiguration(), "options");
		return editor;
	}
}
