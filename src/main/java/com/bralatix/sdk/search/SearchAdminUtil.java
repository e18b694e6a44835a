/*
 * Each public method forwards its date range, folder set, search expression and file search
 * expression unchanged to setUpAndStart, adding a fixed tracker operation type. setUpAndStart gets
 * the search engine's tracker operations for the context, sets up an operation of that type and
 * runs it. reset and enqueueForAdd both pass RESET_ADD; verify passes VERIFY, enqueueForUpdate
 * passes RESET_UPDATE and enqueueForRemove passes RESET_REMOVE.
 */
package com.bralatix.sdk.search;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.file.FileSearchExpression;

import java.util.Set;

/**
 * An implementation provides convenience methods for configuring and working with search trackers.
 *
 */
// TODO move to controller
public final class SearchAdminUtil
{
	/**
	 * Passes RESET_ADD, the same type as enqueueForAdd, so the two methods start the same
	 * operation for the same arguments.
	 */
	public static final void reset(final Context context, final SearchEngine searchEngine, final DateRange range,
			final Set<String> folders, final SearchExpression expression, final FileSearchExpression fileExpression)
				throws AuthenticationException
	{
		SearchAdminUtil.setUpAndStart(context, searchEngine, DocumentTrackerOperations.Type.RESET_ADD, range, folders, expression, fileExpression);
	}

	public static final void verify(final Context context, final SearchEngine searchEngine, final DateRange range,
			final Set<String> folders, final SearchExpression expression, final FileSearchExpression fileExpression)
				throws AuthenticationException
	{
		SearchAdminUtil.setUpAndStart(context, searchEngine, DocumentTrackerOperations.Type.VERIFY, range, folders, expression, fileExpression);
	}

	/**
	 * Despite its name, this sets up and runs the operation straight away in the same call, like
	 * reset.
	 */
	public static final void enqueueForAdd(final Context context, final SearchEngine searchEngine, final DateRange range,
			final Set<String> folders, final SearchExpression expression, final FileSearchExpression fileExpression)
				throws AuthenticationException
	{
		// TODO run in the background thread and inform about the progress per email
		SearchAdminUtil.setUpAndStart(context, searchEngine, DocumentTrackerOperations.Type.RESET_ADD, range, folders, expression, fileExpression);
	}

	public static final void enqueueForUpdate(final Context context, final SearchEngine searchEngine, final DateRange range,
			final Set<String> folders, final SearchExpression expression, final FileSearchExpression fileExpression)
			throws AuthenticationException
	{
		SearchAdminUtil.setUpAndStart(context, searchEngine, DocumentTrackerOperations.Type.RESET_UPDATE, range, folders, expression, fileExpression);
	}

	public static final void enqueueForRemove(final Context context, final SearchEngine searchEngine, final DateRange range,
			final Set<String> folders, final SearchExpression expression, final FileSearchExpression fileExpression)
			throws AuthenticationException
	{
		SearchAdminUtil.setUpAndStart(context, searchEngine, DocumentTrackerOperations.Type.RESET_REMOVE, range, folders, expression, fileExpression);
	}

	/**
	 * The tracker operation is set up and then run in a single chained call, so its filters are
	 * applied before it starts. Any AuthenticationException goes out through whichever public
	 * method was called.
	 */
	private static final void setUpAndStart(final Context context, final SearchEngine searchEngine,
			final DocumentTrackerOperations.Type operationType, final DateRange range,
			final Set<String> folders, final SearchExpression expression, final FileSearchExpression fileExpression)
			throws AuthenticationException
	{
		searchEngine.getTrackerOperations(context)
			.setUpOperation(operationType, range, folders, expression, fileExpression).run();
	}
}
