package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.atom.User_;
import core.traction.journal.event.FileEventManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tsi.sdk.Context_;

/**
 * Dispatches file events to applicable listeners.
 */
public final class FileEventDispatcher extends AbstractFileEventDispatcher
{
    /**
     * This map is never read by getInstance, which only returns the constants below.
     */
    private static final Map<String, FileEventDispatcher> custom = new HashMap<>();

    public static final FileEventDispatcher FILE_CREATE =
      new FileEventDispatcher( "file_create" );

    public static final FileEventDispatcher EDIT =
      new FileEventDispatcher( "file_edit" );

    public static final FileEventDispatcher DELETE =
      new FileEventDispatcher( "file_delete" );

    public static final FileEventDispatcher STATUS_CHANGE =
      new FileEventDispatcher( "file_status_change" );

    public static final FileEventDispatcher DIRECTORY_CREATE =
      new FileEventDispatcher( "directory_create" );

    /**
     * Gets the dispatcher for the specified file event.
     *
     * @param eventType
     *        The file event type.
     *
     * @return The dispatcher.
     */
    public static final FileEventDispatcher getInstance( String eventType )
    {
      // A blank type fails here, before the switch.
      StringUtil.checkNotBlankX( eventType, "file event type" );

      //Provide the commonly-used ones that are defined here as constants.
      switch ( eventType )
      {
        case "file_create":
          return FileEventDispatcher.FILE_CREATE;

        case "file_edit":
          return EDIT;

        case "file_delete":
          return DELETE;

        case "file_status_change":
          return STATUS_CHANGE;

        case "directory_create":
          return DIRECTORY_CREATE;

        default:
          // The constructor is public, but this lookup only accepts the five types declared above.
          throw new IllegalArgumentException(
            "Unknown file event type '" + eventType + "'.");
        }
    }

  public FileEventDispatcher(String eventType)
  {
    super(eventType);
  }

  /**
   * Dispatches the specified file event.
   *
   * @param context
   *        The current context when the event occurred.
   * @param filePath
   *        The file where the event occurred, under the appropriate
   *        configuration root.
   */
  public final void dispatch( Context context, String filePath )
  {
      Context_ ctx = (Context_)context;
      User_ authorUser = ctx.user();
      // The same timestamp goes to both the internal dispatch and the listener event.
      Date fileDate = new Date();

      //Immediately dispatch the event to the internal CC's.
      FileEventManager.dispatchFileEvent( this.eventType, filePath, authorUser, fileDate);

      //Dispatch the event (immediate tasks are run now) to the listener CC's.
      SdkEventManager.getInstance().scheduleListeners(ctx,
        EventContext_.forFileEvent( this.eventType, filePath, fileDate, authorUser),
        EventListenerUtil.getUrlForFile(context, filePath), this.getConfirmationCheck(filePath));
  }
}
