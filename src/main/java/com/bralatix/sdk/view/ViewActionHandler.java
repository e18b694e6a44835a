package com.bralatix.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;

import java.io.IOException;

/**
 * An object that handles executing actions.
 */
public abstract class ViewActionHandler {

  protected final Context context;

  // ==== constructor ====

  public ViewActionHandler(Context context) {
    this.context = context;
  }

  // ==== public methods ====

  public final String getActionName() {
    return getAction().getConfiguration().getName();
  }

  public final Context getContext() {
    return context;
  }

  // ==== public abstract methods ====

  public abstract ViewAction getAction();

  /**
   * Executes the action and prints any necessary output directly to the response.
   */
  public abstract void execute() throws IOException;

  /**
   * Executes the action without producing any kind of displayable result.
   *
   * @return <code>true</code> if the action was executed successfully.
   * @throws UnsupportedOperationException if this kind of handler does not support it.
   */
  public boolean executeOnly() throws IOException, UnsupportedOperationException {
    // Callers should check supportsExecuteOnly first, because the default implementation always
    // throws.
    throw new UnsupportedOperationException(
        "This action does not support the executeOnly method.");
  }

  /**
   * Identifies whether {@link #executeOnly()} is implemented by this handler.
   */
  public boolean supportsExecuteOnly() {
    // Overriding executeOnly also requires overriding this method to return true.
    return false;
  }

  // ==== getters of execution properties ====

  public final TractionId getTargetId() {
    return context.getUrl().getTargetId();
  }

  /**
   * Returns the entry being targeted by this action.
   *
   * @param clean Set to <code>true</code> to get the exact entry.
   */
  public final Entry getTargetEntry(boolean clean)
      throws AuthenticationException, DocumentLoadFailedException, MessageException {
    if (clean) {
      return getExactTargetEntry();
    } else {
      return getTargetEntry();
    }
  }

  /**
   * Returns the entry being targeted by this action.
   */
  public final Entry getTargetEntry() throws AuthenticationException,
      DocumentLoadFailedException, MessageException {
    TractionId id = context.getUrl().getTargetId();
    if (id == null) {
      // A missing target is reported as a user-facing message, not as a null return.
      throw new MessageException("No target has been specified.");
    }
    // Both lookups use a clean journal request, so current URL filters do not affect which entry
    // is resolved.
    return context.getJournal().getEntry(id, context.createCleanJournalRequest());
  }

  /**
   * Returns the exact entry being targeted by this action.
   */
  public final Entry getExactTargetEntry() throws AuthenticationException,
      DocumentLoadFailedException, MessageException {
    TractionId id = context.getUrl().getTargetId();
    if (id == null) {
      throw new MessageException("No target has been specified.");
    }
    return context.getJournal().getExactEntry(id, context.createCleanJournalRequest());
  }

  /**
   * Identifies whether the action is meant to operate on elements only within the current project.
   *
   * Some actions should override to return <code>false</code>.
   */
  public boolean requiresCurrentProject() {
    return true;
  }

  /**
   * Transforms this action handler into a valid request to a view that should generate any actual
   * output.
   */
  public TractionUrl getForwardActionToViewUrl(String viewType) {
    // The current URL is copied so that changing the type and parameters does not alter the
    // request's own URL.
    TractionUrl url = context.getUrl().copy();
    url.setType(viewType);
    keepTargetParameters(url);
    return url;
  }

  // ==== static utility methods ====

  public static final void keepTargetParameters(TractionUrl url) {
    // Preserves the parameters that identify the action's target across the forward.
    url.keepParameter("entryid");
    url.keepParameter("curentry");
    url.keepParameter("curitem");
  }
}
