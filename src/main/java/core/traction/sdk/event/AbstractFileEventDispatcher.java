package core.traction.sdk.event;

import com.bralatix.sdk.admin.Permission;

/**
 * Base of the file event dispatchers: a listener runs as a user only if that user may read the
 * file.
 */
public abstract class AbstractFileEventDispatcher extends AbstractEventDispatcher {

  protected AbstractFileEventDispatcher(String eventType) {
    super(eventType);
  }

  /**
   * @param filePath the file, under the appropriate configuration root
   * @return a check that the user may read the file
   */
  @SuppressWarnings("deprecation")
  protected final RunListenerAsUserConfirmationCheck getConfirmationCheck(String filePath) {
    return new SimpleRunListenerAsUserConfirmationCheck(security -> security.checkFileX(filePath, Permission.READ));
  }
}
