/*
 * Reports an entry's aggregated due status as a single field value, computed from the entry and
 * its context's current date. Entries that fail the required type check yield a null status and so
 * a null value. Values, change detection and display all go through DueStatusValue, which wraps
 * the status. Filter terms that parse as a due status become a status value, and any other term
 * becomes a plain string search.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DueStatus;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;

import java.io.PrintWriter;

public final class EntryCompletionStatusEntryField extends EntryField {
	private final class DueStatusValue extends SimpleStaticValue<DueStatus> {
		private DueStatusValue(final DueStatus v) { super(v); }
		
		@Override
		public final String getRawValue() { return value.getName().replace("_", ""); }
		
		@Override
		public final String getDisplayValue(final Context context, final GetProperty props) {
			return value.getDisplayText();
		}
	}
	
	@Override
	public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		// no config to validate with this field
		return false;
	}

	@Override
	public final boolean supportsMultipleValues() { return false; }
	
	@Override
	public final EntryField.ValueSet<DueStatus> getValues(final Entry entry) {
		return createSingletonValueSet(getDueStatusValue(entry));
	}

	@Override
	protected ValueDifferences<DueStatus> getSupportedDifferences(final Entry current, final Entry previous) {
		return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}
	
	@Override
	public final EntryField.SearchValue<?> getFilterSearchTermValue(final Context context, final String filterSearchTermValue) {
		// The null default marks an unparseable term, which selects the string-search branch
		// below.
		final DueStatus status = DueStatus.fromString(filterSearchTermValue, null);
		
		if (status == null) {
			return createSimpleStringSearchValue(filterSearchTermValue);
		} else {
			return new DueStatusValue(status);
		}
	}
	
	/** Get the aggregated due status for entry */
	public final DueStatus getDueStatus(final Entry entry) {
		// Entries of another type yield a null status, which gives no value.
		if (!matchesRequiredType(entry)) {
			return null;
		} else {
			// Evaluated against today's date from the entry's own context, so the result can
			// change from day to day.
			return DueStatus.getDueDateRangeStatus(entry, entry.getContext().getTodaysDate(), null);
		}
	}
	
	/** Get a due status value for entry */
	private final Value<DueStatus> getDueStatusValue(final Entry entry) {
		final DueStatus status = getDueStatus(entry);
		return status == null ? null : new DueStatusValue(status);
	}
}
