/*
 * Read-only record of one fire: schedule id, planned fire time and the caller's state. It can be
 * built only within this package or by subclasses.
 */
package core.traction.scheduler;

import java.util.Date;

public class ScheduleEvent {
  private String id;
  private Date scheduledFireTime;
  private Object state;


  protected ScheduleEvent (String id, Date scheduledFireTime, Object state) {
    this.id = id;
    this.scheduledFireTime  = scheduledFireTime;
    this.state  = state;
  }


  public String getId() {
    return id;
  }


  public Date getScheduledFireTime() {
    return scheduledFireTime;
  }


  public Object getState() {
    return state;
  }

}
