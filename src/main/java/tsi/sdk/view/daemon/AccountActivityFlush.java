/*
 * Daemon view that makes the engine's account activity tracker apply its queued changes, acting
 * only when that tracker is a BatchAccountActivityTracker.
 */
package tsi.sdk.view.daemon;

import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;

import java.io.IOException;

import tsi.admin.BatchAccountActivityTracker;

/**
 * When the account activity tracker is a BatchAccountActivityTracker, force it to perform
 * its queued changes.
 */
public final class AccountActivityFlush extends TractionView {

    private static final BatchAccountActivityTracker tracker() {
        // generate skips the flush when this yields null, which covers trackers of any other type.
        return ObjectsUtil.castIfAssignmentCompatible(Engine.journal.accountActivityTracker(), BatchAccountActivityTracker.class);
    }

    public AccountActivityFlush(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public final void generate() throws IOException {
        BatchAccountActivityTracker tracker = tracker();
        if (tracker != null) {
            tracker.doQueuedChanges();
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }
    
}
