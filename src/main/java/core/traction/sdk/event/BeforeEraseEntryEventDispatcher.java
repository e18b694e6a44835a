package core.traction.sdk.event;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;

import tsi.sdk.Context_;

/**
 * Dispatches the "before_erase" event, before an entry (or one version of it) is erased. The
 * listener URL says which user erases and whether only the exact version goes.
 */
public final class BeforeEraseEntryEventDispatcher extends EntryEventDispatcher {

  public static final BeforeEraseEntryEventDispatcher BEFORE_ERASE = new BeforeEraseEntryEventDispatcher();

  private BeforeEraseEntryEventDispatcher() {
    super("before_erase");
  }

  /**
   * @param exactVersion true when only this version of the entry is erased, false for the whole
   *        entry
   */
  public final void dispatch(Context context, TractionId id, boolean exactVersion) {
    Context_ ctx = (Context_)context;
    String baseUrl = getSingleEntryPlainUrl(ctx, id) + "&userid=" + ctx.getUser().getId() + "&exact=" + exactVersion;
    dispatch(ctx, ctx.user(), id, null, baseUrl);
  }
}
