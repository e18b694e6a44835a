package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.event.FileNotifier;

import core.traction.journal.atom.User_;
import core.traction.journal.event.FileEventManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tsi.sdk.Context_;

/**
 * The notifier for file create, edit, delete, status change, and folder create events.
 */
public final class FileNotifier_ extends FileNotifier
{
    // =================================================================================
    //  Instance registry
    // =================================================================================
    private static final Map<String,FileNotifier_> eventName2notifier = new HashMap<>();
    
    /**
     * These fields are initialised after the map above; putting them earlier would make the map
     * null when getOrCreateInstance runs.
     */
    public static final FileNotifier_ createFile        = getOrCreateInstance("file_create");
    public static final FileNotifier_ editFile          = getOrCreateInstance("file_edit");
    public static final FileNotifier_ deleteFile        = getOrCreateInstance("file_delete");
    public static final FileNotifier_ fileStatusChange  = getOrCreateInstance("file_status_change");
    public static final FileNotifier_ createDirectory   = getOrCreateInstance("directory_create");
    
    /**
     * Gets the FileNotifier_ where event-type is eventName. This creates the instance if needed, so
     * clients can register their own type of events for future use.
     */
    public static final synchronized FileNotifier_ getOrCreateInstance(String eventName)
    {
        // Asking again for the same name returns the same instance, never a second one.
        FileNotifier_ instance = eventName2notifier.get(eventName);
        if (instance != null)
        {
            return instance;
        }
        
        instance = new FileNotifier_(eventName);
        eventName2notifier.put(eventName, instance);
        return instance;
    }

    /**
     * Gets the FileNotifier_ where event-type is eventName.
     *
     * @throws IllegalArgumentException if there is no such registered FileNotifier_.
     */
    public static final synchronized FileNotifier_ getInstance(String eventName)
    {
        // Unlike getOrCreateInstance this never registers a name; unknown names throw an
        // exception.
        FileNotifier_ instance = eventName2notifier.get(eventName);
        if (instance != null)
        {
            return instance;
        }
        
        throw new IllegalArgumentException("No such file event type as " + eventName + ".");
    }

    
    // =================================================================================
    //  Constructor
    // =================================================================================
    private FileNotifier_(String event)
    {
        super(event);
    }
    
    // =================================================================================
    //  Methods
    // =================================================================================
    /**
     * Notifies listeners of a file event, if they can see the file.
     *
     * @param  context  the context in which to fire the events.
     * @param  authorUser  the user responsible for the event.
     * @param  filePath  the path to the file, e.g. "/db/attachments/AUTO_123456.html".
     * @param  date  the date that should be logged for the event.
     */
    public final void notify(final Context context, final User_ authorUser, final String filePath, Date date)
    {
        // Unlike FileMoveNotifier_, only one path is checked here.
        FileEventManager.dispatchFileEvent(event, filePath, authorUser, date);
        Notifier_.notifyOfFileEvent(context,
                                   authorUser,
                                   event,
                                   filePath,
                                   new FilePermissionsCheck(event, filePath),
                                   date);
    }   
            
    final void notifyInternal(Context_ context, String filePath, Date date)
    {
        notify(context, context.user(), filePath, date);
    }
}
