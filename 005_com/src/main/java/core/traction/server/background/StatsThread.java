/*
 * Runs the single shared "stats" background cyclic thread at the server's configured collection
 * interval. Each cycle logs and then resets the statistics when stats logging is enabled.
 * Otherwise it only asks the server to clean up memory if needed. requestRecord lets other code
 * log statistics on demand, and record and cleanup are synchronized on the instance so an
 * on-demand record cannot overlap a cycle's.
 */
package core.traction.server.background;

import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;

import tsi.admin.ServerAdmin;

public final class StatsThread extends BackgroundCyclicThread
{
    private static final StatsThread instance = new StatsThread();

    public static final StatsThread getInstance()
    {
        return instance;
    }

    private static final boolean shouldLogStatistics()
    {
        return
            ServerAdmin
                .getServerDataInterpreter()
                .getStatsLogOptions()
                .isEnabled();
    }
    
    private StatsThread()
    {
        super("stats");
    }

    public final void requestRecord()
    {
        this.record();
    }

    /* (non-Javadoc)
     * @see core.traction.server.background.BackgroundCyclicThread#getCycleIntervalSecs()
     */
    @Override protected final long getCycleIntervalSecs()
    {
        return
            ServerAdmin
                .getServerDataInterpreter()
                .getStatsLogOptions()
                .getCollectionIntervalSeconds();
    }

    @Override protected final boolean shouldRunACycle()
    {
        // we run a cycle each time round
        return true;
    }

    @Override protected final void doACycle(
        final Date  st_instanceRunTime)
    {
        if (StatsThread.shouldLogStatistics())
        {
            this.record();            
        }
        else
        {
            this.doMemoryCleanupIfNecessary();
        }
    } /* doACycle(...) */

    /**
     * When a cleanup ran, the stats are rendered a second time so the log shows both before and
     * after. The reset comes last, so the next record covers only the period since this one.
     */
    private final synchronized void record()
    {
        Debug.stats.println(Stats.renderText());

        if (this.doMemoryCleanupIfNecessary())
        {
            Debug.stats.println(Stats.renderText());
        }
        Stats.reset();
    } /* record(...) */

    /**
     * No cleanup is ever requested on the first cycle. After that, the server decides, and its
     * answer tells record whether to render again.
     */
    private final synchronized boolean doMemoryCleanupIfNecessary()
    {
        return
            this.isFirstCycle()?
                false
                :
                ServerAdmin.doMemoryCleanupIfNecessary();
    }
}
