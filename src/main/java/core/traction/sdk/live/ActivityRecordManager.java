package core.traction.sdk.live;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps activity records; a record is identified by user, target and operation, and each such
 * triple holds one state.
 */
public abstract class ActivityRecordManager {

	public abstract void addOrMoveToState(User user, Target target, Operation operation, State state);
	
	/**
	 * Removes the activity by this user for this operation on this object
	 * 
	 * @param user
	 * @param target
	 * @param operation
	 */
	public abstract void remove(User user, Target target, Operation operation);
	
	/**
	 * Removes all expired (as in, not updated in a certain period of time)  
	 * activity.
	 */
	public abstract void clearExpired();

	
	/**
	 * Removes all activity.
	 */
	public abstract void clearAll();


	/**
	 * Get activity registered on something that has containers underneath it.
	 * 
	 * @param target
	 * @return
	 */
	public abstract List<ActivityRecord> getContainerActivity(Target target);

	/**
	 * Get activity registered on something that doesn't have containers underneath it.
	 * 
	 * @param target
	 * @return
	 */
	public abstract List<ActivityRecord> getActivity(Target target);

	/**
	 * Simple utility for ids
	 * @param id
	 * @return
	 */
	public static final String getId(TractionId id) {
		// Entity ids carry the "e:" prefix and project ids "p:", so the two kinds never collide in
		// the target id space.
		return "e:" + id.toString();
	}

	public static final String getId(TractionId id, String relativePath) {
		// Example: an id whose string is "42" with path "a/b" gives "e:42/a/b".
		return getId(id) + "/" + relativePath;
	}

	public static final String getId(Project project) {
		return "p:" + String.valueOf(project.getId());
	}

	public static final String getId(Project project, String relativePath) {
		return getId(project) + "/" + relativePath;
	}

	/**
	 * Keeps only records whose target id matches exactId exactly; an empty input list gives an
	 * empty result.
	 */
	protected static final List<ActivityRecord> getExactActivitesFromContainerActivities(List<ActivityRecord> containerActivities, String exactId) {
		final ArrayList<ActivityRecord> activities = new ArrayList<ActivityRecord>();
		for(ActivityRecord activity : containerActivities) {
			if(exactId.equals(activity.getTarget().getId())) activities.add(activity);
		}
		return activities;
	}

	protected abstract List<ActivityRecord> getAllActivities();
	
}
