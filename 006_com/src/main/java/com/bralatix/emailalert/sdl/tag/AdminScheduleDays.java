package com.bralatix.emailalert.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleAbstractForeach;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Iterates over the available scheduleable days (by calendar day code) for an admin schedule.
 */
public final class AdminScheduleDays extends SimpleAbstractForeach<Integer> {

	/** Variable storing the code for the current day. */
	private static final String VAR_DAY_CODE = "emailalert.admin.schedule.day.code";

	/** Variable storing the short name for the current day (eg 'Mon'). */
	private static final String VAR_DAY_SHORTNAME = "emailalert.admin.schedule.day.shortname";

	/**
	 * The days that can be scheduled, in order from Sunday to Saturday, expressed as calendar
	 * day codes.
	 */
	private static final int[] DAYS = {
		Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
		Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY
	};
	
	/**
	 * Walks the DAYS table in order; a fresh instance is needed for each pass.
	 */
	private static final class DaysIter implements Iterator<Integer> {
		
		private int n = 0;
		
		public DaysIter() {
		}
		
	    @Override
		public final boolean hasNext() {
	        if (n >= DAYS.length) {
	            return false;
	        } else {
	            return true;
	        }
	    }

		@Override
		public final Integer next() {
	        // Past the end this returns null instead of throwing NoSuchElementException.
	        if (n >= DAYS.length) {
	            return null;
	        } else {
	            final int ret = n;
	            n++;
	            return Integer.valueOf(DAYS[ret]);
	        }
		}
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException(); 
		}
	}
	
	/**
	 * Returns an iterator over all possible days.
	 */
	public static final Iterator<Integer> getDayIterator() {
		return new DaysIter();
	}
	
	@Override
	public final Iterable<Integer> getSource(final Scope scope) {
		// Each iteration of the Iterable gets a new DaysIter, so the source can be walked more
		// than once.
		return DaysIter::new;
	}

	/**
	 * Write the variables representing the current day code and short name.
	 */
	@Override
	protected final void modifyScope(final Scope scope, final Integer cur, final int index) {
        final int d = cur.intValue();
        final Calendar c = DateFormats.getGregorianCalendar();
        // Only the day of week matters; the rest of the current date is irrelevant to the short
        // name.
        c.set(Calendar.DAY_OF_WEEK, d);
        final DateFormat format = DateFormats.getDateFormat("E");
        // The code is stored as its decimal string, e.g. Calendar.MONDAY as "2".
        scope.setVariable(VAR_DAY_CODE, String.valueOf(d));
        scope.setVariable(VAR_DAY_SHORTNAME, format.format(c.getTime()));
	}
}
