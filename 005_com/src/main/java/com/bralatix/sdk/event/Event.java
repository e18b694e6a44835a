package com.bralatix.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/** Base class of all run-time events. */
public abstract class Event<S>
{
    /**
     * 'post' event type name.
     */
    public static final String POST = "post";

    /**
     * {@link EditEvent 'edit'} event type name.
     * 
     * @see EditEvent
     */
    public static final String EDIT = "edit";

    /**
     * 'reclassify' event type name.
     */
    public static final String RECLASSIFY = "reclassify";

    /**
     * {@link EraseEvent 'erase'} event type name.
     * 
     * @see EraseEvent
     */
    public static final String ERASE = "erase";

    /**
     * {@link EmailEvent 'email'} event type name.
     * 
     * @see EmailEvent
     */
    public static final String EMAIL = "email";

    /**
     * 'lock' event type name.
     */
    public static final String LOCK = "lock";

    /**
     * 'unlock' event type name.
     */
    public static final String UNLOCK = "unlock";

    /**
     * 'publish' event type name.
     */
    public static final String PUBLISH = "publish";

    /**
     * 'unpublish' event type name.
     */
    public static final String UNPUBLISH = "unpublish";

    /**
     * 'hide' event type name.
     */
    public static final String HIDE = "hide";

    /**
     * 'show' event type name.
     */
    public static final String SHOW = "show";

    /**
     * {@link BeforeEraseEvent 'before_erase'} event type name.
     * 
     * @see BeforeEraseEvent
     */
    public static final String BEFORE_ERASE = "before_erase";

    /**
     * 'file_create' event type name.
     */
    public static final String FILE_CREATE = "file_create";

    /**
     * 'file_edit' event type name.
     */
    public static final String FILE_EDIT = "file_edit";

    /**
     * 'file_delete' event type name.
     */
    public static final String FILE_DELETE = "file_delete";

    /**
     * 'file_status_change' event type name.
     */
    public static final String FILE_STATUS_CHANGE = "file_status_change";

    /**
     * {@link DirectoryCreateEvent 'directory_create'} event type name.
     * 
     * @see DirectoryCreateEvent
     */
    public static final String DIRECTORY_CREATE = "directory_create";

    /**
     * 'file_move' event type name.
     */
    public static final String FILE_MOVE = "file_move";

    /**
     * 'init' event type name.
     */
    public static final String INIT = "init";

    /**
     * 'user_create' event type name.
     */
    public static final String USER_CREATE =
            "user_create";

    /**
     * 'user_edit_settings' event type name.
     */
    public static final String USER_EDIT_SETTINGS =
            "user_edit_settings";

    /**
     * 'user_edit_name' event type name.
     */
    public static final String USER_EDIT_NAME =
            "user_edit_name";

    /**
     * 'user_toggle_active' event type name.
     */
    public static final String USER_TOGGLE_ACTIVE =
            "user_toggle_active";

    /**
     * 'project_create' event type name.
     */
    public static final String PROJECT_CREATE =
            "project_create";

    /**
     * 'project_edit_settings' event type name.
     */
    public static final String PROJECT_EDIT_SETTINGS =
            "project_edit_settings";

    /**
     * 'project_edit_name' event type name.
     */
    public static final String PROJECT_EDIT_NAME =
            "project_edit_name";

    /**
     * 'project_toggle_active' event type name.
     */
    public static final String PROJECT_TOGGLE_ACTIVE =
            "project_toggle_active";

    /**
     * 'project_delete' event type name.
     */
    public static final String PROJECT_DELETE =
            "project_delete";

    /**
     * Subclasses read context and eventSource directly; eventContext is reached only through
     * getAuthorUser.
     */
    protected final Context context;
    private EventContext eventContext;
    protected final S eventSource;

    protected Event(Context context, EventContext eventContext, S eventSource)
    {
        this.context = context;
        this.eventContext = eventContext;
        this.eventSource = eventSource;
    }

    /** @return the provided event source */
    public final S getEventSource()
    {
        return eventSource;
    }

    /** @return the author's user information, or {@code null} if not available */
    public final User getAuthorUser()
    {
        // eventContext may be null, for example for events built without author context, and then
        // the author is null.
        if (eventContext == null)
            return null;

        return eventContext.getAuthorUser();
    }

    /** @return the event type */
    public abstract String getEventType();

    public final String getListenerName()
    {
        // The listener name is the view assembly's configuration name and is used to tag debug log
        // lines.
        return context.getViewAssembly().getConfiguration().getName();
    }
}
