package core.traction.sdk.event;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.EventListener;
import com.bralatix.sdk.event.EntryNotifier;
import com.bralatix.sdk.event.FileMoveNotifier;
import com.bralatix.sdk.event.FileNotifier;
import com.bralatix.sdk.event.Notifier;
import com.bralatix.sdk.event.ProjectNotifier;
import com.bralatix.sdk.event.UserNotifier;
import com.bralatix.sdk.util.log.Debug;

import core.traction.file.FolderMessageService;
import core.traction.journal.atom.User_;
import core.traction.list.ListMessageService;
import core.traction.sdk.live.NotificationMessageService;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.EventListenerFactory;
import tsi.config.ListenerConfig;
import tsi.sdk.Context_;

/**
 * Provides other classes with a way to notify listeners of events
 * Right now it implements both the Notifier interface used by the SDK Application
 * as well as the legacy notification methods only used in the core so 
 * that methods in core don't have to cast it to its atom implementation.
 */
public final class Notifier_ implements Notifier {
	
	/**
	 * Singleton instance
	 */
	private static final Notifier_ instance = new Notifier_();
	
	/**
	 * Returns the singleton instance
	 * @return See above
	 */
	public static final Notifier_ getInstance() {
		return instance;
	}
	
	/*
	 * For convenience only...
	 */
	private static final EventListenerFactory factory() {
		return ConfigurationManager.getEventListenerFactory();
	}
	
	/**
	 * Constructor
	 */
	private Notifier_() {
		// prevent instantiation
	}

	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#getListener(java.lang.String)
	 */
	@Override
	public final EventListener getListener(String name) {
		final ListenerConfig config = factory().getListenerConfig(name);
		if (config == null) {
			return null;
		}
		return config.asEventListener();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#getListeners()
	 */
	@Override 
	public final List<? extends ConfiguredElement> getListeners() {
		return factory().getListenerConfigurations();
	}

	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#post()
	 */
	@Override public final EntryNotifier post() {	return EntryNotifier_.post; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#edit()
	 */
	@Override public final EntryNotifier edit() { return EntryNotifier_.edit; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#reclassify()
	 */
	@Override public final EntryNotifier reclassify() {	return EntryNotifier_.reclassify; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#erase()
	 */
	@Override public final EntryNotifier erase() {	return EntryNotifier_.erase; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#email()
	 */
	@Override public final EntryNotifier email() {	return EntryNotifier_.email; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#lock()
	 */
	@Override public final EntryNotifier lock() {	return EntryNotifier_.lock; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#unlock()
	 */
	@Override public final EntryNotifier unlock() {	return EntryNotifier_.unlock; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#publish()
	 */
	@Override public final EntryNotifier publish() { return EntryNotifier_.publish; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#unpublish()
	 */
	@Override public final EntryNotifier unpublish() { return EntryNotifier_.unpublish; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#beforeErase()
	 */
	@Override public final EntryNotifier beforeErase() { return EntryNotifier_.beforeErase; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#hide()
	 */
	@Override public final EntryNotifier hide() { return EntryNotifier_.hide; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#show()
	 */
	@Override public final EntryNotifier show() { return EntryNotifier_.show; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#createFile()
	 */
	@Override public final FileNotifier createFile() { return FileNotifier_.createFile; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#editFile()
	 */
	@Override public final FileNotifier editFile() { return FileNotifier_.editFile; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#fileStatusChange()
	 */
	@Override public final FileNotifier fileStatusChange() { return FileNotifier_.fileStatusChange; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#deleteFile()
	 */
	@Override public final FileNotifier deleteFile() { return FileNotifier_.deleteFile; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#createDirectory()
	 */
	@Override public final FileNotifier createDirectory() { return FileNotifier_.createDirectory; }
	
	/**
	 * @return The notifier for file move events
	 */
	public final FileMoveNotifier moveFile() { return FileMoveNotifier_.moveFile; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#createUser()
	 */
	@Override public final UserNotifier createUser() { return UserNotifier_.createUser_; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#editUserSettings()
	 */
	@Override public final UserNotifier editUserSettings() { return UserNotifier_.editUserSettings_; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#editUserName()
	 */
	@Override public final UserNotifier editUserName() { return UserNotifier_.editUserName_; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#toggleUserActive()
	 */
	@Override public final UserNotifier toggleUserActive() { return UserNotifier_.toggleUserActive_; }

	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#createProject()
	 */
	@Override public final ProjectNotifier createProject() { return ProjectNotifier_.createProject_; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#editProjectSettings()
	 */
	@Override public final ProjectNotifier editProjectSettings() { return ProjectNotifier_.editProjectSettings_; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#editProjectName()
	 */
	@Override public final ProjectNotifier editProjectName() { return ProjectNotifier_.editProjectName_; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#toggleProjectActive()
	 */
	@Override public final ProjectNotifier toggleProjectActive() { return ProjectNotifier_.toggleProjectActive_; }
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#notify(com.bralatix.sdk.Context, java.lang.String, com.bralatix.sdk.TractionId, java.lang.String)
	 */
	@Override
	public final void notify(Context context, String eventType, TractionId source, String url) {
		// The context must be a Context_ or the cast throws.
		EntryNotifier_.getInstance(eventType).notifyInternal(Context_.class.cast(context), source, url);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#notify(com.bralatix.sdk.Context, java.lang.String, java.lang.String)
	 */
	@Override
	public final void notify(Context context, String eventType, String file) {
		FileNotifier_.getInstance(eventType).notifyInternal(Context_.class.cast(context), file, new Date());
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#notify(com.bralatix.sdk.Context, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public final void notify(Context context, String eventType, String sourcePath, String destinationPath, boolean isDirectory) {
		final FileMoveNotifier_ notifier = FileMoveNotifier_.getInstance(eventType);
		// Unlike the other notify overloads, an unknown event type is logged here rather than
		// thrown.
		if (notifier == null) {
			Debug.logError(new IllegalArgumentException(eventType), "There is no FileMoveNotifier_ for this event type");
		} else {
			notifier.notifyInternal(Context_.class.cast(context), sourcePath, destinationPath, isDirectory, new Date());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#notify(com.bralatix.sdk.Context, java.lang.String, com.bralatix.sdk.User)
	 */
	@Override
	public final void notify(Context context, String eventType, User source) {
		UserNotifier_.getInstance(eventType).notifyInternal(Context_.class.cast(context), source);
	}

	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.event.Notifier#notify(com.bralatix.sdk.Context, java.lang.String, com.bralatix.sdk.Project)
	 */
	@Override
	public final void notify(Context context, String eventType, Project source) {
		ProjectNotifier_.getInstance(eventType).notifyInternal(Context_.class.cast(context), source);
	}
	
	/*
	 * Prevents multiple executions
	 */
	private static final AtomicBoolean hasRunServerInitListeners = new AtomicBoolean(false);
	
	/**
	 * Initializes the notification, list and folder message services and runs the
	 * server init listeners in a separate thread. May only be called once.
	 * 
	 * @throws IllegalStateException If called more than once
	 */
	public static final synchronized void notifyOfFirstServerInitialization() {
		// Together with synchronized, this guarantees one run; a second call throws even when the
		// first skipped for lack of a journal.
		if (!hasRunServerInitListeners.compareAndSet(false, true)) {
			throw new IllegalStateException("Not allowed to run event listeners for first server initialization twice.");
		}
		if (!ServerAdmin.hasCurrentJournal()) {
			
			// Skip this if there's no journal available.
			Debug.event.println("Skipping init listeners and notification message service initialization (no journal).");
			// The flag is already set, so a later call cannot retry after a journal appears.
			return;
		}
		
		
		
		//
		// Initialize the NotificationMessageService
		//
		NotificationMessageService.init();
		
		//
		// Initialize ListMessageService
		//
		ListMessageService.init();
		
		//
		// Initialize FolderMessageService
		//
		FolderMessageService.init();
		
		// Runs after the message services are initialized, so init listeners can use them.
		EventListenerUtil.runServerInitListenersInSeparateThread();
	}
	
	/**
	 * Runs the server reinit listeners in a separate thread.
	 */
	public static final void notifyServerReinitialization() {
		EventListenerUtil.runServerReinitListenersInSeparateThread();
	}
	
	/*
	 * DO NOT CALL THESE METHODS DIRECTLY FROM CORE CODE UNLESS YOU'RE HANDLING ERROR LOGGING
	 */
	
	static final void notifyOfEntryEvent(
			Context ctx, 
			User_ caller, 
			String type, 
			TractionId source, 
			String path,
			NotifyConfirmationCheck confirmation, 
			Date date) {
		getInstance()
				.scheduleListeners(
						Context_.class.cast(ctx), 
						EventContext_.forEntryEvent(type, source, date, caller), 
						path, 
						confirmation);
	}
	
	static final void notifyOfFileEvent(
			Context ctx, 
			User_ caller,
			String type, 
			String path, 
			NotifyConfirmationCheck confirmation, 
			Date date) {
		getInstance()
				.scheduleListeners(
						Context_.class.cast(ctx), 
						EventContext_.forFileEvent(type, path, date, caller), 
						EventListenerUtil.getUrlForFile(ctx, path), 
						confirmation);
	}
	
	static final void notifyOfFileMoveEvent(
			Context ctx,
			User_ caller,
			String type, 
			String src, 
			String dst, 
			boolean isDirectory, 
			NotifyConfirmationCheck confirmation,
			Date date) {
		
		getInstance()
				.scheduleListeners(
						Context_.class.cast(ctx), 
						EventContext_.forFileMoveEvent(ctx, type, src, dst, isDirectory, date, caller), 
						EventListenerUtil.getUrlForFileMove(ctx, src, dst, isDirectory), 
						confirmation);
	}
	
	static final void notifyOfUserEvent(
			Context ctx, 
			User_ caller,
			String type, 
			User source, 
			String path,
			NotifyConfirmationCheck confirmation, 
			Date date) {
		
		getInstance()
				.scheduleListeners(
						Context_.class.cast(ctx), 
						EventContext_.forUserEvent(type, source, date, caller), 
						path, 
						confirmation);
	}
	
	static final void notifyOfProjectEvent(
			Context ctx,
			User_ caller,
			String type, 
			Project source, 
			String path,
			NotifyConfirmationCheck confirmation, 
			Date date) {
		
		getInstance()
				.scheduleListeners(
						Context_.class.cast(ctx), 
						EventContext_.forProjectEvent(type, source, date, caller), 
						path, 
						confirmation);
	}
	
	/**
	 * Fires the particular event context and waits for listener tasks to complete. Unexpected
	 * exceptions are logged instead of thrown.
	 * 
	 * @param ctx The context to use
	 * @param eventContext The event context to fire
	 * @param baseUrl The base URL for the listener requests
	 */
	final void notifyAndWait(Context_ ctx, EventContext_ eventContext, String baseUrl) {
		try {
			// Timeouts and interruptions are logged inside the called method; only
			// RuntimeExceptions reach this catch.
			scheduleListenersAndWaitForCompletion(ctx, eventContext, baseUrl, null);
		} catch (RuntimeException ex) {
			handleUnexpectedEventListenerSchedulingException(ex, eventContext, baseUrl);
		}
	}
	
	/**
	 * Fires the particular event context, not waiting for listener tasks to complete
	 * @param ctx The context to use
	 * @param eventContext The event context to fire
	 * @param baseUrl The base URL for the listener requests
	 */
	final void notify(Context_ ctx, EventContext_ eventContext, String baseUrl) {
		try {
			scheduleListeners(ctx, eventContext, baseUrl, null);
		} catch (RuntimeException ex) {
			handleUnexpectedEventListenerSchedulingException(ex, eventContext, baseUrl);
		}
	}
	
	private static final void handleUnexpectedEventListenerSchedulingException(
			Throwable ex, 
			EventContext_ eventContext, 
			String baseUrl) {
		
		Debug.logError(
				ex, 
				"Unexpected exception occurred while firing " + 
						eventContext + 
						" (base URL: " + baseUrl + ")");
	}
	
	/**
	 * Schedules (or runs) the listener tasks for the given event context, with an
	 * additional optional confirmation check to apply for each notified user.
	 * 
	 * @param ctx Context to use in firing listeners
	 * @param eventContext Context for the event
	 * @param baseUrl Base URL to use for the listener requests
	 * @param confirmation Additional optional confirmation check to apply for 
	 * notified users, or <code>null</code> for no additional check to apply
	 */
	private final void scheduleListeners(
			Context_ ctx, 
			EventContext_ eventContext, 
			String baseUrl,
			NotifyConfirmationCheck confirmation) {
		
		// Whether tasks run now or are queued is decided by the scheduler, not here.
		getScheduler(ctx, eventContext, baseUrl, confirmation)
				.scheduleOrRunTasks();
	}
	
	private final void scheduleListenersAndWaitForCompletion(
			Context_ ctx, 
			EventContext_ eventContext, 
			String baseUrl,
			NotifyConfirmationCheck confirmation) {
		
		EventListenerTasks scheduler = getScheduler(ctx, eventContext, baseUrl, confirmation);
		scheduler.scheduleOrRunTasks();
		try {
			scheduler.waitForAllListenerTasksToComplete();
		} catch (ListenerTaskManagerException ex) {
			Debug.logError(
					ex, 
					"There was a problem waiting for event listener tasks to complete for " + eventContext);
		}
	}
	
	private final EventListenerTasks getScheduler(
			Context_ ctx, 
			EventContext_ eventContext, 
			String baseUrl,
			NotifyConfirmationCheck confirmation) {
		
		// Non-init events created before the first init only log a warning and are still
		// scheduled.
		if (!Objects.equals(eventContext.getEvent(), "init")) {

			// If this is NOT the "init" event context check whether the init listeners have run at least once
			if (!InitListeners.didFirstInit()) {
				Debug.logWarning(
						"Event listener task scheduler being created for [" + eventContext + "] before init listeners have completed."
				);
			}
		}
		return EventListenerTasks.create(
				getListenerConfigurationsInPriorityOrder(), 
				EventListenerUtil.getHeadersForNotifierTaskRequest(ctx.req),
				eventContext, 
				baseUrl,
				confirmation,
				ctx.isSelfInduced() && ctx.getViewAssembly().isEventListener());
	}
	
	/**
	 * @return All listener configurations, sorted in the order they
	 * should be run in by the task processor.
	 */
	private final static List<ListenerConfig> getListenerConfigurationsInPriorityOrder() {
		final List<ListenerConfig> listenerConfigurations = factory().getListenerConfigurations();
		// Sorts the list returned by the factory in place, highest priority first.
		listenerConfigurations.sort(ConfiguredElement.getDescendingPriorityOrderComparator());
		return listenerConfigurations;
	}
}
