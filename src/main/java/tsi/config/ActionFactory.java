/*
 * Loads view actions from the "actions" subdirectory of the configuration root into a map keyed by
 * name, and serves lookups, action displays and action handlers. Loading runs inside a chained
 * bootstrap configuration that reports this factory as the action factory; try-with-resources
 * closes it once loading ends. Handler creation returns null when no action name was posted or no
 * action matches.
 */
package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActionFactory extends AbstractConfiguredElementFactory {

  private static final String ACTIONS_DIR = "actions";

  public static final ActionFactory createInstance(String configDirectoryPath) {
    return new ActionFactory(configDirectoryPath);
  }

  private static final String getActionsDirectoryPath(String configDirectoryPath) {
    return configDirectoryPath + File.separator + ACTIONS_DIR;
  }

  private final Map<String, ViewAction> actions = new HashMap<>();

  private ActionFactory(final String configDirectoryPath) {
    super(configDirectoryPath);

    // While initImpl runs, bootstrap lookups of the action factory resolve to this instance.
    try (Resource resource = BootstrapConfiguration_.chain(this::getChainedBootstrapConfiguration)) {
      initImpl();
    }
  }

  private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
    // Only getActionFactory is overridden; every other lookup is forwarded to the current
    // configuration.
    return new StaticForwardingBootstrapConfiguration(current) {
      @Override
      public final ActionFactory getActionFactory() {
        return ActionFactory.this;
      }
    };
  }

  private final void initImpl() {
    initLoader()
        .createConfiguredObjects(getActionsDirectoryPath(configDirectoryPath), ViewAction.class, null, actions);
  }

  // Displays are taken from the optional cache by action name; new ones are stored there.
  public final List<ViewActionDisplay> createViewActionDisplays(
      Iterable<ViewAction> actions, Context ctx, Map<String, ViewActionDisplay> cache) {
    // Produces one display per action, in the iteration order of the given actions; the cache may
    // be null.
    List<ViewActionDisplay> ret = new ArrayList<>();
    for (ViewAction action : actions) {
      ret.add(createAndInitActionDisplay(action, ctx, cache));
    }
    return ret;
  }

  public final ViewActionDisplay createAndInitActionDisplay(
      ViewAction action, Context ctx, Map<String, ViewActionDisplay> cache) {
    ViewActionDisplay ret = null;
    String name = action.getConfiguration().getName();
    // The cache key is the action's configuration name. A hit is reused, a miss is created and
    // then stored. With a shared cache, two actions named "edit" get the same display instance.
    if (cache != null) ret = cache.get(name);
    if (ret == null) ret = action.createActionDisplay(ctx);
    if (cache != null) cache.put(name, ret);
    return ret;
  }

  public final ViewAction getAction(String action) {
    return actions.get(action);
  }

  public final List<? extends ViewAction> getActions() {
    // A copy is returned, so callers cannot change the registered actions; its order follows the
    // HashMap and is unspecified.
    return new ArrayList<>(actions.values());
  }

  public final ViewActionHandler createActionHandler(Context ctx) {
    String actionName = ctx.getFormParser().getViewAction();
    // No action was submitted with the form, so there is nothing to handle.
    if (actionName == null) return null;

    return createActionHandler(ctx, actionName);
  }

  public final ViewActionHandler createActionHandler(Context ctx, String actionName) {
    ViewAction action = getAction(actionName);
    // An unknown action name yields null rather than an exception.
    if (action == null) return null;

    return action.createActionHandler(ctx);
  }
}
