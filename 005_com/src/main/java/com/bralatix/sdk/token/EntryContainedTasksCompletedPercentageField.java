/*
 * Formats the share of completed tasks in a goal or milestone as a percentage string, using the
 * counts and per-context cache from EntryContainedTasksCountEntryField; for other entries null is
 * passed on as the value.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.NumberFormats;
import com.bralatix.sdk.util.TaskCompletionStats;

import java.io.PrintWriter;

public final class EntryContainedTasksCompletedPercentageField extends EntryField {

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		return false;
	}

	@Override
	public final ValueSet<String> getValues(Entry entry) {
		return createDefaultValueSetForString(getPercentageCompletedRenderedAsString(entry));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}

	private final String getPercentageCompletedRenderedAsString(Entry entry) {
		if (!matchesRequiredType(entry)) {
			return null;
		}
		return getPercentCompleted(EntryContainedTasksCountEntryField.getContainedTaskCounts(entry));
	}
	
	private final String getPercentCompleted(TaskCompletionStats stats) {
		// Null stats mean the entry is not a goal or milestone. With no tasks, the result is
		// formatted as 0 of 100 with zero decimals, so there is no division by zero. Otherwise,
		// for example, 3 completed of 8 is passed as (3, 8) with one decimal.
		if (stats == null) {
			return null;
		}
		int total = stats.getTotal();
		int completed = stats.getCompleted();
		if (total == 0) {
			return NumberFormats.getFormattedPercentage(0.0, 100.0, 0);
		} else {
			return NumberFormats.getFormattedPercentage(completed, total, 1);
		}
	}
}
