package core.traction.sdk.event;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.util.log.Debug;

import core.traction.file.FolderMessageService;
import core.traction.list.ListMessageService;
import core.traction.sdk.live.NotificationMessageService;

import java.util.List;
import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.EventListenerFactory_;
import tsi.config.ListenerConfig;
import tsi.sdk.Context_;

public final class SdkEventManager {
  
  private static final SdkEventManager INSTANCE = new SdkEventManager();

  public static final SdkEventManager getInstance() {
    return INSTANCE;
  }

  private static final void handleUnexpectedEventListenerSchedulingException(Throwable e, EventContext_ eventContext, String baseUrl) {
    Debug.logError(e, "Unexpected exception occurred while firing " + eventContext + " (base URL: " + baseUrl + ")");
  }

  /**
   * @return the global listener event factory
   */
  private static final EventListenerFactory_ factory() {
    return ConfigurationManager.getEventListenerFactory();
  }
  
  /**
   * Guarded by synchronizing on this instance, so that concurrent callers cannot both pass the
   * check.
   */
  private boolean hasRunServerInitListeners = false;
  
  private SdkEventManager() { }
  
  /**
   * Called when the TSI server is starting.
   */
  public final void onServerInitialization() {
    // ensure we never call this twice. that would be bad.
    synchronized (this) {
      if (this.hasRunServerInitListeners)
        throw new IllegalStateException("Not allowed to run event listeners for first server initialization twice.");
      // Set before the journal check, so a second call throws even if the first call skipped
      // initialization.
      this.hasRunServerInitListeners = true;
    }
    
    // no journal at this point, so there is nothing to initialize
    if (!ServerAdmin.hasCurrentJournal()) {
      Debug.event.println("Skipping init listeners and notification message service initialization (no journal).");
      return;
    }
    
    // notification message service being initialised
    NotificationMessageService.init();
    
    // list message service being initialised
    ListMessageService.init();

    // folder message service being initialised
    FolderMessageService.init();
    
    // this runs in the background
    EventListenerUtil.runServerInitListenersInSeparateThread();
  }
  
  /**
   * Runs the reinit event listeners.
   */
  public final void onServerReinitialization() {
    // this runs in the background
    EventListenerUtil.runServerReinitListenersInSeparateThread();
  }

  public final void scheduleListenersAndWaitForCompletion(Context_ ctx, EventContext_ eventContext, String baseUrl) {
    try {
      // A null confirmation check is passed along; errors are logged, not thrown to the caller.
      scheduleListenersAndWaitForCompletion(ctx, eventContext, baseUrl, null);
    } catch (RuntimeException e) {
      handleUnexpectedEventListenerSchedulingException(e, eventContext, baseUrl);
    }
  }
  
  final void scheduleListeners(Context_ ctx, EventContext_ eventContext, String baseUrl, RunListenerAsUserConfirmationCheck confirmation) {
    // Unlike the overload below, exceptions here reach the caller.
    getScheduler(ctx, eventContext, baseUrl, confirmation).scheduleOrRunTasks();
  }
  
  final void scheduleListeners(Context_ ctx, EventContext_ eventContext, String baseUrl) {
    try {
      scheduleListeners(ctx, eventContext, baseUrl, null);
    } catch (RuntimeException e) {
      handleUnexpectedEventListenerSchedulingException(e, eventContext, baseUrl);
    }
  }
  
  private final void scheduleListenersAndWaitForCompletion(Context_ ctx, EventContext_ eventContext, String baseUrl, RunListenerAsUserConfirmationCheck confirmation) {
    EventListenerTasks scheduler = getScheduler(ctx, eventContext, baseUrl, confirmation);
    scheduler.scheduleOrRunTasks();
    try {
      // A timeout or interrupt while waiting is logged only; tasks already scheduled are not
      // stopped.
      scheduler.waitForAllListenerTasksToComplete();
    } catch (ListenerTaskManagerException ltme) {
      Debug.logError(ltme, "There was a problem waiting for event listener tasks to complete for " + eventContext);
    }
  }

  private final EventListenerTasks getScheduler(Context_ ctx, EventContext_ eventContext, String baseUrl, RunListenerAsUserConfirmationCheck confirmation) {
    // if we're scheduling listeners that aren't the init listeners and the init listeners haven't completed, there's a problem!
    if (!Objects.equals(eventContext.getEvent(), "init") && !InitListeners.didFirstInit()) {
      Debug.logWarning("Event listener task scheduler being created for [" + eventContext + "] before init listeners have completed.");
    }
    return EventListenerTasks.create(
        SdkEventManager.getListenerConfigurationsInPriorityOrder(),
        EventListenerUtil.getHeadersForNotifierTaskRequest(ctx.req),
        eventContext,
        baseUrl,
        confirmation,
        // only true when this request is itself a listener task request,
        // not just a view assembly request.
        ctx.isSelfInduced() && ctx.getViewAssembly().isEventListener());
  }
  
  private static final List<ListenerConfig> getListenerConfigurationsInPriorityOrder() {
    List<ListenerConfig> listenerConfigurations = factory().getListenerConfigurations();
    // Sorts the list returned by the factory in place, highest priority first.
    listenerConfigurations.sort(ConfiguredElement.getDescendingPriorityOrderComparator());
    return listenerConfigurations;
  }
  
}
