/*
 * Process-wide singleton that owns one Quartz scheduler, built from quartz.properties in the
 * scheduler plugin's root directory, and a map from schedule id to JobDispatcher. setSchedule
 * starts the scheduler on first use, registers the dispatcher and then a trigger named by the id.
 * When that trigger fires, DispatchJob finds the dispatcher by the same name. removeSchedule
 * unschedules the trigger and drops the dispatcher, and a small state machine keeps starting and
 * stopping from repeating.
 */
package core.traction.scheduler;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public final class ScheduleManagerImpl implements ScheduleManager {


  private enum SchedulerState {
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED
  }


  private static final Plugin getSchedulerPlugin() {
    return ServerConfiguration.getInstance().getPluginFactory()
        .getPlugin("com.bralatix.scheduler");
  }


  private static final String QUARTZ_SCHEDULER_FACTORY_CONFIGURATION_FILE_NAME = "quartz.properties";
  /**
   * Built during class initialization, so the configuration file is read and the scheduler created
   * when this class first loads.
   */
  private static final ScheduleManagerImpl INSTANCE = new ScheduleManagerImpl();


  private static final File getSchedulerFactoryConfigurationFile() {
    return new File (getSchedulerPlugin().getRootDirectory(), QUARTZ_SCHEDULER_FACTORY_CONFIGURATION_FILE_NAME);
  }


  private static final Properties getSchedulerFactoryConfigurationProperties() throws MessageException {
    return FileUtil.loadProperties(getSchedulerFactoryConfigurationFile());
  }


  private static final SchedulerFactory getSchedulerFactory()
      throws SchedulerException, MessageException {
    return new StdSchedulerFactory (getSchedulerFactoryConfigurationProperties());
  }


  private static final Scheduler createScheduler() {
    try {
      return getSchedulerFactory().getScheduler();
    } catch (SchedulerException|MessageException ex) {
      handleSevere (ex, "Failed to create the StdSchedulerFactory instance");
      return null;
    }
  }


  /**
   * Falls back to standard error when logging is not yet set up, which can happen because the
   * scheduler is created during class initialization.
   */
  private static final void handleSevere (Exception ex, String message) {
    if (Debug.isInitialized()) {
      Debug.logSevere (ex, message);
    } else {
      Debug.formatSevere (Debug.sysErrPrintWriter, ex, message);
    }
  }


  private static final void handleError (Exception ex, String message) {
    if (Debug.isInitialized()) {
      Debug.logError (ex, message);
    } else {
      Debug.formatError (Debug.sysErrPrintWriter, ex, message);
    }
  }


  public static final ScheduleManager get() {
    return INSTANCE;
  }


  protected final Scheduler scheduler;
  protected final ConcurrentHashMap<String, JobDispatcher> dispatchers;
  /**
   * Moves STOPPED to STARTING to RUNNING, and RUNNING to STOPPING to STOPPED; a failed move
   * returns to the prior stable state.
   */
  private final AtomicReference<SchedulerState> state;


  private ScheduleManagerImpl() {
    this.scheduler = createScheduler();
    this.dispatchers = new ConcurrentHashMap<>();
    this.state = new AtomicReference<>(SchedulerState.STOPPED);
  }


  private void start() {
    // The compare-and-set lets only one caller start; in any other state this returns at once, so
    // repeated setSchedule calls start the scheduler once. A failed start resets to STOPPED, so
    // the next call retries.
    if (! state.compareAndSet (SchedulerState.STOPPED, SchedulerState.STARTING)) return;
    try {
      Debug.logImportantInfo ("Starting the ScheduleManager.");
      scheduler.start();
      state.set (SchedulerState.RUNNING);
    } catch (Exception ex) {
      handleSevere (ex, "Failed to start scheduler " + scheduler);
      state.set (SchedulerState.STOPPED);
    }
  }


  private void shutdown() {
    if (! state.compareAndSet (SchedulerState.RUNNING, SchedulerState.STOPPING)) return;
    try {
      Debug.logImportantInfo ("Shutting down the ScheduleManager.");
      scheduler.shutdown();
      state.set (SchedulerState.STOPPED);
    } catch (Exception ex) {
      handleSevere (ex, "Failed to shut down the scheduler " + scheduler);
      state.set (SchedulerState.RUNNING);
    }
  }


  /**
   * Synchronized so that two setSchedule calls never interleave their remove, register and
   * schedule steps. A new JobDetail with a generated key is made on every call.
   */
  @Override
  public synchronized void setSchedule (String id, ScheduleDefinition schedule, ScheduleHandler handler, Object state) {
    start();
    removeSchedule (id);
    JobDetail job = JobBuilder.newJob (DispatchJob.class).build();
    Trigger trigger = TriggerBuilder.newTrigger()
        .withIdentity (id)
        .withSchedule (schedule.toScheduleBuilder())
        .build();
    try {
      dispatchers.put (id, new JobDispatcher (id, handler, state, schedule.toString())); //must do this first so dispatchers can be used before schedules begin firing
      scheduler.scheduleJob (job, trigger);
    } catch (SchedulerException ex1) {
      // Drops the dispatcher so that no entry is left without a trigger.
      dispatchers.remove (id);
      handleError (ex1, "Failed to apply the schedule " + id + " (" + job + ")");
    }
  }


  @Override
  public boolean removeSchedule (String id) {
    try {
      // Uses the trigger key's default group, matching the identity set in setSchedule. The
      // dispatcher is removed even when no trigger was found.
      boolean removed = scheduler.unscheduleJob (TriggerKey.triggerKey (id));
      dispatchers.remove (id);
      return removed;
    } catch (SchedulerException e) {
      handleError (e, "Failed to remove scheduled job " + id);
      return false;
    }
  }


  @Override
  public Set<Map.Entry<String, JobDispatcher>> getAllDispatchers() {
    // Live view of the map; iteration is weakly consistent under concurrent changes.
    return dispatchers.entrySet();
  }


  @Override
  public JobDispatcher getDispatcher (String id) {
    return dispatchers.get (id);
  }


  @Override
  public Trigger getSchedulerTrigger (TriggerKey key) throws SchedulerException {
    return scheduler.getTrigger (key);
  }
}
