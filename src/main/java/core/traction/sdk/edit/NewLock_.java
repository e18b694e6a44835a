/*
 * Specializes the shared status-change edit for locking. The constructor fixes the action to LOCK,
 * and the overrides supply the stats counter, meter and entry event dispatcher that the base class
 * reports through. They also drop targets that are already locked, and check lock permission
 * against the target's project rather than the single entry.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewLock;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.Project_;
import core.traction.sdk.event.EntryEventDispatcher;

import tsi.sdk.Context_;

/**
 * Records a lock status change for some number of entries in the same
 * journal.
 */
public final class NewLock_ extends NewStatusChange_ implements NewLock
{
    public NewLock_(Context_ context, Project_ proj)
    {
        super(context, proj, NewStatusChange.StatusChangeAction.LOCK);
    }

    @Override
    protected final Stats.Counter getStatsCounter()
    {
        return Stats.lock;
    }

    @Override
    protected final Meter getMeter()
    {
        return Meter.sdkRecordLock;
    }

    @Override
    protected final EntryEventDispatcher getEntryEventDispatcher()
    {
        return EntryEventDispatcher.LOCK;
    }

    /** 
     * Returns the target unless it is already locked, otherwise null.
     */
    @Override
    public final TractionId getRealTarget(TractionId target)
    {
        return target.isEntryLocked(ctx) ? null : target;
    }

    @Override
    protected final void hasPermission(TractionId id) throws AuthenticationException
    {
        // Permission is checked per project, so all entries of one project pass or fail together.
        // hasPermissionQ below asks the same question and returns a boolean instead of throwing.
        getSecurityManager().checkLockX(id.getProject());
    }

    @Override
    public final boolean hasPermissionQ(TractionId id)
    {
        return getSecurityManager().checkLockQ(id.getProject());
    }

    @Override
    protected final int getVerbMaskForAssociatedNotificationDocumentIds()
    {
        return 1024;
    }
}
