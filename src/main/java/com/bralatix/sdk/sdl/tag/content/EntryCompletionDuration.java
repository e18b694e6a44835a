/*
 * Feeds FormatDuration the time from an Entry's date to its completion date, along with formatting
 * options flagged as task effort. getDurationValues takes the scope's current Entry and wraps it
 * with the tag's attributes, logging a warning if there is no Entry. getDurationOptions builds the
 * options from the scope's context and the same attributes.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.FormatDuration;
import com.bralatix.sdk.util.DurationFormats;

import java.util.Date;

/**
 * Renders the duration until an Entry is completed.
 */
public final class EntryCompletionDuration extends FormatDuration {

	private static final class CompletionDurationFormatValues extends DurationFormats.GetPropertyValues {
		
		private final Entry entry;
		
		private CompletionDurationFormatValues(Entry entry, GetProperty attributeProperties) {
			super(attributeProperties);
			this.entry = entry;
		}
		@Override
		public final double getMilliseconds() {
			
			// With no entry, or no completion date, the result is zero milliseconds instead of an
			// error, so the formatter still has a value to render.
			if (this.entry == null) return 0L;
			
			Date dateCompleted = this.entry.getDateCompleted();
			if (dateCompleted == null) return 0L;
			
			// This is a difference of epoch milliseconds: an entry date of 1,000 and a completion
			// date of 61,000 give 60,000, which is one minute. If completion comes before the
			// entry date, the result is negative.
			return dateCompleted.getTime() - this.entry.getDate().getTime();
		}
	}
	
	private static final class CompletionDurationFormatOptions extends DurationFormats.GetPropertyOptions {

		private CompletionDurationFormatOptions(Scope scope, GetProperty attributeProperties) {
			super(scope.getContext(), attributeProperties);
		}
		@Override
		protected final boolean isForTaskEffort() {
			// Returns true for every use of this tag, so the inherited options always treat the
			// duration as task effort.
			return true;
		}
	}
	
	public EntryCompletionDuration(Configuration config) {super(config);}
	@Override
	protected final DurationFormats.Values getDurationValues(Scope scope) {

		Entry entry = scope.getCurrentEntry();
		// A missing Entry is only logged here. The null entry is still passed on, and
		// getMilliseconds then returns zero.
		if (entry == null) logMissingObjectWarning(scope, Entry.class);
		
		return new CompletionDurationFormatValues(entry, getAttributesAsGetProperty(scope));
	}
	@Override
	protected final DurationFormats.Options getDurationOptions(Scope scope) {
		return new CompletionDurationFormatOptions(scope, getAttributesAsGetProperty(scope));
	}
}
