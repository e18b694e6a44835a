/*
 * Specializes the status-change edit for unlocking entries. It supplies the stats counter, meter
 * and entry event dispatcher that the NewStatusChange_ superclass asks for, drops targets that are
 * already unlocked, and gates each target on the project's lock permission.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.NewUnlock;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.Project_;
import core.traction.sdk.event.EntryEventDispatcher;

import tsi.sdk.Context_;

public final class NewUnlock_ extends NewStatusChange_ implements NewUnlock
{
    public NewUnlock_(Context_ context, Project_ proj)
    {
        // The action is fixed to UNLOCK, so callers only provide the context and project.
        super(context, proj, NewStatusChange.StatusChangeAction.UNLOCK);
    }

    @Override
    protected final Stats.Counter getStatsCounter()
    {
        return Stats.unlock;
    }

    @Override
    protected final Meter getMeter()
    {
        return Meter.sdkRecordUnlock;
    }

    /**
     * Selects the UNLOCK dispatcher, so events raised by this edit are the unlock kind rather than
     * another status change.
     */
    @Override
    protected final EntryEventDispatcher getEntryEventDispatcher()
    {
        return EntryEventDispatcher.UNLOCK;
    }

    @Override
    public final TractionId getRealTarget(TractionId target)
    {
        // An entry that is already unlocked yields null, so addTarget skips it and returns false.
        if (target.isEntryUnlocked(this.ctx))
            return null;
        else
            return target;
    }

    @Override
    protected final void hasPermission(TractionId id) throws AuthenticationException
    {
        // Unlocking requires the same permission as locking, checked per project.
        if (!getSecurityManager().checkLockQ(id.getProject()))
            throw new MessageException("You do not have permission to unlock entries in this space.");
    }

    /**
     * Runs the same project lock check as hasPermission but returns the answer instead of
     * throwing, so callers can test permission without catching an exception.
     */
    @Override
    public final boolean hasPermissionQ(TractionId id)
    {
        return getSecurityManager().checkLockQ(id.getProject());
    }

    @Override
    protected final int getVerbMaskForAssociatedNotificationDocumentIds()
    {
        // Passed as the verb mask when gathering associated notification document ids.
        return 1024;
    }
}
