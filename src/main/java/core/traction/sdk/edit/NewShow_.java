/*
 * Shows hidden records as a status change that always uses the SHOW_EXACT action, tallied under
 * the show stats counter and meter, and announced through the SHOW event dispatcher. Targets that
 * are already visible are skipped, and showing a record requires publish permission on it.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewShow;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.Project_;
import core.traction.sdk.event.EntryEventDispatcher;

import tsi.sdk.Context_;

/**
 * <p>
 * Implementation of {@link NewShow}.
 * </p>
 *
 */
public final class NewShow_ extends NewStatusChange_ implements NewShow {

	/**
	 * Constructor.
	 *
	 * @param ctx
	 * @param proj
	 */
	public NewShow_(Context_ ctx, Project_ proj) {
		super(ctx, proj, NewStatusChange.StatusChangeAction.SHOW_EXACT);
	}

	@Override
	protected final Stats.Counter getStatsCounter() {
		return Stats.show;
	}

	@Override
	protected final Meter getMeter() {
		return Meter.sdkRecordShow;
	}

	@Override
	protected final EntryEventDispatcher getEntryEventDispatcher() {
		return EntryEventDispatcher.SHOW;
	}

	@Override
	public final TractionId getRealTarget(TractionId target) {
		// A target that is already visible needs no showing.
		if (target.isVisible(ctx)) {
			// Null marks a visible target as needing no change; a hidden target is returned as it
			// is.
			return null;
		} else {
			return target;
		}
	}

	@Override
	protected final void hasPermission(TractionId id) throws AuthenticationException {
		// This throws when the check fails, while hasPermissionQ below returns the same publish
		// check as a boolean.
		this.getSecurityManager().checkPublishX(id);
	}

	@Override
	public final boolean hasPermissionQ(TractionId id) {
		return this.getSecurityManager().checkPublishQ(id);
	}

	@Override
	protected final int getVerbMaskForAssociatedNotificationDocumentIds() {
		return 4096;
	}
}
