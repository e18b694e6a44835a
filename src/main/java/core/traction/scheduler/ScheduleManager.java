package core.traction.scheduler;

import java.util.Map;
import java.util.Set;

import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**Service for accepting {@linkplain ScheduleDefinition}s and
 * applying them using {@linkplain org.quartz.Scheduler}.
 */
public interface ScheduleManager {

  /**Adds or updates a new schedule.
   * @param id The unique identifier for this schedule.
   * @param schedule The {@linkplain ScheduleDefinition} representing when the schedule
   *   should execute (see also {@linkplain ScheduleHandler#onSchedule})
   * @param handler A {@linkplain ScheduleHandler} implementation that will be called
   *   when the schedule elapses.
   * @param state A custom object associated with the schedule to pass back to the
   *   handler.
   */
  public void setSchedule (String id, ScheduleDefinition schedule, ScheduleHandler handler, Object state);


  /**Removes a schedule (silently does nothing if a job with the given id does not exist).
   * @return true if a scheduled job with the ID was found (and removed)
   */
  public boolean removeSchedule (String id);


  /**
   * Returns null if no schedule with this id is registered.
   */
  JobDispatcher getDispatcher(String id);
  /**
   * A live view of the registrations, so it reflects concurrent changes while iterating.
   */
  Set<Map.Entry<String, JobDispatcher>> getAllDispatchers();
  Trigger getSchedulerTrigger (TriggerKey key) throws SchedulerException;
}
