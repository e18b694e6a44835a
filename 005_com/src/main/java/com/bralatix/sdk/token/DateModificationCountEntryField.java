package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateModificationCounts;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.function.Function;

/**
 * Simple class that returns the number of added dates, removed dates, future dates, past dates or the total
 */
public final class DateModificationCountEntryField extends EntryField {
	/**
	 * The property name of the standard date to use for comparison
	 */
	private final static String PROP_NAME_DATE_NAME = "date_name";
	
	/**
	 * The property name of this entry field's mode, which determines which aspect of the DateModificationCounts is returned 
	 */
	private final static String PROP_NAME_MODE = "mode";
		
	/**
	 * The various "modes" of this field, each corresponding to one of the aspects of a 
	 * DateModificationCounts instance
	 */
	private enum Mode {
		/**
		 * Each mode selects one count from DateModificationCounts.
		 */
		FUTURE(DateModificationCounts::getFuture),
		PAST(DateModificationCounts::getPast),
		ADDED(DateModificationCounts::getAdded),
		REMOVED(DateModificationCounts::getRemoved),
		TOTAL(DateModificationCounts::getTotal);
		
		public final static Mode fromProperties(final GetProperty props, final Mode defaultMode) {
			return fromString(props.getProperty(PROP_NAME_MODE), defaultMode);			
		}
		
		public final static Mode fromString(final String str, final Mode defaultMode) {
			return ObjectsUtil.enumFromString(Mode.class, str, defaultMode);
		}
		
		/**
		 * Generic mechanism to store the int value retrieval from DateModificationCounts instances for this mode
		 */
		private final Function<DateModificationCounts, Integer> getValue;
		
		/** Create a Mode whose value is resolved by the passed in function */
		Mode(final Function<DateModificationCounts, Integer> getValue) { this.getValue = getValue; }

		/**
		 * Get the value associated with this mode from the passed in DateModificationCounts instance
		 * 
		 * @param modCounts the date modification counts instance to query
		 * @return the appropriate value for the passed in counts, for this mode
		 */
		public final int get(final DateModificationCounts modCounts) {
			return getValue.apply(modCounts);
		}
	}
	
	/**
	 * The mode of this field, determines which modification aspect of the date modification counts object is returned 
	 */
	private volatile Mode mode;
	
	/**
	 * The date name whose changes are represented by the mode specific modification counts
	 */
	private volatile String dateName;	
	
	// --------------------------------------------------------------------------------------------------------------------
	// EntryField implementation

	@Override
	public final boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
		// Returns true on error: missing date_name or a mode that matches no constant.
		if (requireNonEmptyProperty(PROP_NAME_DATE_NAME, config, errorStream)) {
			return true;
		}
	
		// No default mode is given, so a missing or unknown mode fails validation.
		if (Mode.fromProperties(config, null) == null) {
			return true;
		}
		
		return false;
	}

	@Override
	public final void setConfiguration(final Configuration config) {
		super.setConfiguration(config);
		// mode stays null when unrecognized; getValues then throws, so setConfiguration relies on
		// a configuration that passed validation.
		mode = Mode.fromProperties(config, null);
		// Defaults to an empty date name when the property is absent.
		dateName = SimpleProperties.loadString(getConfiguration(), PROP_NAME_DATE_NAME, "");
	}
	
	@Override
	public final boolean supportsMultipleValues() { return false; }
	
	/**
	 * Get the one and only value that this "field" will return
	 * 
	 * @param entry the entry whose date modifications are used to create the resulting value set
	 * @return a singleton value set with the count for the configured mode, or empty values
	 */
	@Override
	public final EntryField.ValueSet<Integer> getValues(final Entry entry) {
		// Entries of another type get empty values, not a zero count.
		if (matchesRequiredType(entry)) {
			return new EntryField.SingletonValueSet<>(new EntryField.IntegerValue(mode.get(getCounts(entry))));
		} else {
			return emptyValues();
		}
	}

	@Override
	protected ValueDifferences<Integer> getSupportedDifferences(final Entry current, final Entry previous) {
		return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}		
	
	private final DateModificationCounts getCounts(final Entry entry) {
		return DateModificationCounts.getInstance(entry, this::getEntryDate);
	}
	
	/** Get the date value from entry corresponding to {@link #dateName} */
	private final UTCDisplayDate getEntryDate(final Entry entry) {
		// dateName is resolved to a date type on every call, not cached.
		return entry.getStandardDate(Entry.getDateType(dateName));
	}
}
