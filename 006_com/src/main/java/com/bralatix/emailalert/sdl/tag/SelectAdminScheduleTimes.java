package com.bralatix.emailalert.sdl.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.AbstractSelectList;
import com.bralatix.sdk.sdl.tag.SelectOption;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.settings.Select;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Provides a list of times of day (30 minutes apart by default) from midnight to midnight, one day, to choose from.
 * With the default interval most localities will get 48 values (assuming no DST).
 */
public class SelectAdminScheduleTimes extends AbstractSelectList {
	
	/**
	 * Attribute defining the number of minutes used between values.
	 */
	private static final String ATTR_INTERVAL_MINUTES = "interval_minutes";
	
	private static final int DEFAULT_INTERVAL_MINUTES = 30;

	private static final class ScheduleTimeSelectOptionIterator implements Iterator<SelectOption> {
		
		private final DateFormat format;
		
		private final Calendar cal;
		
		private final int msInterval;
		
		private SelectOption next;
		
		/**
		 * Creates an iterator over the times of this date.
		 */
		private ScheduleTimeSelectOptionIterator(final DateFormat format, final Date today, final int msInterval) {
			this.format = format;
			this.msInterval = msInterval;
			this.cal = DateFormats.getGregorianCalendarForDay(today);
			// The first option is midnight of the given day, built before any increment.
			this.next = getSelectOptionforCalendarTimeOfDay(cal, format);
		}
		
		/**
		 * Creates and increments the next value.
		 */
		private final SelectOption createNext() {
			final int d = cal.get(Calendar.DATE);
			cal.add(Calendar.MILLISECOND, msInterval);
			// Stops once the step crosses into the next day, so midnight of the next day is
			// excluded.
			if (cal.get(Calendar.DATE) != d) {
				return null;
			}
			return getSelectOptionforCalendarTimeOfDay(cal, format);
		}

		@Override
		public final boolean hasNext() {
			// next holds one value ahead; null means the day is exhausted.
			return next == null ? false : true;
		}

		@Override
		public final SelectOption next() {
			final SelectOption ret = next;
			next = createNext();
			return ret;
		}
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException(); 
		}
		
	}
	
	/**
	 * Returns the select option representing the given time of day.
	 */
	private static final SelectOption getSelectOptionforCalendarTimeOfDay(final Calendar cal, final DateFormat format) {
		// The value is milliseconds since midnight by wall-clock fields, e.g. 13:30 gives
		// 48,600,000.
		long asMs = cal.get(Calendar.MILLISECOND);
		asMs += cal.get(Calendar.SECOND) * 1000l;
		asMs += cal.get(Calendar.MINUTE) * 1000l*60l;
		asMs += cal.get(Calendar.HOUR_OF_DAY) * 1000l*60l*60l;
		final String val = String.valueOf(asMs);
		final String label = format.format(cal.getTime());
		return new Select.Option(val, label);
	}
		
	@Override
	public final Iterator<?> getIterator(final Scope scope) {
		// Minutes become milliseconds, e.g. 30 becomes 1,800,000.
		return new ScheduleTimeSelectOptionIterator(getTimeFormat(), scope.getContext().getTodaysDate(), 
				getMinuteInterval(scope) * 60*1000);
	}
	
	/**
	 * Returns the number of minutes between entries. By default this is read from attributes.
	 */
	protected int getMinuteInterval(final Scope scope) {
		// A missing or unparsable attribute falls back to 30 minutes.
		return NativeTypeConversion.stringToInt(getAttributeValue(ATTR_INTERVAL_MINUTES, scope, null), 
				DEFAULT_INTERVAL_MINUTES);
	}
	
	/**
	 * Returns the format used to provide user display for the time of day. By
	 * default this returns a short style format.
	 */
	protected DateFormat getTimeFormat() {
		return DateFormats.getTimeInstance(DateFormat.SHORT);
	}
}
