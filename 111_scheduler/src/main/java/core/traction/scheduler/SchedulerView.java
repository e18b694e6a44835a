package core.traction.scheduler;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

import tsi.sdk.view.AdminView;

/**
 * Admin page listing every registered schedule with its live Quartz trigger and state.
 */
public class SchedulerView extends AdminView {

  @Override
  public int getAdminType() {
    return 2;
  }


  @Override
  public String getDefaultTitle() {
    return "Scheduler Status";
  }


  @Override
  public String getDefaultIcon() {
    return null;
  }


  @Override
  public void process (String trigger) throws IOException {
  }


  /**
   * The html argument is written without escaping, so ids, descriptions and state text appear as
   * raw markup.
   */
  private void td (PrintWriter out, String html) throws IOException {
    out.print ("<td>" + html + "</td>");
  }


  @Override
  public void displayBody (SdlFactory sdl, Scope scope, PrintWriter out) throws IOException {
    final ScheduleManager impl = ScheduleManagerImpl.get();

    out.print ("<table class=\"com-traction-scheduler\">");
    out.print ("<thead><tr>");
    td (out, "ID");
    td (out, "Schedule");
    td (out, "Trigger");
    td (out, "State");
    out.print ("</tr></thead><tbody>");
    for (Map.Entry<String, JobDispatcher> e : impl.getAllDispatchers()) {
      final String id = e.getKey();
      final JobDispatcher job = e.getValue();
      out.print ("<tr>");
      td (out, id);
      td (out, job.scheduleDescription);
      try {
        // The trigger can be null if the dispatcher is registered but scheduling has not finished
        // or has failed; String.valueOf then prints "null".
        final Trigger trigger = impl.getSchedulerTrigger(TriggerKey.triggerKey(id));
        td (out, String.valueOf (trigger));
      } catch (SchedulerException e1) {
        td (out, e1.toString());
      }
      td (out, String.valueOf (job.state));
      out.print ("</tr>");
    }
    out.print ("</tbody></table>");
  }
}
