/*
 * Keeps short-lived activity records in memory, grouped by their target's container id, in a
 * ConcurrentHashMap whose values are ContainerActivities holding immutable lists. Adds and
 * removals go through private synchronized methods that update a container's entry or drop it.
 * Reads count requests, and on every thousandth one they rebuild the whole map without expired
 * records. Between those full sweeps, getContainerActivity also replaces the requested container
 * with an unexpired copy before returning it.
 */
package core.traction.sdk.live;

import com.bralatix.sdk.User;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic map based temporary activity manager.
 * <p>
 * Activities are kept per container id; expired activities are cleared
 * periodically on get requests.
 */
public class ConcurrentMapActivityRecordManager extends ActivityRecordManager
{
  /**
   * Not final, because clearExpired and clearAll swap in a fresh map instead of editing this one.
   */
  private ConcurrentHashMap<String, ContainerActivities>
      containerId2activities = new ConcurrentHashMap<>();
  
  /**
   * Counts get requests toward the next sweep. It starts at 1 and is reset to 1 after each sweep.
   */
  private final AtomicInteger counter = new AtomicInteger(1);
  
  private static final int GET_REQUESTS_BETWEEN_AUTO_CLEAR_EXPIRED = 1000;
  
  @Override
  public final void addOrMoveToState(User user, Target target, Operation operation, State state)
  {
    String containerId = target.getContainerId();
    ActivityRecord activity = ActivityRecord.fromParameters(user, target, operation, state);
    addOrMoveToState(containerId, activity);
  }
  
  @Override
  public final void remove(User user, Target target, Operation operation)
  {
    String containerId = target.getContainerId();
    // ONGOING is only used to build a record to match against; ContainerActivities.remove drops
    // any entry for which isSameActivity holds with it.
    ActivityRecord activity = ActivityRecord.fromParameters(user, target, operation, State.ONGOING);
    remove(containerId, activity);
  }
  
  @Override
  public final synchronized void clearExpired()
  {
    counter.set(1);
    //The map is not often cleared (only on number of gets)
    //The synchronization on this method means that only one clear occurs at a time
    ConcurrentHashMap<String, ContainerActivities> 
        updatedContainerId2activities = new ConcurrentHashMap<>();
    // Empty containers are not copied, so a sweep also removes containers whose activities have
    // all expired.
    for (Map.Entry<String, ContainerActivities> current : containerId2activities.entrySet())
    {
      String containerId = current.getKey();
      ContainerActivities cleanedActivity = current.getValue().copyUnexpired();
      if (!cleanedActivity.isEmpty())
      {
        updatedContainerId2activities.put(containerId, cleanedActivity);
      }
    }
    containerId2activities = updatedContainerId2activities;
  }
  
  @Override
  public final synchronized void clearAll()
  {
    counter.set(1);
    containerId2activities = new ConcurrentHashMap<>();
  }
  
  private final boolean onGetRequest()
  {
    // With the counter reset to 1, the 999th call after a sweep brings it to 1000 and triggers the
    // next sweep.
    int mod = counter.incrementAndGet() % GET_REQUESTS_BETWEEN_AUTO_CLEAR_EXPIRED;
    if (mod == 0)
    {
      clearExpired();
      return true;
    }
    return false;
  }
  
  @Override
  public final List<ActivityRecord> getContainerActivity(Target target)
  {
    // If this call just swept, the map already has no expired records and the plain read is
    // enough. Otherwise, since clearExpiredOnGet returns true, the container is cleaned before it
    // is returned.
    boolean justCleared = onGetRequest();
    //Just cleared strongly consistent, its result can be used directly
    if (!justCleared && clearExpiredOnGet())
    {
      return clearExpiredAndGetContainerActivity(target);
    }
    return getContainerActivitySimple(target);
  }
  
  @Override
  public final List<ActivityRecord> getActivity(Target target)
  {
    // This counts the request once here and once more inside getContainerActivity, whose result is
    // then narrowed to the target's own id.
    onGetRequest();
    return getExactActivitesFromContainerActivities(getContainerActivity(target), target.getId());
  }
  
  /**
   * Locked so that the lookup of an existing container and the put of a new one cannot interleave
   * with another add, a removal or a sweep.
   */
  private final synchronized void addOrMoveToState(String containerId, ActivityRecord activity)
  {
    ContainerActivities existingActivities = containerId2activities.get(containerId);
    if (existingActivities != null)
    {
      existingActivities.addOrUpdate(activity);
      return;
    }
    //No activities in this container - make a new one
    containerId2activities.put(containerId, ContainerActivities.createInstance(activity));
  }
  
  private final synchronized void remove(String containerId, ActivityRecord activity)
  {
    ContainerActivities existingActivities = containerId2activities.get(containerId);
    if (existingActivities == null)
    {
      return;
    }
    existingActivities.remove(activity);
    // A container left empty is removed so that the map holds only containers with activity.
    if (existingActivities.isEmpty())
    {
      containerId2activities.remove(containerId);
    }
  }
  
  private final synchronized List<ActivityRecord> clearExpiredAndGetContainerActivity(Target target)
  {
    String containerId = target.getContainerId();
    ContainerActivities activities = containerId2activities.get(containerId);
    if (activities == null)
    {
      return Collections.emptyList();
    }
    //This copy both checks and removes expired;
    ContainerActivities updatedActivities = activities.copyUnexpired();
    if (!updatedActivities.isEmpty())
    {
      containerId2activities.put(containerId, updatedActivities);
      return updatedActivities.getActivityList();
    }
    containerId2activities.remove(containerId);
    return Collections.emptyList();
  }
  
  private final List<ActivityRecord> getContainerActivitySimple(Target target)
  {
    ContainerActivities activities = containerId2activities.get(target.getContainerId());
    if (activities == null)
    {
      return Collections.emptyList(); //There's nothing here
    }
    return activities.getActivityList();
  }
  
  private final boolean clearExpiredOnGet()
  {
    return true;
  }
  
  @Override
  protected synchronized List<ActivityRecord> getAllActivities()
  {
    ArrayList<ActivityRecord> ret = new ArrayList<>();
    for (ContainerActivities forContainer : containerId2activities.values())
    {
      ret.addAll(forContainer.getActivityList());
    }
    return ret;
  }
}
