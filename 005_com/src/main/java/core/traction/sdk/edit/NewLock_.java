/*
 * Locks an entry through the shared status-change flow: the base class gets the LOCK action, and
 * this class supplies the stats counter, meter, notifier, target resolution and permission checks.
 * An entry that is already locked resolves to no target. Permission is decided per project, not
 * per entry.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewLock;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.event.EntryNotifier_;

/**
 * Implementation of the Lock operator.
 */
public final class NewLock_ extends NewStatusChange_ implements NewLock {
	
	public NewLock_(Context ctx, User user, Project proj) {
		super(ctx, user, proj, NewStatusChange.StatusChangeAction.LOCK);
	}
	
	/* -------------------------------------------------- Implementation Feedback -------------------------------------------------- */

	@Override
	protected final Stats.Counter getStatsCounter() { return Stats.lock; }

	@Override
	protected final Meter getMeter() { return Meter.sdkRecordLock; }

	@Override
	protected final EntryNotifier_ getEntryNotifier() { return EntryNotifier_.lock; }
	
	/* -------------------------------------------------- i/Impl -------------------------------------------------- */

	@Override
	public final TractionId getRealTarget(TractionId in) {
		// Null tells the caller there is nothing to lock; unlike hide, there is no draft or
		// published resolution, so the given id is the only candidate.
		return in.isEntryLocked(ctx) ? null : in;
	}
	
	@Override
	protected final void hasPermission(TractionId id) throws AuthenticationException {
		// Only the id's project is passed, so every entry in one project gets the same answer; the
		// X form throws, while checkLockQ below returns a boolean.
		getSecurityManager().checkLockX(id.getProject());
	}

	@Override
	public final boolean hasPermissionQ(TractionId id) {
		return getSecurityManager().checkLockQ(id.getProject());
	}

	@Override
	protected final int getVerbMaskForAssociatedNotificationDocumentIds() {
		return 1024;
	}
}
