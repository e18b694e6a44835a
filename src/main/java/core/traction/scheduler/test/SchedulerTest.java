/*
 * Registers three schedules with the manager returned by ScheduleManagerImpl.get() when generate
 * runs, then prints a heading to the context's output stream. Each schedule has its own handler
 * that writes its events to standard error.
 */
package core.traction.scheduler.test;

import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.scheduler.OncePerDaySchedule;
import core.traction.scheduler.ScheduleEvent;
import core.traction.scheduler.ScheduleHandler;
import core.traction.scheduler.ScheduleManager;
import core.traction.scheduler.ScheduleManagerImpl;

import java.io.IOException;
import java.util.EnumSet;
import java.util.TimeZone;

public class SchedulerTest extends TractionView
{
  public SchedulerTest(ViewAssembly assembly) {
    super(assembly);
  }

  private static class TestHandler implements ScheduleHandler
  {
    @Override
    public void onSchedule(final ScheduleEvent scheduleEvent)
    {
      // Prints the event's id and state to standard error, so events appear separately from the
      // view's output stream.
      System.err.println(scheduleEvent.getId() + ": " + scheduleEvent.getState());
    }
  }

  public int getVolumeIndex()
  {
    return 0;
  }
  public void generate() throws IOException
  {
    final ScheduleManager scheduleManager = ScheduleManagerImpl.get();
    scheduleManager.setSchedule("test0", new OncePerDaySchedule(323, EnumSet.allOf(OncePerDaySchedule.Day.class)), new TestHandler(), "Go to bed");
    scheduleManager.setSchedule("test1", new OncePerDaySchedule(383, EnumSet.allOf(OncePerDaySchedule.Day.class)), new TestHandler(), "Go to bed");
    // Unlike the two schedules above, which take a number and a set of all days, this one takes a
    // cron-style expression and an explicit time zone.
    scheduleManager.setSchedule("test2", new OncePerDaySchedule("0 45 15 ? * MON-FRI *", TimeZone.getTimeZone("Europe/Berlin")), new TestHandler(), "Cron string");

    context.getOutputStream().println("SchedulerManager test");
  }
}
