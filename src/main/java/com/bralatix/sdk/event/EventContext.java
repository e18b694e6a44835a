package com.bralatix.sdk.event;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * Access to context information specific to an event, such as author information.
 */
public interface EventContext
{
    /**
     * Type of object from which the event is emitted.
     */
    enum SourceType
    {
        /** The event emitted from a journal entry. */
        ENTRY,
        /** The event emitted from a file. */
        FILE,
        /** The event emitted from a user. */
        USER,
        /** The event emitted from a project. */
        PROJECT,
        /** The event emitted by the system. */
        SYSTEM,
        /** Unknown event. */
        UNKNOWN;

        public String getName()
        {
            // Lower-cases independently of the default locale, for example USER gives "user".
            return name().toLowerCase(Locale.ROOT);
        }

        public static final SourceType fromEvent(String event)
        {
            if (event == null)
                return UNKNOWN;
            // Any event name with the "worklist_" prefix counts as an entry event before the
            // switch is checked.
            if (event.startsWith("worklist_"))
                return ENTRY;

            // Any unlisted name maps to UNKNOWN.
            switch (event)
            {
                case Event.POST:
                case Event.EDIT:
                case Event.RECLASSIFY:
                case Event.ERASE:
                case Event.EMAIL:
                case Event.LOCK:
                case Event.UNLOCK:
                case Event.PUBLISH:
                case Event.UNPUBLISH:
                case Event.HIDE:
                case Event.SHOW:
                case Event.BEFORE_ERASE:
                    return ENTRY;
                case Event.FILE_CREATE:
                case Event.FILE_EDIT:
                case Event.FILE_DELETE:
                case Event.FILE_MOVE:
                case Event.FILE_STATUS_CHANGE:
                case Event.DIRECTORY_CREATE:
                    return FILE;
                case Event.INIT:
                    return SYSTEM;
                case Event.USER_CREATE:
                case Event.USER_EDIT_SETTINGS:
                case Event.USER_EDIT_NAME:
                case Event.USER_TOGGLE_ACTIVE:
                    return USER;
                case Event.PROJECT_CREATE:
                case Event.PROJECT_EDIT_SETTINGS:
                case Event.PROJECT_EDIT_NAME:
                case Event.PROJECT_TOGGLE_ACTIVE:
                case Event.PROJECT_DELETE:
                    return PROJECT;
            }
            return UNKNOWN;
        }
    }

    /** @return the triggered event */
    String getEvent();

    /** @return the type of object the event is emitted from */
    SourceType getSourceType();

    /**
     * @return the ID of the emitted entry
     */
    TractionId getSource();

    /**
     * @return the document ID of the emitted source
     */
    String getSourceDocumentId();

    /**
     * @return the relative path of the emitted file
     */
    String getFileSource();

    /**
     * @return the relative path the emitted file is moved to
     */
    String getFileMoveDestination();

    /**
     * @return {@code true} if the emitted file is a directory
     */
    boolean isFileDirectory();

    /**
     * @return the emitting user
     */
    User getUserSource();

    /**
     * @return the emitting project
     */
    Project getProjectSource();

    /** @return the state map for this event */
    ConcurrentMap<Object, Object> getState();

    /**
     * @return additional client data for this event, stored in the state map under "data", or {@code null} if there
     *         is none
     */
    @SuppressWarnings("unchecked")
    default Map<? super String, Object> getData()
    {
        // Unchecked cast: whatever is stored under "data" must be a map, or callers get a
        // ClassCastException when they use it.
        return (Map<? super String, Object>) getState().get("data");
    }

    /**
     * @return the event's date
     */
    Date getDate();

    /**
     * @return the user that triggered the event
     */
    User getAuthorUser();
}
