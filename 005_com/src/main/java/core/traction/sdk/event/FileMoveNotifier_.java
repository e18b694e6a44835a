package core.traction.sdk.event;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.event.FileMoveNotifier;

import core.traction.journal.atom.User_;
import core.traction.journal.event.FileEventManager;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

/**
 * The notifier for file move events.
 *
 * @see  FileNotifier
 */
public final class FileMoveNotifier_ extends FileMoveNotifier
{
    // =================================================================================
    //  Instance registry
    // =================================================================================
    public static final FileMoveNotifier_ moveFile = new FileMoveNotifier_("file_move");
    
    public static final FileMoveNotifier_ getInstance(String event)
    {
        // defaultString maps null to "", so a null event gets null back and not an exception.
        switch (StringUtils.defaultString(event))
        {
            case "file_move": 
                return moveFile;
            
            // Callers must handle a null result for any name other than "file_move".
            default:
                // an invalid string
                return null;
        }
    }
    
    // =================================================================================
    //  Constructor
    // =================================================================================
    private FileMoveNotifier_(String event)
    {
        super(event);
    }
    
    // =================================================================================
    //  Methods
    // =================================================================================
    /**
     * Notifies listeners that the file was moved.
     *
     * @param  context  the context in which to fire the events.
     * @param  authorUser  the user responsible for the event.
     * @param  sourcePath  the path to the file that was moved.
     * @param  destinationPath  the path the file was moved to.
     * @param  isDirectory  true if sourcePath is a directory; false if it is a file
     * @param  date  the date that should be logged for the event.
     */
    public final void notify(final Context context, final User_ authorUser, final String sourcePath, final String destinationPath, final boolean isDirectory, Date date)
    {
        // File-event dispatch comes first, then the listener notification.
        FileEventManager.dispatchFileMoveEvent(event, sourcePath, destinationPath, isDirectory, authorUser, date);
        Notifier_.notifyOfFileMoveEvent(context,
                                        authorUser,
                                        event,
                                        sourcePath,
                                        destinationPath,
                                        isDirectory,
                                        getNotifyConfirmationCheck(sourcePath, destinationPath),
                                        date);
    }   
            
    final void notifyInternal(Context_ context, String sourcePath, String destinationPath, boolean isDirectory, Date date)
    {
        notify(context, context.user(), sourcePath, destinationPath, isDirectory, date);
    }
    
    /**
     * Returns a {@link NotifyConfirmationCheck} object, which will check both source and destination paths.
     */
    private final NotifyConfirmationCheck getNotifyConfirmationCheck(String sourcePath, String destinationPath)
    {
        // Both paths are checked, so a listener fires only when its user passes both the source
        // and the destination checks as combined by MultiNotifyConfirmationCheck.
        return new MultiNotifyConfirmationCheck(ImmutableList.of(new FilePermissionsCheck(event, sourcePath), new FilePermissionsCheck(event, destinationPath)), false);
    }
}
