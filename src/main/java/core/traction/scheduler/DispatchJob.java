/*
 * Quartz job run on each fire, which looks up the JobDispatcher keyed by the trigger's name and
 * passes it the scheduled fire time.
 */
package core.traction.scheduler;

import com.bralatix.sdk.util.log.Debug;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DispatchJob implements Job {
  public void execute (JobExecutionContext context) throws JobExecutionException {
    // The trigger name is the id given to setSchedule, which is also the dispatcher key.
    final String id = context.getTrigger().getKey().getName();
    final JobDispatcher dispatcher = ScheduleManagerImpl.get().getDispatcher (id);
    if (dispatcher != null) {
      dispatcher.dispatch (context.getScheduledFireTime());
    } else {
      Debug.logWarning ("Scheduler couldn't find dispatcher with id=" + id);
    }
  }
}
