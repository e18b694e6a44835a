/*
 * Computes a list's member order with draft preview mode on, running as a super user when the
 * caller is not one. A super caller computes directly in its own context. Otherwise a task
 * carrying the list's name goes to SuperUserTaskService, execute stores the order or onError
 * stores the exception, and getResult returns the order or rethrows.
 */
package core.traction.list;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.util.RequestTask;

import core.traction.server.background.SuperUserTaskService;

import java.util.List;
import java.util.Objects;

@Beta
public final class ListOrderRequestTask implements RequestTask
{
	public static final List<Long> getAuthoritativeListOrderAsSuper(Context context, ListContext list)
	{
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(list, "ListContext");

		if (context.getUser().isSuper())
			return computeOrder(context, list);

		// Only the list's name goes into the task, and the list is rebuilt from it in the task's
		// own context.
		ListOrderRequestTask task = new ListOrderRequestTask(list.getName());
		SuperUserTaskService.getInstance().runTask(task);
		return task.getResult();
	}

	private static final List<Long> computeOrder(Context context, ListContext list)
	{
		setupContextForCompleteList(context);
		return list.getType().getOrderedMembers(context, list);
	}

	/**
	 * Turns on draft preview for a journal request and URL obtained through copy(), with ts set to
	 * 0, and installs them as the context's default request, its URL and the view's main request.
	 * This changes the context it is given.
	 */
	private static final void setupContextForCompleteList(Context context)
	{
		JournalRequest jreq = context.getDefaultJournalRequest().copy();
		TractionUrl url = context.getUrl().copy();
		url.setParameter("ts", "0");

		jreq.setDraftPreviewMode(true);
		context.setDraftPreviewMode(true);

		context.setUrl(url);
		context.setDefaultJournalRequest(jreq);
		context.getTractionView().setMainJournalRequest(jreq);
	}

	private final String listEncoding;

	private List<Long> order;
	private Exception error;

	private ListOrderRequestTask(String listEncoding)
	{
		this.listEncoding = listEncoding;
	}

	@Override
	public final void execute(Context context)
	{
		List<Long> order = computeOrder(context, context.getSdkFactory().createListContext(listEncoding));
		// Order and error are written and read under the task's monitor, so getResult sees what
		// the task thread stored.
		synchronized (this)
		{
			this.order = order;
		}
	}

	@Override
	public final void onError(Exception e)
	{
		synchronized (this)
		{
			error = e;
		}
	}

	@Override
	public final String getId()
	{
		return "get-list-order-" + listEncoding;
	}

	@Override
	public final int getTimeoutSeconds()
	{
		return 5;
	}

	/**
	 * Returns null if neither execute nor onError has stored anything.
	 */
	public final synchronized List<Long> getResult()
	{
		if (error == null)
			return order;

		throw TractionRuntimeException.fromException(error);
	}
}
