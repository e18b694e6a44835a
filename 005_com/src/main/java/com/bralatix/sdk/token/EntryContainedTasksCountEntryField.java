/*
 * Counts the tasks in a goal or milestone with one grouped SQL query against the auxiliary
 * database, and reports either the total or the completed count depending on the count_type
 * property. getContainedTaskCounts picks the query by custom entry type and first checks a cache
 * in the context's shared data. On a miss it runs the query, feeds each row to
 * GetTaskStatusCountCallback and caches the resulting stats. The percentage field calls the same
 * static method.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.TaskCompletionStats;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Reports the count of tasks contained in this goal or milestone.
 */
public final class EntryContainedTasksCountEntryField extends EntryField {

	private static final String PROP_NAME_COUNT_TYPE = "count_type";

	/**
	 * Immutable pair of counts that is returned and cached as the query result.
	 */
	private static final class SimplestTaskCompletionStats implements TaskCompletionStats {

		private final int total;
		private final int completed;

		private SimplestTaskCompletionStats(int total, int completed) {
			this.total = total;
			this.completed = completed;
		}

		@Override
		public final int getTotal() {
			return total;
		}

		@Override
		public final int getCompleted() {
			return completed;
		}
	}

	/**
	 * Builds up the counts from the per-status rows; getResult should be read only after the query
	 * has delivered every row.
	 */
	private static final class GetTaskStatusCountCallback implements Consumer<Map<String, String>> {

		private int total;
		private int completed;

		public final TaskCompletionStats getResult() {
			return new SimplestTaskCompletionStats(total, completed);
		}

		@Override
		public final void accept(Map<String, String> columnsForRow) {
			int statusCode = getStatusCode(columnsForRow);
			switch (statusCode) {
			case 2:
				// Not counted
				break;

			// The query groups by STATUS, so there is one row per status. Assigning completed here
			// and adding it to total counts it once: rows (0, 3) and (1, 5) give completed 3 and
			// total 8.
			case 0:
				// Completed tasks
				completed = getTaskCountForStatus(columnsForRow);
				total += completed;
				break;

			case 1:
				// Tasks not yet complete
				total += getTaskCountForStatus(columnsForRow);
				break;

			// Unknown codes are logged and leave both counts unchanged.
			default:
				Debug.logWarning("Unrecognized task status code '" + statusCode + "'");
				break;
			}
		}
	}

	/**
	 * 0 is passed as the conversion fallback, and the switch above reads 0 as the completed
	 * status.
	 */
	private static final int getStatusCode(Map<String, String> columnsForRow) {
		return NativeTypeConversion.stringToInt(columnsForRow.get("STATUS"), 0);
	}

	private static final int getTaskCountForStatus(Map<String, String> columnsForRow) {
		return NativeTypeConversion.stringToInt(columnsForRow.get("COUNT"), 0);
	}

	private static final String CACHE_KEY_PREFIX = "__cached_TaskCount_";

	private static final TaskCompletionStats getCachedTaskCount(Entry entry) {
		return entry.getContext().getSharedData().get(getCacheKey(entry), TaskCompletionStats.class);
	}

	private static final void setCachedTaskCount(Entry entry, TaskCompletionStats counts) {
		entry.getContext().getSharedData().put(getCacheKey(entry), counts);
	}

	/**
	 * The key uses the entry's original id, so the count and percentage fields share one query
	 * result per entry within a context.
	 */
	private static final String getCacheKey(Entry entry) {
		return CACHE_KEY_PREFIX + entry.getTractionId().getOriginal().toString();
	}

	private static final String CONTAINED_TASKS_QUERY_SQL_BASE = "select COUNT(TASKID) as COUNT, STATUS "
			+ "from TSI_PM_TASK";

	private static final String CONTAINED_TASKS_QUERY_SQL_GROUP_BY = "group by STATUS";

	private static final String CONTAINED_TASKS_QUERY_SQL_GOAL = CONTAINED_TASKS_QUERY_SQL_BASE
			+ " where GOALID = ? " + CONTAINED_TASKS_QUERY_SQL_GROUP_BY;

	private static final String CONTAINED_TASKS_QUERY_SQL_MILESTONE = CONTAINED_TASKS_QUERY_SQL_BASE
			+ " where MSID = ? " + CONTAINED_TASKS_QUERY_SQL_GROUP_BY;

	/**
	 * Returns null for a null entry, or for any type other than goal or milestone, before the
	 * cache is touched. The entry's fqid is bound to the single placeholder.
	 */
	public static final TaskCompletionStats getContainedTaskCounts(Entry entry) {
		if (entry == null) {
			return null;
		}

		String sql;

		switch (entry.getCustomEntryType()) {
		case "goal":
			sql = CONTAINED_TASKS_QUERY_SQL_GOAL;
			break;

		case "milestone":
			sql = CONTAINED_TASKS_QUERY_SQL_MILESTONE;
			break;

		default:
			return null;
		}

		TaskCompletionStats cached = getCachedTaskCount(entry);
		if (cached != null) {
			return cached;
		}

		GetTaskStatusCountCallback callback = new GetTaskStatusCountCallback();
		JdbcUtil.doQuery(entry.getContext().getJournal().getDefaultAuxiliaryDatabaseConnectionProvider(), sql,
				Collections.singletonList(JdbcUtil.getArgument(entry.getTractionId().getFqid())), callback);
		TaskCompletionStats ret = callback.getResult();
		setCachedTaskCount(entry, ret);
		return ret;
	}

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		/*
		 * Currently there's no *validatable* configuration. Not sure if it's
		 * possible for the string property here to have invalid values.
		 */
		return false;
	}

	@Override
	public final ValueSet<Integer> getValues(Entry entry) {
		return createDefaultValueSetForInteger(getContainedTaskCountValue(entry));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ValueDifferences<Integer> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}

	public Integer getContainedTaskCountValue(Entry entry) {
		// Returns null when the required type doesn't match or the entry has no task counts.
		if (!matchesRequiredType(entry)) {
			return null;
		}

		TaskCompletionStats count = getContainedTaskCounts(entry);
		if (count == null) {
			return null;
		}

		// A count_type of completed or complete selects the completed count; any other value,
		// including the empty default, selects the total.
		switch (getCountType()) {
		case "completed":
		case "complete":
			return count.getCompleted();

		default:
			return count.getTotal();
		}
	}

	private final String getCountType() {
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_COUNT_TYPE, "");
	}
}
