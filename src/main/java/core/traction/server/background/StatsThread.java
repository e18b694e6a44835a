/*
 * Runs as a singleton background cycle named "stats", with its interval taken from the server's
 * stats-log options. When stats logging is enabled, each cycle writes a statistics snapshot to the
 * stats log and resets the counters; otherwise it only asks the server admin to clean up memory if
 * needed. requestRecord forces the same record step outside the cycle. Both record and the cleanup
 * step are synchronized on the instance, so a forced record cannot interleave with a cycle.
 */
package core.traction.server.background;

import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import java.time.Duration;
import java.util.Date;

import tsi.admin.ServerAdmin;

/**
 * Background task that periodically logs monitoring statistics, or otherwise just performs memory cleanup when needed.
 * 
 * Usage:
 * 
 * StatsThread.getInstance().requestRecord();
 */
public final class StatsThread extends BackgroundCyclicThread
{
	private static final StatsThread instance = new StatsThread();


	// -- Accessors --


	public static final StatsThread getInstance()
	{
		return(instance);
	}


	private static final boolean shouldLogStatistics()
	{
		return(ServerAdmin.getServerDataInterpreter().getStatsLogOptions().isEnabled());
	}


	// -- Lifecycle --


	private StatsThread()
	{
		super("stats");
	}


		// -- Utility Methods --


		/**
		 * Record a stats log entry now.
		 */
		public final void requestRecord()
		{
			record();
		}



	// -- Action --


	@Override
	protected final Duration getCycleInterval()
	{
		return(ServerAdmin.getServerDataInterpreter().getStatsLogOptions().getCollectionInterval());
	}


	@Override
	protected final boolean shouldRunACycle()
	{
		return(true);
	}


	@Override
	protected final void doACycle(final Date cycleRunTime)
	{
		if(shouldLogStatistics())
		{
			record();
		}else{
			doMemoryCleanupIfNecessary();
		}
	}


		// -- Utility Methods --


		private final synchronized void record()
		{
			Debug.stats.println(Stats.renderText());
			// When cleanup actually ran, a second snapshot is printed before the reset, so the log
			// holds the stats from both before and after the cleanup.
			if(doMemoryCleanupIfNecessary())
			{
				Debug.stats.println(Stats.renderText());
			}
			Stats.reset();
		}


		private final synchronized boolean doMemoryCleanupIfNecessary()
		{
			// The first cycle never triggers cleanup and reports false, so record prints a single
			// snapshot then.
			if(isFirstCycle())
			{
				return(false);
			}
			return(ServerAdmin.doMemoryCleanupIfNecessary());
		}
}
