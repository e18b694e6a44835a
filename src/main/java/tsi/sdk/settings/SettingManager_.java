package tsi.sdk.settings;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingManager;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.util.shutdown.ShutdownUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.SettingFactory_;
import tsi.sdk.Context_;
import tsi.sdk.Server_;

/**
 * The SettingManager is responsible for processing all of the {@link ContainerProcessor}s that have been
 * created for the configured containers. Individual containers can be 
 * processed separately, but when invoked via {@link #process()}, this class will process all of them.
 * <p>
 * Subclasses and/or external callers can check and react to processing failure as needed. If
 * user interaction is desired afterwards, then {@link #reset()} should be called by someone.
 * <p>
 * If no containers are defined, then this class effectively does nothing.
 * 
 * If processing succeeds, then {@link #submit()} should be called by someone.
 */
public final class SettingManager_ extends SettingManager {
        
	/**
	 * Describes the function of the trigger that was used to initiate processing.
	 */
	private static enum ProcessMode {
		NONE, APPLY, RESET, PASS_THROUGH;
		
		/**
		 * Maps the submitted trigger to a mode. No trigger gives NONE, which processTrigger
		 * ignores. Both the short labels and the classic labels are accepted, and any other
		 * trigger is treated as a plain pass-through process.
		 */
		private static final ProcessMode fromTrigger(Context_ ctx) {
			String trigger = ctx.getFormParser().findTrigger();
			if (trigger == null) {
				return NONE;
			}
			
			final ProcessMode mode;
			switch (trigger) {
			case "Apply": case CLASSIC_TRIGGER_APPLY:
				mode = APPLY;
				break;
			case "Reset": case CLASSIC_TRIGGER_RESET:
				mode = RESET;
				break;
			default:
				mode = PASS_THROUGH;
			}
			
			return mode;
		}
	}

	/*
	 * ==================================================================================
	 * Constant Values
	 * ==================================================================================
	 */
	
	private static final String CLASSIC_TRIGGER_APPLY = "Apply Changes";
	/**
	 * These labels must match the trigger values the form submits, or Apply and Reset fall through
	 * to PASS_THROUGH.
	 */
	private static final String CLASSIC_TRIGGER_RESET = "Reset Form";
	
	/**
	 * Property key used to configure a list of the container names that make up
	 * the form of settings.
	 */
	public static final String KEY_CONTAINERS = "setting_containers";
	
	/**
	 * If the value of this property evaluates to <code>true</code>, then
	 * {@link #processTriggerAutomaticIfNecessary()} will process the containers according to
	 * the trigger found in the form.
	 */
	public static final String KEY_AUTOMATIC = "setting_automatic";
	
	/**
	 * If the value of this property evaluates to <code>true</code>, and the current user is
	 * allowed to administer the server, then after all containers have been submitted a
	 * restart (or shutdown, if restart is not enabled) page is sent and a delayed restart
	 * or shutdown is scheduled.
	 * 
	 * @see #submit()
	 */
	public static final String KEY_RESTART = "setting_restart";

	/**
	 * See details on {@link #KEY_RESTART}.
	 */
	public static final String KEY_REBUILD = "setting_rebuild";

	
	/**
	 * If the value of this property evaluates to <code>true</code>, then after a successful submit
	 * the user is redirected to the "returnto" property of the current URL, if it is not blank.
	 * 
	 * @see #submit()
	 */
	public static final String KEY_RETURNTO = "setting_returnto";

	/**
	 * Names a type that the current URL is switched to, with a redirect, after a successful submit.
	 * 
	 * @see #submit()
	 */
	public static final String KEY_NEXTTYPE = "setting_nexttype";
	
	
	// ==================================================================================
	//
	// Static utility functions
	//
	// ==================================================================================

	public static final SettingManager_ createInstance(Context_ ctx, Configuration config, Set<String> specificContainerNames) {
		return new SettingManager_(ctx, config, loadContainerProcessors(ctx, config, specificContainerNames));
	}
	
	private static final SettingFactory_ settingFactory() {
		return ConfigurationManager.getSettingFactory();
	}
	
	private static final Map<String, ContainerProcessor_> loadContainerProcessors(Context_ ctx, Configuration config, Set<String> specificContainerNames) {
		
		// Without the containers property the manager holds an empty map, so process() returns
		// true and submit() and reset() loop over nothing.
		if (!config.hasProperty(KEY_CONTAINERS)) {
			// Then there's nothing - but we have to return something.
			return Collections.emptyMap();
		}

		// Otherwise containers are configured, so we create a map.
		
		Map<String,ContainerProcessor_> processorMap = new LinkedHashMap<>();
		final SettingFactory_ factory = settingFactory();
		// The map keeps the configured order, so processing, submitting and notifying run in that
		// order. A name whose container fails to load (null) is silently left out, and a repeated
		// name keeps the later processor in the first name's slot.
		for (String name : getContainerNames(config, specificContainerNames)) {
			SettingContainer container = factory.loadContainer(ctx, config, name);
			if (container != null) {
				processorMap.put(name, new ContainerProcessor_(container));
			}
		}
		
		return processorMap;
	}

	/**
	 * Returns the configured container names, restricted to the given names if any are supplied.
	 */
	@VisibleForTesting
	public static final Iterable<String> getContainerNames(GetProperty config, Set<String> specificContainers) {
		List<String> all = SimpleProperties.loadList(config, KEY_CONTAINERS);
		// A null or empty restriction means "all configured containers". Otherwise a name that is
		// not configured is ignored, not reported.
		if (CollectionsUtil.isNullOrEmpty(specificContainers)) {
			return all;
		} else {
			// This is a lazy view over the loaded list; the restriction set is consulted each time
			// it is iterated.
			return Iterables.filter(all, specificContainers::contains);
		}
	}
	
	
	
	// ==================================================================================
	//
	// Private instance variables
	//
	// ==================================================================================
	
	private final Context_ ctx;
	private final Configuration config;
	private final Map<String, ContainerProcessor_> processorMap;
	
	
	private SettingManager_(Context_ ctx, Configuration config, Map<String, ContainerProcessor_> processorMap) {
		this.ctx = ctx;
		this.config = config;
		this.processorMap = processorMap;
	}
	
	/**
	 * This will check to see if the automatic property is true, and if so, process
	 * the containers according to the trigger found.
	 */
	public final void processTriggerAutomaticIfNecessary() {
		if (SimpleProperties.loadBoolean(config, KEY_AUTOMATIC)) {
			processTrigger();
		}
	}
	
	/**
	 * Runs the full cycle for one named container only: process, submit, notify, reset. An unknown
	 * name returns false, and so do failed processing and authentication failures. On failure the
	 * container is not reset; a ViewCompleteException resets it and is rethrown.
	 */
	public final boolean submitSingle(String containerName, PropStore form) {
		ContainerProcessor_ processor = processorMap.get(containerName);
		
		if (processor == null) {
			return false;
		} else {
			try {
				// The form arrives unscoped, so it is narrowed to this container's namespace.
				// Without this the container would read keys belonging to other containers.
				String propertyStoreNamespace = processor.getPropertyStore().fullyQualify(null);
				form = form.getPrefix(propertyStoreNamespace);
				if (processor.process(form.toReadOnly())) {
					processor.submit(ctx.getSdkFactory().createAdminRecord());
					processor.notifyApplyChanges();
					processor.reset();
					return true;
				} else {
					Debug.logWarning("Failed to process " + processor + " (form: " + form + ")");
					return false;
				}
				
			} catch (AuthenticationException e) {
				Debug.logWarning(Debug.setup, e, "While processing " + processor);
				return false;
			} catch (ViewCompleteException e) {
				// The view was ended while processing or applying changes; reset and let it end.
				processor.reset();
				throw e;
			}
		}
	}
	
	/**
	 * Attempts to process all defined containers. If any of them produce an illegal/invalid status when
	 * processed, then that will return false.
	 */
	@Override
	public final boolean process() {
		return processContainers();
	}
	
	/**
	 * If not all of the containers processed successfully, then this <i>must</i> be called at
	 * some point to properly reset everything.
	 */
	@Override
	public final void reset() {
		// Runs even when nothing changed, so that the URL no longer reports the form as dirty.
		resetContainers();
		
		// The form has been dealt with
		clearDirtyFlag();
	}
	
	/**
	 * Process all containers, then submit if successful, or print out a message about revision if not.
	 */
	private final void tryToProcess() {
		boolean processWasOK = process();
		if (processWasOK) {
			Debug.setup.println("SettingManager has successfully completed processing and will attempt to commit all changes.");
			// The browser ID is checked before anything is committed.
			ctx.checkBrowserIdX();
			submit();
		} else {
			Debug.setup.println("At least one SettingEditor flagged illegal/invalid input. User can fix the values and re-submit.");
		}
	}

	/**
	 * Submits all containers and notifies. Resets the containers if complete.
	 */
	@Override
	public final void submit() {
		Debug.setup.println("SettingManager: submitting all container changes.");
		submitContainers();
		Debug.setup.println("SettingManager: notifying containers of completion.");
		notifyContainers();
		Debug.setup.println("SettingManager: resetting containers after successful processing.");
		reset();
	}
	
	/**
	 * Once the form has been dealt with, it is no longer dirty.
	 */
	private final void clearDirtyFlag() {
		// The URL is copied, changed, then set back, so the original object held by the context is
		// not modified in place.
		TractionUrl url = ctx.getUrl().copy();
		SimpleProperties.saveBoolean(url, "isDirty", false);
		ctx.setUrl(url);
	}

	// ==================================================================================
	//
	// Accessors
	//
	// ==================================================================================
	
	@Override
	public final SettingType getSettingType(String name) {
		return ConfigurationManager.getSettingFactory().getSettingType(name);
	}
	
	/**
	 * With a null name this returns the first configured processor, or null when there are none.
	 */
	@Override
	public final ContainerProcessor getProcessor(String name) {
		if (name == null) {
			// Without a name, fall back to the first processor.
			return CollectionsUtil.firstOrDefault(getProcessors(), null);
		} else {
			return processorMap.get(name);
		}
	}
	
	private final Collection<ContainerProcessor_> processors() {
		return processorMap.values();
	}
	
	/**
	 * This API should be discouraged - using the {@link SettingContainer}s directly is a more
	 * flexible approach.
	 */
	public final Iterable<ContainerProcessor_> getProcessors() {
		// Returns a snapshot copy, so callers cannot change the map through it.
		return ImmutableList.copyOf(processors());
	}
	
	// ==================================================================================
	//
	// Support for processing
	//
	// ==================================================================================
	
	private final ProcessMode operationType() {
		return ProcessMode.fromTrigger(ctx);
	}
	
	/**
	 * Applies, resets or simply processes the containers, depending on the trigger found.
	 */
	private final void processTrigger() {
		// First, check if an operation is being performed
		switch (operationType()) {
		// NONE has no case, so a request without a trigger leaves the containers untouched.
		case APPLY:
			tryToProcess();
			break;
		case RESET:
			reset();
			break;
		case PASS_THROUGH:
			// Processing without submitting validates the input and fills in state for display,
			// but saves nothing.
			process();
			break;
		}
	}
	
	/**
	 * Processes every container and reports whether all of them succeeded.
	 */
	private final boolean processContainers() {
		if (processorMap.isEmpty()) {
			return true;
		}
		
		
		// Otherwise, we need to run them all, then print a report

		boolean allSuccess = true;		
		GetProperty form = ctx.req.getDataParser();
		
		for (ContainerProcessor_ processor : processors()) {
			// Every container is processed even after one fails, so all of them report errors in
			// the same pass.
			boolean currentSuccess = processContainer(form, processor);
			Debug.setup.println("Process result for container ", processor, ": ", (currentSuccess ? "success" : "failure"));
			if (allSuccess && !currentSuccess) {
				allSuccess = false;
			}
		}
		
		return allSuccess;
	}
	
	/**
	 * Each container reads only the form namespace matching its name.
	 */
	private final boolean processContainer(GetProperty form, ContainerProcessor_ cur) {
		return cur.process(form.getNamespace(cur.getName()));
	}
	
	private final void submitContainers() {
		GetProperty form = ctx.req.getDataParser();
		for (ContainerProcessor_ processor : processors()) {
			// Reprocess from a clean state and submit only what processed successfully.
			processor.reset();
			if (processContainer(form, processor)) {
				processor.submit(ctx.getSdkFactory().createAdminRecord());
			}
		}
	}
	
	private final void resetContainers() {
		for (ContainerProcessor_ processor : processors()) {
			processor.reset();
		}
	}
	
	/**
	 * This will execute all the containers first, saving and rethrowing any ViewCompleteException
	 * encountered.
	 * <p>
	 * Important note: This does not stop processing when a ViewCompleteException is encountered - all
	 * registered containers will be notified, and the last thrown ViewCompleteException will
	 * be rethrown. This <i>only happens</i> after all the containers have run through the apply
	 * cycle.
	 * 
	 * @see #KEY_RESTART
	 * @see #KEY_NEXTTYPE
	 */
	private final void notifyContainers() {
		// Only the last ViewCompleteException is kept. It is rethrown after every container has
		// been notified, and in that case none of the follow-up redirect or restart actions run.
		ViewCompleteException done = null;
		for (ContainerProcessor_ processor : processors()) {
			try {
				processor.notifyApplyChanges();
			} catch (ViewCompleteException e) {
				done = e;
			}
		}
		
		if (done != null) {
			throw done;
		} else {
			// Nothing has redirected or otherwise aborted the view, so continue with the
			// configured follow-up actions.
			final String nexttype = SimpleProperties.loadString(config, KEY_NEXTTYPE);
			// The follow-ups are exclusive and checked in order: nexttype, then restart, then
			// returnto. Only the first that applies runs.
			if (nexttype != null) {
				TractionUrl url = ctx.getUrl().copy();
				url.setType(nexttype);
				sendRedirect(url.toString());
			} else if (SimpleProperties.loadBoolean(config, KEY_RESTART, false)
					&& ctx.getSecurityManager().checkServerAdminQ()) {
				// Make sure the browser sends back the correct ID
				ctx.checkBrowserIdX();
				
				// Then we're OK to send a shutdown/restart
				try {
					// A restart page is sent when the server allows restarts; otherwise a shutdown
					// page is sent. A failure to send the page is only logged and the shutdown is
					// still scheduled.
					if (ServerAdmin.getServerDataInterpreter().getEnableRestart()) {
						Server_.sendRestartPage(ctx);
					} else {
						Server_.sendShutdownPage(ctx);
					}
				} catch (IOException e) {
					Debug.logWarning(Debug.setup, e, "Failed to send restart/shutdown confirmation page");
				}
				
				Debug.logImportantInfo("Restart requested via web interface by user " + ctx.getUser() + ".");
				ShutdownUtil.setupDelayedRestartOrShutdown(SimpleProperties.loadBoolean(config, KEY_REBUILD, false));
				// Ends view generation so that nothing else renders after the restart page.
				throw new ViewCompleteException();
			} else if (SimpleProperties.loadBoolean(config, KEY_RETURNTO, false)) {
				final String returnto = SimpleProperties.loadString(ctx.getUrl(), "returnto");
				// Only a non-blank, local target is followed. Anything else leaves the redirect to
				// the caller.
				if (StringUtils.isNotBlank(returnto) && isLocalTarget(returnto)) {
					sendRedirect(returnto);
				}
			}
		}
		
		// If none of this applies, then the caller is left to handle any redirect.
	}
	
	// Accepts relative targets, or absolute ones on the same scheme and authority as the current URL.
	private final boolean isLocalTarget(String target) {
		try {
			final URI uri = new URI(target);
			// A target with no scheme and no authority is relative, for example "/x?y=1".
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			final URI current = new URI(ctx.getUrl().toString());
			return uri.getRawAuthority() != null
					&& uri.getRawAuthority().equalsIgnoreCase(current.getRawAuthority())
					&& (uri.getScheme() == null || uri.getScheme().equalsIgnoreCase(current.getScheme()));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	// Redirects and completes the view; a failed redirect is only logged.
	private final void sendRedirect(String url) {
		try {
			// A successful redirect completes the view. Callers should not expect control to
			// return normally in that case.
			ctx.sendRedirectAndCompleteView(url, false);
		} catch (IOException e) {
			Debug.setup.println("Post setting processing redirect failed?");
			Debug.setup.printStackTrace(e);
		}
	}	
	
}
