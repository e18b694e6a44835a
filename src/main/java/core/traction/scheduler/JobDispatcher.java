/*
 * Binds a schedule id to its handler and state, and turns each fire into a ScheduleEvent for that
 * handler.
 */
package core.traction.scheduler;

import java.util.Date;

public class JobDispatcher {
  protected final String id;
  protected final ScheduleHandler handler;
  protected final Object state;
  /**
   * Text from the schedule's toString, shown on the scheduler status page.
   */
  protected final String scheduleDescription;


  public JobDispatcher (final String id, final ScheduleHandler handler, final Object state, final String scheduleDescription) {
    this.id = id;
    this.handler = handler;
    this.state = state;
    this.scheduleDescription = scheduleDescription;
  }


  public void dispatch (final Date scheduledFireTime) {
    handler.onSchedule (new ScheduleEvent (id, scheduledFireTime, state));
  }
}
