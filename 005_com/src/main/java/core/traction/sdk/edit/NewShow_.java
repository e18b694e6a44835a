/*
 * Makes an entry or folder visible by specializing the status-change base with the exact show
 * action, supplying the show counter, meter and notifier, and gating each target on publish
 * rights.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewShow;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.event.EntryNotifier_;

/**
 * <p>
 * Peforms a show (make visible) on an entry or folder.
 * </p>
 */
public final class NewShow_ extends NewStatusChange_ implements NewShow
{
	/**
	 * Status-change expression that unhides the target.
	 */
	protected static final String RS_EXPR = "set hidden false";

	public NewShow_(final Context context, final User user, final Project proj) {
		super(context, user, proj, NewStatusChange.StatusChangeAction.SHOW_EXACT);
	}

	@Override
	protected final Stats.Counter getStatsCounter()
	{
		return Stats.show;
	}

	@Override
	protected final Meter getMeter()
	{
		return Meter.sdkRecordShow;
	}

	@Override
	protected final EntryNotifier_ getEntryNotifier()
	{
		return EntryNotifier_.show;
	}

	@Override
	public final TractionId getRealTarget(final TractionId target) {
		// Yields null when the target is already visible in this context, otherwise the target
		// itself, so a hidden target comes back unchanged.
		return target.isVisible(ctx) ? null : target;
	}

	@Override
	protected final void hasPermission(final TractionId id) throws AuthenticationException {
		// Showing is gated on publish rights; this form reports refusal through
		// AuthenticationException, while hasPermissionQ below gives the same check as a boolean.
		getSecurityManager().checkPublishX(id);
	}

	@Override
	public final boolean hasPermissionQ(final TractionId id) {
		return getSecurityManager().checkPublishQ(id);
	}

	/**
	 * Verb mask used to find the associated notifications to mark as read.
	 */
	@Override
	protected final int getVerbMaskForAssociatedNotificationDocumentIds()
	{
		return 4096;
	}
}
