/*
 * Keeps one project-event notifier per event name. The four public constants are built during
 * class initialization through getOrCreateInstance, which fills a static map. getInstance can then
 * look them up by name. notifyInternal uses the context's current user as the author and hands the
 * project, its URL, a ProjectPermissionsCheck and the current time to
 * Notifier_.notifyOfProjectEvent.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.event.ProjectNotifier;

import core.traction.journal.atom.User_;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tsi.sdk.Context_;

public final class ProjectNotifier_ extends ProjectNotifier
{
    /**
     * This map must be declared above the constants. Static initializers run in textual order, and
     * the constants store themselves here.
     */
    private static final Map<String, ProjectNotifier_> eventName2notifier = new HashMap<>();

    public static final ProjectNotifier_ createProject_ = getOrCreateInstance("project_create");
    public static final ProjectNotifier_ editProjectSettings_ = getOrCreateInstance("project_edit_settings");
    public static final ProjectNotifier_ editProjectName_ = getOrCreateInstance("project_edit_name");
    public static final ProjectNotifier_ toggleProjectActive_ = getOrCreateInstance("project_toggle_active");
    
    /**
     * A repeated name returns the stored instance, so each event name maps to exactly one
     * notifier.
     */
    private static final ProjectNotifier_ getOrCreateInstance(String eventName)
    {
        ProjectNotifier_ instance = eventName2notifier.get(eventName);
        if(instance != null)
            return instance;
        instance = new ProjectNotifier_(eventName);
        eventName2notifier.put(eventName, instance);
        return instance;
    }
    
    /**
     * For example, "project_create" returns createProject_. A name that was never registered
     * throws IllegalArgumentException instead of returning null.
     */
    public static final ProjectNotifier_ getInstance(String eventName)
    {
        ProjectNotifier_ instance = eventName2notifier.get(eventName);
        if(instance != null)
            return instance;
        throw new IllegalArgumentException("No such project event type as " + eventName + ".");
    }
    
    /**
     * The constructor is private, so instances exist only through the registry.
     */
    private ProjectNotifier_(String event)
    {
        super(event);
    }
    
    private final void notify(Context context, User_ authorUser, Project target)
    {
        // A new permission check is built for each call, bound to this event and target. The
        // timestamp is taken at the moment of the call.
        Notifier_.notifyOfProjectEvent(context, authorUser, super.event, target, EventListenerUtil.getUrlForProject(context, target), new ProjectPermissionsCheck(super.event, target), new Date());
    }

    final void notifyInternal(Context_ ctx, Project target)
    {
        notify(ctx, ctx.user(), target);
    }

}
