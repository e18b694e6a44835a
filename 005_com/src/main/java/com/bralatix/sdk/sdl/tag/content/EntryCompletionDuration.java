/*
 * Supplies a duration formatter with the time between an entry's date and its completion date, and
 * with options marked as task effort. When there is no current entry, or it has no completion
 * date, the duration is zero.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.FormatDuration;
import com.bralatix.sdk.util.DurationFormats;

import java.util.Date;

public final class EntryCompletionDuration extends FormatDuration {
	/**
	 * Holds the entry only so that getMilliseconds can compute the span when it is read.
	 */
	private static final class CompletionDurationFormatValues extends DurationFormats.GetPropertyValues {
		private final Entry entry;

		private CompletionDurationFormatValues(final Entry entry, final GetProperty attributeProperties) {
			super(attributeProperties);
			this.entry = entry;
		}

		@Override
		public final double getMilliseconds() {
			// The entry can be null because getDurationValues logs and then still builds this
			// object.
			if (entry == null)
				return 0;
			final Date dateCompleted = entry.getDateCompleted();
			if (dateCompleted == null)
				return 0;
			// For example, a date of 10:00 and a completion of 11:30 give 5,400,000; a completion
			// earlier than the date gives a negative value. The long difference widens to double.
			return dateCompleted.getTime() - entry.getDate().getTime();
		}
	}

	private static final class CompletionDurationFormatOptions extends DurationFormats.GetPropertyOptions {
		private CompletionDurationFormatOptions(final Scope scope, final GetProperty attributeProperties) {
			super(scope.getContext(), attributeProperties);
		}

		@Override
		protected final boolean isForTaskEffort() {
			return true;
		}
	}

	@Override
	protected final DurationFormats.Values getDurationValues(final Scope scope) {
		final Entry entry = scope.getCurrentEntry();
		// There is no return here, so the values are still built and report zero.
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
		}
		return new CompletionDurationFormatValues(entry, getAttributesAsGetProperty(scope));
	}

	@Override
	protected final DurationFormats.Options getDurationOptions(final Scope scope) {
		return new CompletionDurationFormatOptions(scope, getAttributesAsGetProperty(scope));
	}
}
