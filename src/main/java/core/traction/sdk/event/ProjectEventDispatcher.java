/*
 * Fires project-level events to the configured event listeners. Four shared dispatchers cover the
 * known event names, and getInstance maps a name to one of them. dispatch builds the event context
 * from the context's acting user and the current time. It then hands that context to the event
 * manager together with the project's URL and a per-user project-access check.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.atom.User_;

import java.util.Date;

import tsi.sdk.Context_;

public final class ProjectEventDispatcher extends AbstractEventDispatcher {

  public static final ProjectEventDispatcher CREATE = new ProjectEventDispatcher("project_create");
  
  public static final ProjectEventDispatcher EDIT_SETTINGS = new ProjectEventDispatcher("project_edit_settings");
  
  public static final ProjectEventDispatcher EDIT_NAME = new ProjectEventDispatcher("project_edit_name");
  
  public static final ProjectEventDispatcher TOGGLE_ACTIVE = new ProjectEventDispatcher("project_toggle_active");
  
  /**
   * @param eventName
   * @return
   * @throws RuntimeException if the event name given is unknown
   */
  public static final ProjectEventDispatcher getInstance(String eventName) {
    // A blank name is rejected here. Any other name outside the four cases reaches the default
    // branch and throws IllegalArgumentException.
    StringUtil.checkNotBlankX(eventName, "project event type");
    switch (eventName) {
      case "project_create":
        return CREATE;
      case "project_edit_settings":
        return EDIT_SETTINGS;
      case "project_edit_name":
        return EDIT_NAME;
      case "project_toggle_active":
        return TOGGLE_ACTIVE;
      default:
        throw new IllegalArgumentException("Unknown project event type '" + eventName + "'.");
    }
  }
  
  public ProjectEventDispatcher(String eventType) {
    super(eventType);
  }

  public final void dispatch(Context context, Project project) {
    // The cast requires the server's Context_ implementation; any other Context type throws
    // ClassCastException.
    Context_ ctx = (Context_)context;
    User_ authorUser = ctx.user();
    // This overload has no surrounding catch, so a RuntimeException from scheduling reaches the
    // caller of dispatch.
    SdkEventManager.getInstance().scheduleListeners(ctx, EventContext_.forProjectEvent(this.eventType, project, new Date(), authorUser),
        EventListenerUtil.getUrlForProject(context, project), getConfirmationCheck(project));
  }

  /**
   * @param project
   * @return a check that the user has access to the project
   */
  private final RunListenerAsUserConfirmationCheck getConfirmationCheck(Project project) {
    return new SimpleRunListenerAsUserConfirmationCheck(security -> security.checkAccessX(project));
  }
  
}
