/*
 * Supplies the Quartz schedule builder that ScheduleManagerImpl puts on each trigger.
 */
package core.traction.scheduler;

import org.quartz.ScheduleBuilder;

public interface ScheduleDefinition {


  public ScheduleBuilder toScheduleBuilder();
}
