package core.traction.sdk.live;

import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

/**
 * Representation of activity within a container.
 * <p>
 * Methods that need to change the list are synchronized.
 */
public final class ContainerActivities
{
  /**
   * The synchronized block on the new instance publishes the assigned list to other threads that
   * later lock it.
   */
  public final static ContainerActivities createInstance(ActivityRecord activity)
  {
    ContainerActivities ret = new ContainerActivities(ImmutableList.of(activity));
    synchronized (ret)
    {
      return ret;
    }
  }
  
  public final static ContainerActivities createInstance(ActivityRecord... activities)
  {
    ContainerActivities ret = new ContainerActivities(ImmutableList.copyOf(activities));
    synchronized (ret)
    {
      return ret;
    }
  }
  
  private ImmutableList<ActivityRecord> list;
  
  private ContainerActivities()
  {
    this(ImmutableList.of());
  }
  
  private ContainerActivities(ImmutableList<ActivityRecord> initList)
  {
    list = initList;
  }
  
  public final synchronized List<ActivityRecord> getActivityList()
  {
    // The returned list is immutable, so callers can use it after the lock is released.
    return list;
  }
  
  public final synchronized boolean isEmpty()
  {
    return list.isEmpty();
  }
  
  public final synchronized void addOrUpdate(ActivityRecord newActivity)
  {
    //Iterate through and see if any is the same activity
    //If so, refresh it in the new state; expired ones are dropped
    boolean accountedFor = false;
    ImmutableList.Builder<ActivityRecord> updated = ImmutableList.builder();
    boolean modified = false;
    // Each change builds a new list; the stored list is replaced only if something differs.
    for (ActivityRecord activity : list)
    {
      // Every matching entry is refreshed, so duplicates of one activity stay duplicated.
      if (activity.isSameActivity(newActivity))
      {
        updated.add(activity.copyToStateAndRefresh(newActivity.getState()));
        accountedFor = true;
        modified = true;
      }
      else if (activity.isExpired())
      {
        //Do nothing, it is not copied over
        modified = true;
      }
      else
      {
        updated.add(activity);
      }
    }
    if (!accountedFor)
    {
      updated.add(newActivity);
      modified = true;
    }
    
    if (modified)
    {
      list = updated.build();
    }
  }
  
  public final synchronized void remove(ActivityRecord findAndRemove)
  {
    ImmutableList.Builder<ActivityRecord> keep = ImmutableList.builder();
    boolean modified = false;
    for (ActivityRecord activity : list)
    {
      // Expired entries are dropped here as well, so remove can change the list even when nothing
      // matches.
      if (activity.isSameActivity(findAndRemove))
      {
        modified = true;
      }
      else if (activity.isExpired())
      {
        modified = true;
      }
      else
      {
        keep.add(activity);
      }
    }
    if (modified)
    {
      list = keep.build();
    }
  }
  
  /**
   * Return a copy of this that does not contain any expired rows.
   * <p>
   * Is cloned while holding the lock on this instance
   */
  public final synchronized ContainerActivities copyUnexpired()
  {
    ImmutableList.Builder<ActivityRecord> unexpired = ImmutableList.builder();
    for (ActivityRecord activity : list)
    {
      if (!activity.isExpired())
      {
        unexpired.add(activity);
      }
    }
    ContainerActivities ret = new ContainerActivities(unexpired.build());
    synchronized (ret)
    {
      return ret;
    }
  }
}
