/*
 * Singleton registry that records users' live activity on targets and returns other users'
 * activity, filtered, as Activity objects. start, renew and resume put a record in State.ONGOING,
 * complete moves it to State.COMPLETE, and cancel removes it; each of these does nothing while the
 * static enabled flag is false. The flag starts false, so nothing is recorded until reset() reads
 * live_activity_enabled (default true). Reads go through getFilteredActivity. It drops the
 * requester's own records, drops all records when the requester lacks address book access, and
 * drops records whose operation is outside an optional set.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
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

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public class ActivityRegistry_ implements ActivityRegistry {

	/**
	 * Built eagerly when the class loads, and the constructor is private, so every caller shares
	 * this one instance and its record store.
	 */
	private static final ActivityRegistry_ instance = new ActivityRegistry_();
	public static final ActivityRegistry_ getInstance() {
		return instance;
	}
	
	private final ActivityRecordManager manager = getActivityRecordManagerInstance();
	
	/**
	 * ActivityRegistry starts disabled
	 * live_activity_enabled turns off all activity (on by default)
	 */
	private static volatile boolean enabled = false;
	
	private static final ActivityRecordManager getActivityRecordManagerInstance() {
		return new ConcurrentMapActivityRecordManager();
	}
	
	private ActivityRegistry_() {
		
	}
		
	/**
	 * The Context overloads only pull the User out of the context and delegate to the User
	 * overloads further down.
	 */
	public final void start(Context context, Target target, Operation operation) {
		start(context.getUser(), target, operation);
	}
	public final void renew(Context context, Target target, Operation operation) {
		renew(context.getUser(), target, operation);
	}
	public final void complete(Context context, Target target, Operation operation) {
		complete(context.getUser(), target, operation);
	}
	public final void cancel(Context context, Target target, Operation operation) {
		cancel(context.getUser(), target, operation);
	}

	public final List<Activity> getContainerActivity(Context context, Target target) {
		return getContainerActivity(context, target, null);
	}

	/**
	 * Casts to Context_ to reach the UserContext, so a Context of any other implementation throws
	 * ClassCastException here.
	 */
	public final List<Activity> getContainerActivity(Context context, Target target, Set<Operation> operationTypes) {
		return getContainerActivity(((Context_)context).getUserContext(), target, operationTypes);
	}

	public final List<Activity> getContainerActivity(UserContext userContext, Target target, Set<Operation> operationTypes) {
		return getFilteredActivity(userContext, manager.getContainerActivity(target), operationTypes);
	}


	public final List<Activity> getActivity(Context context, Target target) {
		return getActivity(context, target, null);
	}
	
	public final List<Activity> getActivity(Context context, Target target, Set<Operation> operationTypes) {
		return getFilteredActivity(((Context_)context).getUserContext(), manager.getActivity(target), operationTypes);
	}

	public final List<Activity> getActivity(UserContext userContext, Target target, Set<Operation> operationTypes) {
		return getFilteredActivity(userContext, manager.getActivity(target), operationTypes);
	}

	/**
	 * Converts each surviving record with toActivity into a new list. While disabled it returns an
	 * immutable empty list, so callers must not add to the result.
	 */
	private final List<Activity> getFilteredActivity(UserContext userContext, List<ActivityRecord> activityList, Set<Operation> operationTypes) {
		
		if(!ActivityRegistry_.enabled) {
			return Collections.<Activity>emptyList();
		}

		final ArrayList<Activity> ret = new ArrayList<Activity>();
		for(ActivityRecord activityRecord : activityList) {
			if(shouldInclude(userContext, activityRecord, operationTypes)) {
				ret.add(activityRecord.toActivity());
			}
		}
		return ret;
	}

	/**
	 * Synchronized on the class, so concurrent resets apply one after another. Enabling only drops
	 * expired records and keeps live ones. Disabling clears everything, and since the write
	 * methods are no-ops while disabled, the store is empty when it is re-enabled.
	 */
	public static final synchronized void reset() {
		ActivityRegistry_.enabled = SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
				"live_activity_enabled", true);
		
		if(ActivityRegistry_.enabled) {
			ActivityRegistry_.getInstance().clearExpired();
		} else {
			ActivityRegistry_.getInstance().clearAll();
		}
	}
	
	private final boolean shouldInclude(UserContext userContext, ActivityRecord activityRecord, Set<Operation> operationTypes) {
		// Hides the requester's own activity. isSameUser is false for visitors, so a visitor still
		// sees records whose user equals the requesting visitor.
		if(this.isSameUser(userContext.getUser(), activityRecord.getUser())) {
			return false;
		}
		
		if(!allowedToSee(userContext, activityRecord)) return false;
		
		if((operationTypes != null) && !operationTypes.contains(activityRecord.getOperation())) {
			return false;
		}
		return true;
	}
	
	private final boolean isSameUser(User reqUser, User activityUser) {
		if(reqUser.equals(activityUser) && !reqUser.isVisitor()) return true;
		return false;
	}
	
	/**
	 * Ignores the record and checks only the requester's address book access, so a requester sees
	 * either all other users' activity or none.
	 */
	private final boolean allowedToSee(UserContext userContext, ActivityRecord activityRecord) {
		return userContext.getSecurityManager().checkAccessAddressBookQ();
	}
	
	
	public final void clearAll() {
		manager.clearAll();
	}

	public final void clearExpired() {
		manager.clearExpired();
	}

	public final void start(User user, Target target, Operation operation) {
		if(enabled) manager.addOrMoveToState(user, target, operation, State.ONGOING);
	}

	/**
	 * Same call as start; any difference between starting, renewing and resuming comes from the
	 * manager and State transition, not from this class.
	 */
	public final void renew(User user, Target target, Operation operation) {
		if(enabled) manager.addOrMoveToState(user, target, operation, State.ONGOING);
	}

	public final void resume(User user, Target target, Operation operation) {
		if(enabled) manager.addOrMoveToState(user, target, operation, State.ONGOING);
	}
	
	public final void complete(User user, Target target, Operation operation) {
		if(enabled) manager.addOrMoveToState(user, target, operation, State.COMPLETE);
	}
	
	/**
	 * Cancel deletes the record instead of moving it to another state.
	 */
	public final void cancel(User user, Target target, Operation operation) {
		if(enabled) manager.remove(user, target, operation);
	}
	
	/**
	 * Builds one property store per record, named "ActivityRecord_ " plus a counter starting at 1.
	 * Every record shares the single now taken before the loop, so all ages are measured from the
	 * same instant.
	 */
	public final synchronized List<GetProperty> getAllActiveActivityRecords() {
		final ArrayList<GetProperty> ret = new ArrayList<GetProperty>();
		int recordNumber = 1;
		
		final Date now = new Date();
		
		for(ActivityRecord record : manager.getAllActivities()) {
			
			Map<String, String> map = new HashMap<String, String>();
			MapPropertyStore propstore = new MapPropertyStore("ActivityRecord_ " + recordNumber++, map);
			ret.add(propstore);
			
			final Target target = record.getTarget();
			final Operation operation = record.getOperation();
			
			// User id, target id and operation name are joined with no separator.
			final String idStr = record.getUser().getId() + target.getId() + operation.getName();
			// Milliseconds divided by 1000.0; a record started 1500 ms before now gives 1.5.
			double startedAgoSeconds = (now.getTime() - record.getStarted().getTime()) / 1000.0;
			double refreshedAgoSeconds = (now.getTime() - record.getLastRefreshed().getTime()) / 1000.0;
			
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
