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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.Server_;

/**
 * the manager for all of Traction's setting containers. Processes settings
 * and propagates to active containers.
 */
public final class SettingManager_ extends SettingManager {

    /**
     * Older forms send these longer button labels. They map to the same modes as "Apply" and
     * "Reset".
     */
    private static final String CLASSIC_TRIGGER_APPLY = "Apply Changes";

    private static final String CLASSIC_TRIGGER_RESET = "Reset Form";

    /**
     * processing modes we might need to deal with, derived from the form
     * trigger the user submitted.
     */
    private enum ProcessMode {
        NONE,
        APPLY,
        RESET,
        PASS_THROUGH;

        private static final ProcessMode fromTrigger(Context_ ctx) {
            String trigger = ctx.getFormParser().findTrigger();
            if ( trigger == null )
                return NONE;

            switch (trigger) {
                case "Apply":
                case CLASSIC_TRIGGER_APPLY:
                    return APPLY;
                case "Reset":
                case CLASSIC_TRIGGER_RESET:
                    return RESET;
                default:
                    // Any other trigger still processes the form, so editors can refresh, but
                    // nothing is submitted.
                    return PASS_THROUGH;
            }

        }

    }

    public static final String KEY_CONTAINERS = "setting_containers";

    public static final String KEY_AUTOMATIC = "setting_automatic";

    public static final String KEY_NEXTTYPE = "setting_nexttype";

    public static final String KEY_RESTART = "setting_restart";

    public static final String KEY_REBUILD = "setting_rebuild";

    public static final String KEY_RETURNTO = "setting_returnto";

    public static final String KEY_CLASS = "class";

    public static final SettingManager_ createInstance(
            Context_ ctx, Configuration config, Set<String> specificContainerNames) {
        return new SettingManager_(ctx, config,
                loadContainerProcessors(ctx, config, specificContainerNames));
    }

    private static final Map<String, ContainerProcessor_> loadContainerProcessors(
            Context_ ctx, Configuration config, Set<String> specificContainerNames) {
        // Without a container list, the manager has no processors and processing trivially
        // succeeds.
        if ( !config.hasProperty(KEY_CONTAINERS) )
            return Collections.emptyMap();

        // A LinkedHashMap keeps the configured container order. Processing, submitting and
        // notifying all follow that order.
        Map<String, ContainerProcessor_> processorMap = new LinkedHashMap<>();

        for (String name : getContainerNames(config, specificContainerNames) ) {
            Configuration containerNs = config.getNamespace(name);
            SettingContainer container = SimpleProperties.loadInstance(
                    containerNs, KEY_CLASS, SettingContainer.class, null);
            // A container whose class is missing or cannot be loaded is skipped with a warning,
            // and the rest still load.
            if ( container == null ) {
                Debug.logWarning("Missing or invalid SettingContainer class: "+
                        containerNs.fullyQualify(KEY_CLASS)+"="+
                        SimpleProperties.loadString(containerNs, KEY_CLASS));
                continue;
            }

            // initialize the container
            container.init(ctx, containerNs, name);

            // create the container processor and include in the local set of active
            // containers.
            ContainerProcessor_ processor = new ContainerProcessor_(container);
            processorMap.put(name, processor);
        }
        return processorMap;
    }

    /**
     * get the names of the containers to be created. This is the set of names
     * intersected with (optional) set of specified containers. If no specific
     * containers are specified, return all of them. If at least one is
     * specified, the return value is the intersection.
     * @param config containing all of the possible container names.
     * @param specificContainers the collection of containers that are specifically
     * supported in this configuration.
     * @return the given collection of container names, optionally filtered to the
     * specific supported containers.
     */
    @VisibleForTesting
    public static final Iterable<String> getContainerNames(GetProperty config, Set<String> specificContainers) {
        List<String> all = SimpleProperties.loadList(config, KEY_CONTAINERS);
        // A null or empty filter means "all containers". Otherwise the configured order is kept
        // and only the named containers remain.
        if ( CollectionsUtil.isNullOrEmpty(specificContainers) )
            return all;
        return Iterables.filter(all, specificContainers::contains);
    }

    /**
     * the current request-wide context
     */
    private final Context_ ctx;

    /** handle to our configuration, to simplify settings driven by
     * manager-wide properties.
     */
    private final Configuration config;

    /** the container processors, keyed by container name. */
    private final Map<String, ContainerProcessor_> processorMap;

    /**
     * constructor.
     * @param ctx request-wide context
     * @param config manager configuration
     * @param processorMap container processors keyed by container name
     */
    private SettingManager_(Context_ ctx, Configuration config,
        Map<String, ContainerProcessor_> processorMap) {
        this.ctx = ctx;
        this.config = config;
        this.processorMap = processorMap;
    }

    public final void init() {
        // if automatic processing is configured, handle the submitted trigger now
        if ( SimpleProperties.loadBoolean(config, KEY_AUTOMATIC, false) )
            processTrigger();
    }

    /**
     * Submit only the single container requested by the {@code processorMap} key.
     *
     * @param containerName name of the container to submit
     * @param form submitted form values
     * @return true if the container was processed and submitted
     */
    public final boolean submitSingle(String containerName, PropStore form) {
        ContainerProcessor_ processor = processorMap.get(containerName);
        if (processor == null) {
            return false;
        }

        try {
            // The form is narrowed to this container's property-store namespace before processing.
            String propertyStoreNamespace = processor.getPropertyStore().fullyQualify(null);
            form = form.getPrefix(propertyStoreNamespace);
            if (processor.process(form.toReadOnly())) {
                // A single submit runs the full sequence itself: submit, notify, then reset.
                processor.submit(ctx.getSdkFactory().createAdminRecord());
                processor.notifyApplyChanges();
                processor.reset();
                return true;
            } else {
                Debug.logWarning("Failed to process " + processor + " (form: "
                        + form + ")");
            }
        } catch (AuthenticationException e) {
            Debug.logWarning(Debug.setup, e, "While processing " + processor);
        } catch (ViewCompleteException e) {
            // The view was ended while applying changes; reset and let it end.
            processor.reset();
            throw e;
        }

        return false;
    }

    /**
     * process all of the containers against the current request form.
     */
    @Override
    public final boolean process() {
        return processContainers();
    }

    /**
     * reset the state of all containers and clear the dirty flag.
     */
    @Override
    public final void reset() {
        resetContainers();
        clearDirtyFlag();
    }

    /**
     * try to process the current setting request, that we believe should be
     * submitted and closed. This should only occur when the user has
     * declared the setting request complete.
     */
    private final void tryToProcess() {
        boolean processWasOK = process();
        if ( processWasOK ) {
            Debug.setup.println("SettingManager has successfully"
                    + " completed processing and will attempt to commit"
                    + " all changes.");
            // The browser ID is checked only after validation passes and just before any change is
            // committed.
            ctx.verifyBrowserIdX();
            submit();
        } else {
            Debug.setup.println("At least one SettingEditor"
                    + " flagged illegal/invalid input. User can fix the values"
                    + " and re-submit.");
        }
    }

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
     * utility method: clear the "isDirty" flag on the context's URL.
     */
    private final void clearDirtyFlag() {
        // The URL is copied and modified, then set back on the context, rather than edited in
        // place.
        TractionUrl url = ctx.getUrl().copy();
        SimpleProperties.saveBoolean(url, "isDirty", false);
        ctx.setUrl(url);
    }

    @Override
    public final SettingType getSettingType(String name) {
        return ConfigurationManager.getSettingFactory().getSettingType(name);
    }

    @Override
    public final ContainerProcessor getProcessor(String name) {
        // with no name, fall back to the first container
        if ( name==null )
            return (ContainerProcessor) CollectionsUtil.firstOrDefault(
                    getProcessors(), null);
        return processorMap.get(name);
    }

    private final Collection<ContainerProcessor_> processors() {
        return this.processorMap.values();
    }

    public final Iterable<ContainerProcessor_> getProcessors() {
        // Returns a snapshot, so callers cannot change the processor map through it.
        return ImmutableList.copyOf(processors());
    }

    private final ProcessMode operationType() {
        return ProcessMode.fromTrigger(ctx);
    }

    /**
     * process the requested operation. This will reject invalid input and
     * populate all of the {@link SettingEditor}s with the results of the
     * current setting request. If processing succeeds, the request will be
     * submitted. If it fails, the submission attempt will be aborted and the
     * user will be presented with the error messages raised by the conflicting or
     * invalid editors.
     */
    private final void processTrigger() {
        // check to see what we need to do
        switch (operationType()) {
            case APPLY:
                tryToProcess();
                break;
            case RESET:
                reset();
                break;
            case PASS_THROUGH:
                process();
                break;
            default:
                break;
        }
    }

    private final boolean processContainers() {
        if ( this.processorMap.isEmpty() )
            return true;

        boolean allSuccess = true;

        GetProperty form = ctx.req.getDataParser();

        for (ContainerProcessor_ processor : processors()) {
            boolean currentSuccess = processContainer(form, processor);

            Debug.setup.println("Process result for container ",
                    processor, ": ", (currentSuccess?"success":"failure"));

            // if any editors return false, attempt to do the rest, but
            // return false
            if (allSuccess)
                allSuccess = currentSuccess;
        }
        return allSuccess;
    }

    private final boolean processContainer(
            GetProperty form, ContainerProcessor_ cur) {
        return cur.process(form.getNamespace(cur.getName()));
    }

    private final void submitContainers() {
        GetProperty form = ctx.req.getDataParser();

        for (ContainerProcessor_ processor : processors()) {
            // we might not need this
            processor.reset();

            // process and submit the container.
            if ( processContainer(form, processor) )
                processor.submit(ctx.getSdkFactory().createAdminRecord());
        }
    }

    private final void resetContainers() {
        for (ContainerProcessor_ processor : processors() ) {
            processor.reset();
        }
    }

    private final void notifyContainers() throws ViewCompleteException {
        // notify every container, rethrowing a view completion only afterwards
        ViewCompleteException done = null;
        for (ContainerProcessor_ processor : processors() ) {
            try {
                processor.notifyApplyChanges();
            } catch (ViewCompleteException e) {
                done = e;
            }
        }
        if (done != null) {
            throw done;
        }

        // After notification, at most one follow-up action runs, in this order: redirect to the
        // next type, restart, then returnto. The first two end the view.
        String nexttype = SimpleProperties.loadString(config, KEY_NEXTTYPE);
        if (nexttype != null) {
            TractionUrl url = ctx.getUrl().copy();
            url.setType(nexttype);
            sendRedirect(url.toString());
            return;
        }

        if (SimpleProperties.loadBoolean(config, KEY_RESTART, false)) {
            // if user is not server admin, then this setting is being ignored (it will just fall through at the end)
            if (ctx.getSecurityManager().checkServerAdminQ()) {
                ctx.verifyBrowserIdX();
                try {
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
                // The view ends even if the confirmation page could not be sent.
                throw new ViewCompleteException();
            }
        }

        if ( SimpleProperties.loadBoolean(config, KEY_RETURNTO, false) ) {
            String returnto = SimpleProperties.loadString(
                    ctx.getUrl(), "returnto");
            // returnto comes from the request URL, so it is redirected to only when it is on this
            // server.
            if ( StringUtils.isNotBlank(returnto) && isLocalRedirectTarget(returnto) )
                sendRedirect(returnto);
        }

    }


    /**
     * check that a redirect target stays on this server: either a relative
     * reference without scheme or authority, or an absolute URL under the
     * configured server base URL.
     * @param url redirect target
     * @return true if the target points at this server
     */
    private static boolean isLocalRedirectTarget(String url) {
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Control characters, spaces and DEL cause rejection before any prefix check.
            if (c <= ' ' || c == 0x7f)
                return false;
        }
        Object baseObj = ServerAdmin.getServerDataInterpreter().getServerBaseURL();
        String base = baseObj == null ? null : baseObj.toString();
        if (StringUtils.isNotBlank(base)) {
            String prefix = base.endsWith("/") ? base : base + "/";
            if (url.equals(base) || url.startsWith(prefix))
                return true;
        }
        // A leading "//" or a backslash form could be read as a network-path reference to another
        // host.
        if (url.startsWith("//") || url.startsWith("\\") || url.startsWith("/\\"))
            return false;
        int end = StringUtils.indexOfAny(url, "/?#");
        int colon = url.indexOf(':');
        // A colon counts as a scheme only if it comes before the first "/", "?" or "#". For
        // example, "a/b:c" is relative, while "x:y" is rejected.
        return colon == -1 || (end != -1 && colon > end);
    }

    /**
     * send a redirect, throwing an exception to show that we no longer intend
     * on sending page data back to the client.
     * @param url redirect target
     * @throws ViewCompleteException always
     */
    private final void sendRedirect(String url) throws ViewCompleteException {
        try {
            ctx.getResponse().sendRedirect(url, false);
        } catch (IOException e) {
            Debug.setup.println("Post setting processing redirect failed?");
            Debug.setup.printStackTrace(e);
        }
        // end the view immediately, allow the redirect to speak for us.
        throw new ViewCompleteException();
    }

}
