/*
 * Counts the tasks contained in a goal or milestone entry and exposes either the completed count
 * or the total as an integer field value. getContainedTaskCounts picks a grouped SQL query by the
 * entry's custom type, runs it against the journal's default auxiliary database, and feeds each
 * result row to a callback that tallies per-status counts into an immutable stats object. The
 * result is cached in the entry context's shared data under a key built from the entry's original
 * id, so later lookups in the same context skip the query. getContainedTaskCountValue then picks
 * completed or total according to the count_type property.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.TaskCompletionStats;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

//not intended for client plugin extension
public final class EntryContainedTasksCountEntryField extends EntryField
{
	/**
	 * Immutable holder for the two tallies the callback produces once all rows are read.
	 */
	private static final class SimplestTaskCompletionStats implements TaskCompletionStats
	{
		private final int total;
		private final int completed;
		
		private SimplestTaskCompletionStats(final int total, final int completed)
		{
			this.total = total;
			this.completed = completed;
		}
		
		@Override
		public final int getTotal()
		{
			return total;
		}

		@Override
		public final int getCompleted()
		{
			return completed;
		}
	}
	
	/**
	 * Accumulates across every row of one grouped query; its fields are never reset, so one
	 * instance serves exactly one query and getResult belongs after doQuery has delivered all
	 * rows.
	 */
	private static final class GetTaskStatusCountCallback implements Consumer<Map<String, String>>
	{
		private int total;
		private int completed;
	
		public GetTaskStatusCountCallback()
		{
		}
	
		public final TaskCompletionStats getResult()
		{
			return new SimplestTaskCompletionStats(total, completed);
		}
		
		@Override
		public final void accept(final Map<String, String> columnsForRow)
		{
			final int statusCode = getStatusCode(columnsForRow);
			switch (statusCode)
			{
				case 0: //completed
					// Status 0 rows feed both tallies; e.g. rows (STATUS 0, COUNT 3) and (STATUS
					// 1, COUNT 2) give completed 3 and total 5.
					completed = getTaskCountForStatus(columnsForRow);
					total += completed;
					break;
					
				case 1: //counted in the total only
					total += getTaskCountForStatus(columnsForRow);
					break;
					
				case 2: //ignored
					break;
					
				default:
					// Unknown codes are logged and add to neither tally.
					Debug.logWarning("Unrecognized task status code '" + statusCode + "'");
			}
		}
	}
	
	private static final int getStatusCode(Map<String, String> columnsForRow)
	{
		// A missing or unparsable STATUS falls back to 0, so such a row is counted as completed.
		return NativeTypeConversion.stringToInt(columnsForRow.get("STATUS"), 0);
	}

	private static final int getTaskCountForStatus(Map<String, String> columnsForRow)
	{
		// A missing or unparsable COUNT yields 0, so such a row adds nothing.
		return NativeTypeConversion.stringToInt(columnsForRow.get("COUNT"), 0);
	}

	private static final String PROP_NAME_COUNT_TYPE = "count_type";
	
	private static final String CACHE_KEY_PREFIX = "__cached_TaskCount_";
	/**
	 * Both queries group by status and bind a single parameter, the entry's numeric id, matched
	 * against GOALID or MSID respectively.
	 */
	private static final String CONTAINED_TASKS_QUERY_SQL_BASE = "select COUNT(TASKID) as COUNT, STATUS from TSI_PM_TASK";
	private static final String CONTAINED_TASKS_QUERY_SQL_GROUP_BY = "group by STATUS";
	private static final String CONTAINED_TASKS_QUERY_SQL_GOAL = CONTAINED_TASKS_QUERY_SQL_BASE + " where GOALID = ? " + CONTAINED_TASKS_QUERY_SQL_GROUP_BY;
	private static final String CONTAINED_TASKS_QUERY_SQL_MILESTONE = CONTAINED_TASKS_QUERY_SQL_BASE + " where MSID = ? " + CONTAINED_TASKS_QUERY_SQL_GROUP_BY;
	
	private static final TaskCompletionStats getCachedTaskCount(Entry goalEntry)
	{
		return goalEntry.getContext().getSharedData().get(getCacheKey(goalEntry), TaskCompletionStats.class);
	}
	
	private static final void setCachedTaskCount(Entry goalEntry, TaskCompletionStats value)
	{
		goalEntry.getContext().getSharedData().put(getCacheKey(goalEntry), value);
	}
	
	private static final String getCacheKey(Entry goalEntry)
	{
		// The key uses the original id, so every lookup for the same entry within one context's
		// shared data hits the same slot.
		return CACHE_KEY_PREFIX + goalEntry.getTractionId().getOriginal().toString();
	}
	
	public static final TaskCompletionStats getContainedTaskCounts(Entry entry)
	{
		if (entry == null)
		{
			return null;
		}
		
		final String sql;
		
		// Only goal and milestone entries have contained tasks; any other type returns null before
		// the cache or database is touched.
		switch (entry.getCustomEntryType())
		{
			case "goal":
				sql = CONTAINED_TASKS_QUERY_SQL_GOAL;
				break;
				
			case "milestone":
				sql = CONTAINED_TASKS_QUERY_SQL_MILESTONE;
				break;

			default:
				return null; //bail
		}
		
		// A stats object cached by an earlier call on the same context short-circuits the query.
		TaskCompletionStats ret = getCachedTaskCount(entry);
		if (ret != null)
		{
			return ret;
		}
		final GetTaskStatusCountCallback callback = new GetTaskStatusCountCallback();
		final Context ctx = entry.getContext();
		// The fqid is bound as a Long to the single placeholder in the chosen SQL.
		JdbcUtil.doQuery(ctx.getJournal().getDefaultAuxiliaryDatabaseConnectionProvider(),
				sql,
				Collections.singletonList(JdbcUtil.getArgument(Long.valueOf(entry.getTractionId().getFqid()))),
				callback);
		ret = callback.getResult();
		// Stored even when the query returned no rows, so a result of 0 of 0 is cached too.
		setCachedTaskCount(entry, ret);
		return ret;
	}
	
	public EntryContainedTasksCountEntryField(final Configuration config)
	{
		super(config);
	}
	
	@Override
	public final ValueSet<Integer> getValues(Entry taskEntry)
	{
		return createDefaultValueSetForInteger(getContainedTaskCountValue(taskEntry));
	}

	@Override
	protected ValueDifferences<Integer> getSupportedDifferences(Entry actual, Entry old)
	{
		return getDefaultSupportedDifferences(getValues(actual), getValues(old));
	}
	
	public Integer getContainedTaskCountValue(Entry taskEntry)
	{
		if (!matchesRequiredType(taskEntry))
		{
			return null;
		}
		
		final TaskCompletionStats count = getContainedTaskCounts(taskEntry);
		if (count == null)
		{
			return null;
		}
		// A count_type of "completed" or "complete" selects the completed tally; anything else,
		// including the empty default, yields the total.
		switch (getCountType())
		{
			case "completed":
			case "complete":
				return count.getCompleted();
				
			default:
				return count.getTotal();
		}
	}
	
	private final String getCountType()
	{
		return SimpleProperties.loadString(getConfiguration(), PROP_NAME_COUNT_TYPE, "");
	}
}
