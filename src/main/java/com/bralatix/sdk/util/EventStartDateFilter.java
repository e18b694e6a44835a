package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;

import java.util.Date;
import java.util.function.Predicate;

/**
 * Used to test whether an {@link Entry entry} with an {@link Entry#getStartDate start date} is before or after a given reference date.
 */
@Beta
public final class EventStartDateFilter implements Predicate<Entry> {
	/**
	 * Other entries are always compared against this date by their adjusted start date.
	 */
	final private Date referenceStartDate;
	final private boolean othersMustStartBefore;

	/**
	 * @param referenceStartDate	The reference date for comparison
	 * @param othersMustStartBefore	true means other entries must occur before referenceStartDate; false means other entries must occur after referenceStartDate
	 */
	public EventStartDateFilter(Date referenceStartDate, boolean othersMustStartBefore) {
		this.referenceStartDate = referenceStartDate;
		this.othersMustStartBefore = othersMustStartBefore;
	}

	/**
	 * Condition: (entry.startDate == null) 	=> false
	 * <br>		: (this.othersMustStartBefore) 	=> entry.startDate < this.referenceStartDate
	 * <br>		: (!this.othersMustStartBefore) => entry.startDate > this.referenceStartDate
	 *  
	 * @param entry	Cannot be null
	 * @return true if the entry is eligible 
	 */
	@Override
	public final boolean test(Entry entry) {
		final UTCDisplayDate startDateUTD = entry.getStartDate();
		if (startDateUTD == null) {
			return false;
		}

		if (othersMustStartBefore) {
			return startDateUTD.getAdjustedDate().before(this.referenceStartDate);
		} else {
			return startDateUTD.getAdjustedDate().after(this.referenceStartDate);
		}
	}

}
