package core.traction.sdk.live;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.ActivityRegistry;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.sdk.UserContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.sdk.Context_;

/**
 * Singleton registry of who is doing what on which target. All mutations and queries are ignored
 * while live activity is disabled.
 */
public class ActivityRegistry_ implements ActivityRegistry
{
	private static final ActivityRegistry_ instance = new ActivityRegistry_();

	public static final ActivityRegistry_ getInstance()
	{
		return instance;
	}

	private final ActivityRecordManager manager;

	private static volatile boolean enabled = false;

	private static final ActivityRecordManager getActivityRecordManagerInstance()
	{
		return new ConcurrentMapActivityRecordManager();
	}

	private ActivityRegistry_()
	{
		this.manager = getActivityRecordManagerInstance();
	}

	@Override
	public final void start(Context context, Target target, Operation operation)
	{
		this.start(context.getUser(), target, operation);
	}

	@Override
	public final void renew(Context context, Target target, Operation operation)
	{
		this.renew(context.getUser(), target, operation);
	}

	@Override
	public final void complete(Context context, Target target, Operation operation)
	{
		this.complete(context.getUser(), target, operation);
	}

	@Override
	public final void cancel(Context context, Target target, Operation operation)
	{
		this.cancel(context.getUser(), target, operation);
	}

	@Override
	public final List<Activity> getContainerActivity(Context context, Target target)
	{
		return this.getContainerActivity(context, target, null);
	}

	@Override
	public final List<Activity> getContainerActivity(Context context, Target target,
			Set<Operation> operationTypes)
	{
		// Assumes the context is the Context_ implementation; any other Context fails with a
		// ClassCastException.
		return this.getContainerActivity(((Context_) context).getUserContext(), target,
				operationTypes);
	}

	public final List<Activity> getContainerActivity(UserContext userContext, Target target,
			Set<Operation> operationTypes)
	{
		return getFilteredActivity(userContext, manager.getContainerActivity(target),
				operationTypes);
	}

	@Override
	public final List<Activity> getActivity(Context context, Target target)
	{
		return this.getActivity(context, target, null);
	}

	@Override
	public final List<Activity> getActivity(Context context, Target target,
			Set<Operation> operationTypes)
	{
		return getFilteredActivity(((Context_) context).getUserContext(),
				manager.getActivity(target), operationTypes);
	}

	public final List<Activity> getActivity(UserContext userContext, Target target,
			Set<Operation> operationTypes)
	{
		return getFilteredActivity(userContext, manager.getActivity(target), operationTypes);
	}

	private final List<Activity> getFilteredActivity(UserContext userContext,
			List<ActivityRecord> activityList, Set<Operation> operationTypes)
	{
		// While disabled, queries return an immutable empty list even if the manager still holds
		// records.
		if (!enabled)
		{
			return Collections.emptyList();
		}

		final ArrayList<Activity> ret = new ArrayList<Activity>();
		for (ActivityRecord activityRecord : activityList)
		{
			if (shouldInclude(userContext, activityRecord, operationTypes))
			{
				ret.add(activityRecord.toActivity());
			}
		}
		return ret;
	}

	public static final synchronized void reset()
	{
		// The flag is refreshed from server settings on every reset, so live activity can be
		// switched on or off at runtime. When disabled, all records are dropped so nothing stale
		// reappears if it is later re-enabled.
		enabled = ServerConfiguration.getInstance().getServer().getSettings().liveActivityEnabled();
		if (enabled)
		{
			ActivityRegistry_.getInstance().clearExpired();
		}
		else
		{
			ActivityRegistry_.getInstance().clearAll();
		}
	}

	private final boolean shouldInclude(UserContext userContext, ActivityRecord activityRecord,
			Set<Operation> operationTypes)
	{
		// Users never see their own activity, but visitors are not treated as the same user, so
		// one visitor still sees another visitor's activity.
		if (isSameUser(userContext.getUser(), activityRecord.getUser()))
		{
			return false;
		}

		if (!allowedToSee(userContext, activityRecord))
		{
			return false;
		}

		// A null set of operation types means no filtering by operation.
		return operationTypes == null || operationTypes.contains(activityRecord.getOperation());
	}

	private final boolean isSameUser(User reqUser, User activityUser)
	{
		if (reqUser.equals(activityUser) && !reqUser.isVisitor())
		{
			return true;
		}
		return false;
	}

	private final boolean allowedToSee(UserContext userContext, ActivityRecord activityRecord)
	{
		// Visibility currently depends only on the viewer's address-book access; the record itself
		// is not consulted.
		return userContext.getSecurityManager().checkAccessAddressBookQ();
	}

	public final void clearAll()
	{
		manager.clearAll();
	}

	public final void clearExpired()
	{
		manager.clearExpired();
	}

	/**
	 * start, renew and resume all move the record to ONGOING; they differ only in name. Each is a
	 * no-op while disabled.
	 */
	public final void start(User user, Target target, Operation operation)
	{
		if (enabled)
		{
			manager.addOrMoveToState(user, target, operation, State.ONGOING);
		}
	}

	public final void renew(User user, Target target, Operation operation)
	{
		if (enabled)
		{
			manager.addOrMoveToState(user, target, operation, State.ONGOING);
		}
	}

	public final void resume(User user, Target target, Operation operation)
	{
		if (enabled)
		{
			manager.addOrMoveToState(user, target, operation, State.ONGOING);
		}
	}

	public final void complete(User user, Target target, Operation operation)
	{
		if (enabled)
		{
			manager.addOrMoveToState(user, target, operation, State.COMPLETE);
		}
	}

	/**
	 * Cancel removes the record outright instead of moving it to a final state, so a cancelled
	 * operation leaves no trace.
	 */
	public final void cancel(User user, Target target, Operation operation)
	{
		if (enabled)
		{
			manager.remove(user, target, operation);
		}
	}

	public final synchronized List<GetProperty> getAllActiveActivityRecords()
	{
		final ArrayList<GetProperty> ret = new ArrayList<GetProperty>();
		int recordNumber = 1;
		Date now = new Date();
		for (ActivityRecord record : manager.getAllActivities())
		{
			Map<String, String> map = new HashMap<String, String>();
			// Record numbers start at 1 and only label this snapshot; they are not stable across
			// calls.
			MapPropertyStore propstore = new MapPropertyStore("ActivityRecord_ " + recordNumber++,
					map);
			ret.add(propstore);

			Target target = record.getTarget();
			Operation operation = record.getOperation();
			// The id is a plain concatenation with no separator, so it is for display and not
			// guaranteed unique.
			String idStr = record.getUser().getId() + target.getId() + operation.getName();

			// Ages are in fractional seconds, e.g. a record started 2500 ms before now gives 2.5.
			double startedAgoSeconds = (double) (now.getTime() - record.getStarted().getTime())
					/ 1000D;

			double refreshedAgoSeconds = (double) (now.getTime()
					- record.getLastRefreshed().getTime()) / 1000D;

			SimpleProperties.saveString(propstore, "id", idStr);
			SimpleProperties.saveString(propstore, "username", record.getUser().getName());
			SimpleProperties.saveString(propstore, "targetId", target.getId());
			SimpleProperties.saveString(propstore, "containerId", target.getContainerId());
			SimpleProperties.saveString(propstore, "operationName", operation.getName());
			SimpleProperties.saveString(propstore, "operationDisplay", operation.getDisplayName());
			SimpleProperties.saveString(propstore, "state", record.getState().name());
			SimpleProperties.saveDouble(propstore, "startedAgoSeconds", startedAgoSeconds);
			SimpleProperties.saveDouble(propstore, "refreshedAgoSeconds", refreshedAgoSeconds);
		}
		return ret;
	}
}
