package core.traction.sdk.event;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;

import core.traction.journal.atom.User_;
import core.traction.journal.event.FileEventManager;

import java.util.Date;

import tsi.sdk.Context_;

/**
 * Dispatches file move events to applicable listeners.
 */
public final class FileMoveEventDispatcher extends AbstractFileEventDispatcher
{
  public static final FileMoveEventDispatcher MOVE = new FileMoveEventDispatcher();

  /**
   * Create the instance.
   */
  private FileMoveEventDispatcher()
  {
    // This is the only instance; the private constructor pins the type to file_move.
    super( "file_move" );
  }

  /**
   * Dispatches the specified file move event.
   *
   * @param context
   *        The current context when the event occurred.
   * @param fileName
   *        The file where the event occurred, under the appropriate
   *        configuration root (e.g. {@code /db/attachments/SV/xy.txt}).
   * @param destinationFileName
   *        The new path/name of the file under the appropriate
   *        configuration root (e.g. {@code /db/attachments/SV/xy.txt}).
   * @param isDirectory
   *        Whether {@code fileName} represents a directory.
   */
  public final void dispatch(Context context, String fileName, String destinationFileName, boolean isDirectory)
  {
    Context_ ctx = (Context_)context;
    User_ authorUser = ctx.user();
    Date fileDate = new Date();

    //Immediately dispatch the event to the internal CC's.
    FileEventManager.dispatchFileMoveEvent( this.eventType, fileName, destinationFileName, isDirectory,
      authorUser, fileDate);

    //Dispatch the event (immediate tasks are run now) to the listener CC's.
    SdkEventManager.getInstance().scheduleListeners( (Context_)context,
      EventContext_.forFileMoveEvent( context, this.eventType, fileName, destinationFileName, isDirectory,
        fileDate, authorUser),
      EventListenerUtil.getUrlForFileMove(context, fileName, destinationFileName, isDirectory),
        this.getNotifyConfirmationCheck(fileName, destinationFileName));
  }

  /**
   * @param fileName
   *        The original name of the file that was moved.
   * @param destinationFileName
   *        The new name of the file after the move.
   *
   * @return A {@link RunListenerAsUserConfirmationCheck} for an event for moving a file that
   *         is requesting access for notification of the given move for both the current and
   *         final locations of the file.
   */
  private final RunListenerAsUserConfirmationCheck
    getNotifyConfirmationCheck(String fileName, String destinationFileName)
  {
    // The combined check covers permission for both the old and new locations.
    return MultiRunListenerAsUserConfirmationCheck.forAll(ImmutableList.of(
      this.getConfirmationCheck(fileName), this.getConfirmationCheck(destinationFileName)));
  }
}
