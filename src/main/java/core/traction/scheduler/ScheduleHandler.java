package core.traction.scheduler;

public interface ScheduleHandler {
  /**Called by {@linkplain ScheduleManager} when the associated schedule has elapsed.
   */
  public void onSchedule (ScheduleEvent evt);
}
