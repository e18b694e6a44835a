/*
 * Server admin page that lists each entry in the dispatcher map as an HTML table row, showing its
 * id, the schedule description, the live Quartz trigger and the caller's state object. It reads
 * all data through the ScheduleManager singleton and takes no actions.
 */
package core.traction.scheduler;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

import tsi.sdk.view.AdminView;

public class SchedulerView extends AdminView {

  public SchedulerView(ViewAssembly assembly) {
    super(assembly);
  }


  @Override
  protected AdminType getAdminType() {
    return AdminType.SERVER;
  }


  @Override
  public String getDefaultTitle() {
    return "Scheduler Status";
  }


  @Override
  public String getDefaultIconPath() {
    return null;
  }


  @Override
  protected void modifyScopeOther(Scope scope) {
    // The page adds nothing to the scope.
  }


  @Override
  public void process (String trigger) throws IOException {
  }


  /**
   * Used for the header cells too; the text is written exactly as given.
   */
  private void td (PrintWriter out, String html) throws IOException {
    out.print ("<td>" + html + "</td>");
  }


  @Override
  public void displayBody (Scope scope, PrintWriter out) throws IOException {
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
        // The trigger key uses the same id as the dispatcher key. String.valueOf prints null when
        // the scheduler has no trigger for it, and a lookup failure puts the exception text in the
        // cell instead.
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
