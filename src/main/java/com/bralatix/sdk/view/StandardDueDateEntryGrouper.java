/*
 * Groups entries into due-date buckets relative to today: overdue, today, next 7 days, next 30
 * days, future and none. Entries without a due date are given a date 100000 days after today, the
 * same offset as the last boundary. Subclasses can change how the due date and the no-date
 * fallback are chosen.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.util.Calendar;

public final class StandardDueDateEntryGrouper extends RelativeEntryDateGrouper
{
	private final static String[] NAMES = { "overdue", "today", "next7", "next30", "future", "none" };
	/**
	 * Day offsets from today, paired by index with NAMES, so both arrays must keep the same length
	 * and order.
	 */
	private final static int[] DAYS_FROM_TODAY = { -1, 0, 7, 30, 25000, 100000 };

	private static final String[] displayNames()
	{
		int sz = NAMES.length;
		String[] ret = new String[ sz ];
		for ( int i = 0; i < sz; ++i )
		{
			ret[ i ] = i18n.core( "due_date_grouping_displayname_" + NAMES[ i ] );
		}
		return ret;
	}

	private final UTCDisplayDate farFutureDate;

	public StandardDueDateEntryGrouper( Context context )
	{
		super( getDateRangeBoundaries( DateFormats.getGregorianCalendarForDay( context.getTodaysDate() ).getTime(),
									   DAYS_FROM_TODAY, NAMES,
									   displayNames() ) );
		Calendar farFuture = DateFormats.getGregorianCalendarForDay( context.getTodaysDate() );
		// Uses the same 100000-day offset as the last entry of DAYS_FROM_TODAY.
		farFuture.add( Calendar.DAY_OF_YEAR, 100000 );
		farFutureDate = new SimplestUTCDisplayDate( Entry.STANDARD_DATE_DUE, farFuture.getTime(), true );
	}

	@Override
	protected final UTCDisplayDate getDayDate( Entry entry )
	{
		// A null due date is replaced by the far-future date, so the result is never null here.
		UTCDisplayDate ret = getDueDate( entry );
		if ( ret == null )
		{
			return getNoDueDate();
		}
		return ret;
	}

	protected UTCDisplayDate getDueDate( Entry entry )
	{
		return entry.getStandardDate( Entry.STANDARD_DATE_DUE );
	}

	protected UTCDisplayDate getNoDueDate()
	{
		return farFutureDate;
	}
}
