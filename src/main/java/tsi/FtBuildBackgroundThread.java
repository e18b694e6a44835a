/*
 * Runs the fulltext index build as a named background cyclic thread. Each cycle, whose interval is
 * read from the server data interpreter, first asks the database metadata whether the index needs
 * updating. Only then does it run the single reusable build task under an index-update operation
 * registration. Errors the task reports are logged and not rethrown.
 */
package tsi;

import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.server.background.BackgroundCyclicThread;

import java.time.Duration;
import java.util.Date;

import tsi.admin.ServerAdmin;

/**
 * <p>The background FT index builder periodically checks if the index needs to be
 * rebuilt and runs it if so.</p>
 */
public final class FtBuildBackgroundThread
    extends BackgroundCyclicThread
{
    //
    // CONSTRUCTION
    //

    public FtBuildBackgroundThread()
    {
        super("tsidb-background-ft-build-wrapper");
    }

    @Override
    protected final Duration getCycleInterval() {
        return ServerAdmin.getServerDataInterpreter().getFulltextIndexerInterval();
    }

    //
    // IMPLEMENTATION
    //

    private final BackgroundFtBuildTask task = new BackgroundFtBuildTask();

    @Override
    protected final boolean shouldRunACycle()
    {
        // Returning false skips the cycle, so no build or registration happens when the index is
        // current.
        return (tsiDb.Meta.needsFtUpdate());
    }

    @Override
    protected final void doACycle(final Date cycleRunTime)
    {
        tryToUpdateFtIndex();
    }

    /**
     * <p>Regenerate the FT index in the background.</p>
     */
    private final void tryToUpdateFtIndex()
    {
        // The registration covers exactly the build and is closed by try-with-resources even when
        // the build throws.
        try(OperationRegistration _reg = Engine.shutdown.getOperationsTracker().indexUpdate().getOperationRegistration("background-ftbuild") ) {
            runBackgroundFtBuildTask();
        }
    }

    private final void runBackgroundFtBuildTask()
    {
        task.run();
        try {
            // Any error the task recorded during run() is rethrown here and only logged, so it
            // does not leave the cycle.
            task.throwException();
        } catch(final Exception e) {
            Debug.logError(e, "The background FT rebuild task encountered an unexpected error.");
        }
    }

}
