/*
 * Runs as a repeating server background thread that rebuilds the full-text index whenever the
 * database metadata reports an update is needed. Each cycle's interval is read anew from the
 * server data interpreter. A cycle registers itself with the shutdown operations tracker as an
 * index update for the whole length of the build. It then runs the single reused task and logs any
 * error the task captured instead of letting it escape the thread.
 */
package tsi;

import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.background.BackgroundCyclicThread;

import java.util.Date;

import tsi.admin.ServerAdmin;

/**
 * Server background thread that rebuilds the full-text indices when {@link tsiDb} reports they need an update.
 *
 */
public final class FtBuildBackgroundThread extends BackgroundCyclicThread {

    /**
     * The same task object is reused for every cycle.
     */
    private final BackgroundFtBuildTask task = new BackgroundFtBuildTask();

    public FtBuildBackgroundThread() { super("tsidb-background-ft-build-wrapper"); }

    @Override
    protected final long getCycleIntervalSecs() {
        return ServerAdmin.getServerDataInterpreter().getFulltextIndexerIntervalSeconds();
    }

    @Override
    protected final boolean shouldRunACycle() {
        if (tsiDb.Meta.needsFtUpdate()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final void doACycle( Date cycleRunTime ) {
        tryToUpdateFtIndex();
    }

    private final void tryToUpdateFtIndex() {
        // Try-with-resources closes the registration even when the build throws, so shutdown
        // tracking never sees it left open.
        try ( OperationRegistration reg = Engine.shutdown.getOperationsTracker().indexUpdate().getOperationRegistration( "background-ftbuild" ) ) {
            runBackgroundFtBuildTask();
        }
    }

    private final void runBackgroundFtBuildTask() {
        task.run();
        try {
            // The task keeps its failure rather than throwing from run, so throwException is
            // called right afterwards to bring it out for logging.
            task.throwException();
        } catch ( Exception e ) {
            Debug.logError(e, "The background FT rebuild task encountered an unexpected error.");
        }
    }

}
