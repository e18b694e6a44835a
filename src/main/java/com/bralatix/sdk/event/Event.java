package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/**
 * Represents some event that has occurred in the Traction Journal.
 * <p/>
 * This class is not intended for direct instantiation; instead, you should instantiate one of
 * its subclasses, each of which provides API that makes sense as a method on a domain-specific object.
 */
public abstract class Event<S>
{
    
    // Here, we are going to define the set of all known events.
    
    /**
     * The {@link Event} for a post into a container on a listener. See {@link ContainerEvent}.
     */
    public static final String POST = "post";
    
    /**
     * The {@link Event} for an edit of an existing entry on a listener. See {@link EntryEvent}.
     */
    public static final String EDIT = "edit";
    
    /**
     * The {@link Event} for a reclassification of an existing entry on a listener. See {@link ReclassifyEvent}.
     */
    public static final String RECLASSIFY = "reclassify";
    
    /**
     * The {@link Event} for an erasure of an existing entry on a listener. See {@link EraseEvent}.
     */
    public static final String ERASE = "erase";
    
    /**
     * The {@link Event} for an entry being sent by email on a listener. See {@link EmailEvent}.
     */
    public static final String EMAIL = "email";
    
    /**
     * The {@link Event} for an entry being locked on a listener. See {@link EntryEvent}.
     */
    public static final String LOCK = "lock";
    
    /**
     * The {@link Event} for an entry being unlocked on a listener. See {@link EntryEvent}.
     */
    public static final String UNLOCK = "unlock";
    
    /**
     * The {@link Event} for an entry being published on a listener. See {@link EntryEvent}.
     */
    public static final String PUBLISH = "publish";
    
    /**
     * The {@link Event} for an entry being unpublished on a listener. See {@link EntryEvent}.
     */
    public static final String UNPUBLISH = "unpublish";
    
    /**
     * The {@link Event} for an entry being hidden on a listener. {@link EntryEvent}.
     */
    public static final String HIDE = "hide";
    
    /**
     * The {@link Event} for an entry being unhidden on a listener. {@link EntryEvent}.
     */
    public static final String SHOW = "show";
    
    /**
     * The event fired before an erasure.
     */
    public static final String BEFORE_ERASE = "before_erase";
    
    /**
     * The {@link Event} for a file being created. See {@link ContainerEvent}.
     */
    public static final String FILE_CREATE = "file_create";
    
    /**
     * The {@link Event} for a file being edited. See {@link FileEvent}.
     */
    public static final String FILE_EDIT = "file_edit";
    
    /**
     * The {@link Event} for a file being deleted. See {@link FileEvent}.
     */
    public static final String FILE_DELETE = "file_delete";
    
    /**
     * The {@link Event} for a file's status being changed. See {@link FileEvent}.
     */
    public static final String FILE_STATUS_CHANGE = "file_status_change";
    
    /**
     * The event for a directory being created. See {@link DirectoryEvent}.
     */
    public static final String DIRECTORY_CREATE = "directory_create";
    
    /**
     * The event for a file being moved to a different directory. See {@link FileMoveEvent}.
     */
    public static final String FILE_MOVE = "file_move";
    
    /**
     * The event for an entry's initialization.
     */
    public static final String INIT = "init";
    
    /**
     * An event dealing with a user being created. See {@link UserEvent}.
     */
    public static final String USER_CREATE = "user_create";

    /**
     * An event dealing with a user's settings being edited.
     * See {@link UserEvent}.
     */
    public static final String USER_EDIT_SETTINGS = "user_edit_settings";

    /**
     * An event dealing with a user's name being edited.
     * See {@link UserEvent}.
     */
    public static final String USER_EDIT_NAME = "user_edit_name";

    /**
     * An event dealing with a user being toggled active or inactive.
     * See {@link UserEvent}.
     */
    public static final String USER_TOGGLE_ACTIVE = "user_toggle_active";
    
    /**
     * An event dealing with a project being created.
     * See {@link ProjectEvent}.
     */
    public static final String PROJECT_CREATE = "project_create";
    
    /**
     * An event dealing with a project's settings being edited.
     * See {@link ProjectEvent}.
     */
    public static final String PROJECT_EDIT_SETTINGS = "project_edit_settings";

    /**
     * An event dealing with a project's name being edited.
     * See {@link ProjectEvent}.
     */
    public static final String PROJECT_EDIT_NAME = "project_edit_name";

    /**
     * An event dealing with a project being toggled active or inactive.
     * See {@link ProjectEvent}.
     */
    public static final String PROJECT_TOGGLE_ACTIVE = "project_toggle_active";
    
    /**
     * An event dealing with a project's being soft deleted or undeleted.
     * See {@link ProjectEvent}.
     */
    public static final String PROJECT_DELETE = "project_delete";
    
    /**
     * Subclasses use this context to reach the journal and SDK factory.
     */
    protected final Context context;

    /**
     * May be null, in which case no author is reported.
     */
    private final EventContext eventContext;
    
    /**
     * The object the event concerns, such as the target id for entry events.
     */
    protected final S eventSource;

    // ------------
    // Constructor
    // -----------
    
    /**
     * @param context
     * @param ec
     * @param eventSource 
     */
    protected Event(Context context, EventContext ec, final S eventSource)
    {
        this.context = context;
        this.eventContext = ec;
        this.eventSource = eventSource;
    }
    
    /**
     * Returns the source object for which this event was created.
     */
    public final S getEventSource()
    {
        return eventSource;
    }
    
    /**
     * Returns the authenticated user associated with this Event, or null.
     */
    public final User getAuthorUser()
    {
        // A missing event context is treated as an event without an author.
        if (eventContext == null)
            return null;
        
        return eventContext.getAuthorUser();
    }
    
    /**
     * @return the type of the event. One of the static event constants declared in this class or a more specific sub-event.
     */
    abstract public String getEventType();
    
    /**
     * Gets and returns the name of the listener that is associated with this Event object,
     * taken from the configuration of the context's view assembly.
     */
    public final String getListenerName()
    {
        // The name comes from the view assembly's configuration, so it depends on the context the
        // event was built with.
        return context.getViewAssembly().getConfiguration().getName();
    }
    
}
