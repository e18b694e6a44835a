/*
 * Supplies static status tests to subclasses that implement matches. One test checks whether an
 * entry has a status. The other checks whether it is the first version in its history to hold that
 * status, optionally counting only versions dated within a range.
 */
package tsi.sdk;

import com.bralatix.sdk.Status;

import java.util.List;

import tsi.daterange;
import tsi.entry;
import tsi.tsiDb;

public abstract class StatusMatcher {

	private enum RangeTestType { BEFORE, INSIDE, AFTER };

	protected final static boolean hasStatus(long fqid, Status status) {
		return entry.hasStatus(fqid, status);
	}

	protected static final boolean isFirstWithStatus(long fqid, Status status) {
		return isFirstWithStatus(fqid, status, null);
	}

	protected static final boolean isFirstWithStatus(long fqid, Status status, daterange range) {
		if (!entry.hasStatus(fqid, status)) {
			return false;
		}

		List<Long> history = Entry_.getCompleteEntryHistory(fqid);
		for (long versionFqid : history) {
			// Only history ids below fqid count; one dated before the range stops the search as
			// first, one after is skipped, and an in-range one with the status makes fqid not
			// first.
			if (fqid <= versionFqid) {
				continue;
			}
			switch (getRange(range, versionFqid)) {
			case BEFORE : return true;
			case AFTER : continue;
			default : break;
			}

			if (entry.hasStatus(versionFqid, status)) {
				return false;
			}
		}
		return true;
	}

	private static final RangeTestType getRange(daterange range, long versionFqid) {

		if (range == null) {
			return RangeTestType.INSIDE;
		}

		long dateRaw = tsiDb.Meta.getEntryDateRaw(versionFqid);
		if (dateRaw < range.startDateRaw) {
			return RangeTestType.BEFORE;
		}
		if (dateRaw > range.endDateRaw) {
			return RangeTestType.AFTER;
		}

		return RangeTestType.INSIDE;
	}

	public abstract boolean matches(long fqid, entry msg, daterange range);

}
