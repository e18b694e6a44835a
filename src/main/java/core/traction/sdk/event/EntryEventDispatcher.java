package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;

import core.traction.journal.atom.User_;
import core.traction.journal.event.EntryEventManager;

import java.util.Date;

import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * Dispatches entry events (post, edit, ...) to the internal entry event listeners and schedules the
 * configured event listeners; there is one shared instance for each entry event type. A listener
 * runs as a user only if that user may read the entry.
 */
public class EntryEventDispatcher extends AbstractEventDispatcher {

  public static final EntryEventDispatcher POST = new EntryEventDispatcher("post");
  public static final EntryEventDispatcher EDIT = new EntryEventDispatcher("edit");
  public static final EntryEventDispatcher RECLASSIFY = new EntryEventDispatcher("reclassify");
  public static final EntryEventDispatcher ERASE = new EntryEventDispatcher("erase");
  public static final EntryEventDispatcher EMAIL = new EntryEventDispatcher("email");
  public static final EntryEventDispatcher LOCK = new EntryEventDispatcher("lock");
  public static final EntryEventDispatcher UNLOCK = new EntryEventDispatcher("unlock");
  public static final EntryEventDispatcher PUBLISH = new EntryEventDispatcher("publish");
  public static final EntryEventDispatcher UNPUBLISH = new EntryEventDispatcher("unpublish");
  public static final EntryEventDispatcher HIDE = new EntryEventDispatcher("hide");
  public static final EntryEventDispatcher SHOW = new EntryEventDispatcher("show");

  protected EntryEventDispatcher(String eventType) {
    super(eventType);
  }

  /**
   * Dispatches the event for the entry, by the user of the context.
   *
   * @param entryDate the date of the entry record the event is about
   */
  public final void dispatch(Context context, TractionId id, Date entryDate) {
    Context_ ctx = (Context_)context;
    dispatch(ctx, ctx.user(), id, entryDate, getSingleEntryPlainUrl(ctx, id));
  }

  protected final void dispatch(Context_ ctx, User_ authorUser, TractionId id, Date entryDate, String baseUrl) {
    // The internal listeners come first, then the configured event listeners.
    EntryEventManager.dispatchEntryEvent(this.eventType, id, authorUser, entryDate);
    SdkEventManager.getInstance().scheduleListeners(ctx, EventContext_.forEntryEvent(this.eventType, id, entryDate, authorUser),
        baseUrl, getConfirmationCheck(id));
  }

  protected static final String getSingleEntryPlainUrl(Context_ ctx, TractionId id) {
    URLspec url = new URLspec();
    url.setUserContext(ctx.getUserContext());
    return url.getUrlgen().singleEntryPlain(id);
  }

  /**
   * @return a check that the user may read the entry
   */
  private static final RunListenerAsUserConfirmationCheck getConfirmationCheck(TractionId id) {
    return new SimpleRunListenerAsUserConfirmationCheck(security -> security.checkReadX(id));
  }
}
