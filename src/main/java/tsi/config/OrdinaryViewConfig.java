package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.NormalViewActionDisplayCollection;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionDisplayCollection;
import com.bralatix.sdk.view.ViewAssembly;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.Strings;

import tsi.sdk.Context_;
import tsi.sdk.view.OrdinaryViewAssembly;

/**
 * Configuration for ordinary views, holding the view, entry, item and tool
 * actions that they display.
 */
public class OrdinaryViewConfig extends ViewConfig {

    @Override
    public final Class<OrdinaryViewAssembly> getObjectType() {
        return OrdinaryViewAssembly.class;
    }

    /*
     * Names of properties for common actions.
     */
    public static final String TOOL_ACTIONS = "toolactions";
    public static final String VIEW_ACTIONS = "viewactions";
    public static final String ENTRY_ACTIONS = "entryactions";
    public static final String ITEM_ACTIONS = "itemactions";
    private final List<ViewAction> viewActions;
    private final List<ViewAction> entryActions;
    private final List<ViewAction> itemActions;
    private final List<ViewAction> toolActions;

    /**
     * Looked up again on each call rather than held, so each lookup uses the bootstrap
     * configuration's current factory.
     */
    protected static final ActionFactory initActionFactory() {
        // Uses the ActionFactory of the internal bootstrap configuration.
        return BootstrapConfiguration_.getInternalInstance().getActionFactory();
    }
    /**
     * Gets the {@link ViewAction}s named by a list property of {@code config}.
     * Names that do not identify an action are logged and skipped.
     * @param config The {@link Configuration} to read.
     * @param propertyName The name of the property to read.
     * @return an unmodifiable {@code List} of successfully identified {@link ViewAction}s,
     *         or the empty list if nothing was identified.
     */
    private static final List<ViewAction> getViewActions(Configuration config, String propertyName) {
        final List<ViewAction> actions = new ArrayList<>();
        final List<String> uncheckedActions = SimpleProperties.loadList(config, propertyName);
        for (String actionName : uncheckedActions) {
            // Strip a leading and a trailing "*" from the name.
           actionName = Strings.CS.removeEnd(Strings.CS.removeStart(actionName, "*"), "*");
            final ViewAction curaction = initActionFactory().getAction(actionName);
            // An unknown name is skipped with a warning, so a bad entry never fails construction
            // of the whole config.
            if (curaction != null) {
                actions.add(curaction);
            } else {
                Debug.logWarning("Failed to identify action " + actionName
                        + " referred to by " + propertyName + " in " + config + ".");
            }
        }
        // Join it all into an unmodifiable list, in configured order.
        return ImmutableList.copyOf(actions);
    }
    /**
     * Creates {@link NormalViewActionDisplayCollection}s for this configuration
     * and a {@link Context_}, sharing a cache of {@link ViewActionDisplay}s
     * between the action lists.
     * This is not thread-safe; it is only used by the thread that created it.
     */
    private final class ViewActionDisplayLoader {

        /**
         * One loader is made per call of getViewActionDisplayCollection, so its cache lives only
         * for that call.
         */
        private final Context_ ctx;
        private final ActionFactory actions;
        private final Map<String, ViewActionDisplay> cache;

        private ViewActionDisplayLoader(Context_ ctx) {
            Objects.requireNonNull(ctx, "Context");

            this.ctx = ctx;
            // This uses ConfigurationManager's factory, while the lists were built with the
            // bootstrap factory from initActionFactory.
            this.actions = ConfigurationManager.getActionFactory();
            this.cache = new HashMap<>();
        }

        /**
         * Generates the full {@link NormalViewActionDisplayCollection} corresponding to this
         * {@link OrdinaryViewConfig} and the {@link Context_}.
         * @return a {@link NormalViewActionDisplayCollection} based on the controlling
         * {@link OrdinaryViewConfig}'s {@code ViewAction} lists and the {@code Context_}.
         */
        public final NormalViewActionDisplayCollection getNormalViewActionDisplayCollection() {
            // Cleared first so a reused loader never hands out displays made for an earlier build.
            cache.clear();
            return new NormalViewActionDisplayCollection(load(viewActions), load(entryActions),
                                                         load(itemActions), load(toolActions));
        }

        private final List<ViewActionDisplay> load(List<ViewAction> list) {
            // The shared cache lets the four lists reuse displays for the same action.
            return ImmutableList.copyOf(actions.createViewActionDisplays(list, ctx, cache));
        }
    }

    public OrdinaryViewConfig(Configuration config) {
        super(config);
        // The four lists are read in order view, entry, item, tool, and each unknown name logs its
        // own warning.
        viewActions = getViewActions(config, VIEW_ACTIONS);
        entryActions = getViewActions(config, ENTRY_ACTIONS);
        itemActions = getViewActions(config, ITEM_ACTIONS);
        toolActions = getViewActions(config, TOOL_ACTIONS);
    }

    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder(super.toString());
        ret.append(",{ViewActions:");
            ret.append(' ');
            ret.append(viewActions);
            ret.append(' ');
            ret.append(entryActions);
            ret.append(' ');
            ret.append(itemActions);
            ret.append(' ');
            ret.append(toolActions);
        ret.append('}');
        return ret.toString();
    }
    @Override
    protected OrdinaryViewAssembly createViewAssembly(Context_ ctx, Skin skin,
                                                      Function<ViewAssembly, TractionView> viewCreator, 
                                                      Function<ViewAssembly, TitleProvider> getTitles) {
        return new OrdinaryViewAssembly(ctx, skin, this, viewCreator, getTitles);
    }
    @Override
    public final ViewActionDisplayCollection getViewActionDisplayCollection(Context_ ctx) {
        // A new loader per call keeps the cache private to one thread.
        return createViewActionDisplayLoader(ctx).getNormalViewActionDisplayCollection();
    }

    private final ViewActionDisplayLoader createViewActionDisplayLoader(Context_ ctx) {
        return new ViewActionDisplayLoader(ctx);
    }
}
