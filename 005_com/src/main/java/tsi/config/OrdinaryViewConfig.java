/*
 * Reads four lists of action names (view, entry, item and tool) from a configuration and resolves
 * each name to a ViewAction through the bootstrap action factory. The results are kept in volatile
 * immutable lists that setConfiguration replaces as a whole. getViewActionDisplayCollection turns
 * those four lists into displays for one context, using a new loader on each call, so it depends
 * on setConfiguration having run first; until then the fields are null. validateConfiguration runs
 * the same name resolution only to write warnings for names that cannot be resolved.
 */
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

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.view.OrdinaryViewAssembly;

/**
 * Base class for view configurations that can have viewactions associated with them via properties and display them.
 *
 */
public class OrdinaryViewConfig extends ViewConfig {

   public static final String TOOL_ACTIONS = "toolactions";

   public static final String VIEW_ACTIONS = "viewactions";

   public static final String ENTRY_ACTIONS = "entryactions";

   public static final String ITEM_ACTIONS = "itemactions";

   /**
    * Assigned only in setConfiguration; volatile so a thread building displays sees the latest
    * list reference without locking.
    */
   private volatile List<ViewAction> viewActions;

   private volatile List<ViewAction> entryActions;

   private volatile List<ViewAction> itemActions;

   private volatile List<ViewAction> toolActions;

   protected static final ActionFactory initActionFactory() {
      return BootstrapConfiguration_.getInternalInstance().getActionFactory();
   }

   private static final List<ViewAction> getViewActions(final Configuration config, final String propertyName) {
      return getViewActions(config, propertyName, null);
   }

   /**
    * Strips a single leading and a single trailing '*' from each listed name before the lookup, so
    * "*edit*" becomes "edit" and "**edit" becomes "*edit". Unresolved names are dropped, and a
    * warning is written only when errorStream is non-null. The immutable result keeps property
    * order and any duplicates.
    */
   private static final List<ViewAction> getViewActions(final Configuration config, final String propertyName,
         final PrintWriter errorStream) {

      List<ViewAction> actions = new ArrayList<>();
      for (String actionName : SimpleProperties.loadList(config, propertyName)) {
         actionName = StringUtils.removeEnd(StringUtils.removeStart(actionName, "*"), "*");
         // The factory is fetched again from the bootstrap configuration for each name rather than
         // once per list.
         ViewAction curaction = initActionFactory().getAction(actionName);
         if (curaction != null) {
            actions.add(curaction);
         } else if (errorStream != null) {
            Debug.formatWarning(errorStream, "Failed to identify action " + actionName + " referred to by " + propertyName + " in " + config
                  + ".");
         }
      }
      return ImmutableList.copyOf(actions);
   }

   /**
    * Binds one context and the action factory from ConfigurationManager. The resolution step above
    * uses the bootstrap factory instead.
    */
   private final class ViewActionDisplayLoader {

      private final Context_ ctx;

      private final ActionFactory actions;

      private final Map<String, ViewActionDisplay> cache;

      private ViewActionDisplayLoader(final Context_ ctx) {
         super();
         Objects.requireNonNull(ctx, "Context");
         this.ctx = ctx;
         this.actions = ConfigurationManager.getActionFactory();
         cache = new HashMap<>();
      }

      public final NormalViewActionDisplayCollection getNormalViewActionDisplayCollection() {
         // The same cache map is passed to all four load calls, so one collection's lists share
         // it; clearing first keeps entries from an earlier build of this loader out of the new
         // collection.
         cache.clear();
         return new NormalViewActionDisplayCollection(load(viewActions), load(entryActions), load(itemActions), load(toolActions));
      }

      private final List<ViewActionDisplay> load(final List<ViewAction> list) {
         return ImmutableList.copyOf(actions.createViewActionDisplays(list, ctx, cache));
      }

   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      StringBuilder ret = new StringBuilder(super.toString());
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

   /**
    * When super reports true, the action lists are not checked at all. Otherwise every list is
    * resolved with warnings to errorStream, the resolved lists are discarded, and the result is
    * false whatever warnings were printed.
    */
   @Override
   public boolean validateConfiguration(final Configuration testConfig, final PrintWriter errorStream) {

      if (super.validateConfiguration(testConfig, errorStream)) {
         return true;
      }
      getViewActions(testConfig, VIEW_ACTIONS, errorStream);
      getViewActions(testConfig, ENTRY_ACTIONS, errorStream);
      getViewActions(testConfig, ITEM_ACTIONS, errorStream);
      getViewActions(testConfig, TOOL_ACTIONS, errorStream);
      return false;
   }

   /**
    * Calls super, then updates all the viewactions fields from the given configuration.
    */
   @Override
   public void setConfiguration(final Configuration config) {
      super.setConfiguration(config);

      // Runs after super.setConfiguration. Each field is swapped separately, so a concurrent
      // reader can briefly see new view actions next to old tool actions.
      viewActions = getViewActions(config, VIEW_ACTIONS);
      entryActions = getViewActions(config, ENTRY_ACTIONS);
      itemActions = getViewActions(config, ITEM_ACTIONS);
      toolActions = getViewActions(config, TOOL_ACTIONS);
   }

   @Override
   protected OrdinaryViewAssembly createViewAssembly(final Skin skin, final TractionView view, final TitleProvider titles) {
      return new OrdinaryViewAssembly(skin, view, titles, this);
   }

   @Override
   public final ViewActionDisplayCollection getViewActionDisplayCollection(final Context_ ctx) {
      return createViewActionDisplayLoader(ctx).getNormalViewActionDisplayCollection();
   }

   /**
    * A new loader, and therefore a new cache, is made for every call, so nothing is shared between
    * contexts or calls.
    */
   private final ViewActionDisplayLoader createViewActionDisplayLoader(final Context_ ctx) {
      return new ViewActionDisplayLoader(ctx);
   }

}
