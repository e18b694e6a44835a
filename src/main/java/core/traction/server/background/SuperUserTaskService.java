/*
 * Singleton task service named "superuser" that executes super-user tasks through its
 * BackgroundTaskService base on a fixed three-second cycle. It reports itself ready only once
 * views can be generated, the current journal is initialized and startup allows appending records.
 * Until then, each readiness check logs a waiting message. Timing goes to two meters in the
 * "superUserTasks" group, one for service time and one for client wait time. The base class gets
 * these meters through the timer getters, and the nested MBeans provider registers them for JMX.
 */
package core.traction.server.background;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;

import java.time.Duration;

/**
 * Background task service that executes super-user tasks.
 */
public final class SuperUserTaskService extends BackgroundTaskService
{
	private static final SuperUserTaskService instance= new SuperUserTaskService();


	public static final class MBeans extends JmxBeanProvider
	{
		public MBeans(final Configuration config)
		{
			super(config);
		}


		@Override
		public final void registerJmxBeans(final JmxRegistry registry)
		{
			// Touching the singleton makes sure the outer class, including the service instance,
			// is initialized by the time its meters are registered.
			SuperUserTaskService.getInstance();
			SERVICE_METER.add(registry);
			CLIENT_METER.add(registry);
		}
	}


	// -- Accessors --


	/**
	 * Get the singleton instance of SuperUserTaskService.
	 */
	public static final SuperUserTaskService getInstance()
	{
		return(instance);
	}


	// -- Configuration --


		// -- Metering --


		private static final String METER_GROUP_NAME= "superUserTasks";

		private static final String PARAM_NAME_CYCLE_NUMBER= "c";

		private static final Meter SERVICE_METER= new Meter(METER_GROUP_NAME, "service", "Time spent executing tasks.");
		private static final Meter CLIENT_METER= new Meter(METER_GROUP_NAME, "client", "Time client spent waiting for a task to complete (including time waiting in queue, and including tasks not completed for whatever reason).");


	// -- Life Cycle --


	private SuperUserTaskService()
	{
		super("superuser");
	}


	// -- Queries --


	@Override
	protected final boolean wouldBeReadyToRun()
	{
		if
		(
			this.isReadyToGenerateViews()
			&&
			Engine.admin.getJournalManager().currentJournalInitialized()
			&&
			Engine.startup.getIsSafeToAppendRecords()
		)
		{
			return(true);
		}
		Debug.background.println("Super-user task service waiting for startup to finish.");
		return(false);
	}


	// -- Actions - Conducting Cycles --


	@Override
	protected final Duration getCycleInterval()
	{
		return(Duration.ofSeconds(3));
	}


	// -- Helper Methods --


	@Override
	protected final Timer getServiceTimer()
	{
		return(SERVICE_METER.getTimer());
	}


	@Override
	protected final Timer getClientTimer()
	{
		return(CLIENT_METER.getTimer());
	}
}
