/*
 * Loads view actions from the actions subdirectory of a configuration directory and resolves up to
 * four icon files per action from its itemicon, entryicon, viewicon and toolicon properties. It
 * then builds display and handler objects for those actions on request. init must run first: it
 * installs a bootstrap configuration whose getActionFactory returns this factory while loading,
 * then restores the previous one. createAndInitActionDisplay reuses displays from a
 * caller-supplied cache keyed by action name and initialises each one with the stored icons.
 */
package tsi.config;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tsi.util.ThreadLocalData_;

public final class ActionFactory
extends AbstractConfiguredElementFactory
{
  /**
   * Holds the resolved icon files of one action; each getter yields null when that icon was not
   * configured.
   */
  private static final class IconFiles
  {
    private IconFiles(
      final IconFile
      item,
      final IconFile
      entry,
      final IconFile
      view,
      final IconFile
      tool
    )
    {
      this.item = item;
      this.entry = entry;
      this.view = view;
      this.tool = tool;
    }

    public final Icon getItemIcon()
    {
      if (item == null)
      {
        return null;
      }

      return item.getImage();
    }

    public final Icon getEntryIcon()
    {
      if (entry == null)
      {
        return null;
      }

      return entry.getImage();
    }

    public final Icon getViewIcon()
    {
      if (view == null)
      {
        return null;
      }

      return view.getImage();
    }

    public final Icon getToolIcon()
    {
      if (tool == null)
      {
        return null;
      }

      return tool.getImage();
    }

    private final IconFile
    item;

    private final IconFile
    entry;

    private final IconFile
    view;

    private final IconFile
    tool;
  }

  private static final String ACTIONS_DIR = "actions";

  private static final String getActionsDirectoryPath(
    final String
    configDirectoryPath
  )
  {
    return configDirectoryPath + File.separator + ACTIONS_DIR;
  }

  /**
   * Returns null for a missing or blank property. Otherwise it converts the value to the platform
   * path form and strips one leading separator, so "/icons/run.png" on a slash-separated platform
   * becomes "icons/run.png" and is looked up as an action icon relative to the icon factory.
   */
  private static final IconFile getIconFile(
    final IconFactory
    iconFactory,
    final ViewAction
    action,
    final String
    propName
  )
  {
    final String
    propValue =
        action
        .getConfiguration()
        .getProperty(propName);

    if (StringUtils.isBlank(propValue))
    {
      return null;
    }

    String platformSpecificRelativePath =
        JavaFileUtil
        .platformSpecificPath(propValue);

    // Strip a leading separator so the path stays relative.
    platformSpecificRelativePath = StringUtils.removeStart(platformSpecificRelativePath, File.separator);

    return
        iconFactory
        .getIconFile(
            platformSpecificRelativePath,
            Icon.ImageResourceType.ACTION_ICON);
  }

  private static final IconFiles getIconFiles(
    final ViewAction action
  )
  {
    // Reads the thread's bootstrap configuration, so this must run while init has a configuration
    // installed; getInternalInstance throws IllegalStateException when none is set.
    final IconFactory iconFactory = BootstrapConfiguration_.getInternalInstance().getIconFactory();

    return
      new IconFiles(
        getIconFile(iconFactory, action, "itemicon"),
        getIconFile(iconFactory, action, "entryicon"),
        getIconFile(iconFactory, action, "viewicon"),
        getIconFile(iconFactory, action, "toolicon"));
  }

  /**
   * Synchronized so that two loads cannot fill the shared actions and action2icons maps at the
   * same time.
   */
  public final synchronized void init(
    String
    configDirectoryPath
  )
  {
    BootstrapConfiguration_
    current =
      BootstrapConfiguration_
      .getInternalInstance();

    ThreadLocalData_
    .setBootstrapConfiguration(
      getChainedBootstrapConfiguration(current));

    try
    {
      init_(configDirectoryPath);
    }
    finally
    {
      // Restored in finally so the thread gets its previous configuration back even if loading
      // throws.
      ThreadLocalData_
      .setBootstrapConfiguration(
        current);
    }
  }

  private final BootstrapConfiguration_ getChainedBootstrapConfiguration(
    BootstrapConfiguration_
    current
  )
  {
    return
      new StaticForwardingBootstrapConfiguration
      (
        current
      )
      {
        @Override
        public final
        ActionFactory
        getActionFactory
        (
        )
        {
          return ActionFactory.this;
        }
      };
  }

  private final void init_(
    String
    configDirectoryPath
  )
  {
    // Fills the actions map, which getAction later looks up by action name.
    loader()
    .createConfiguredElements(
      getActionsDirectoryPath(configDirectoryPath),
      ViewAction.class,
      null,
      actions);

    for
    (
      final ViewAction
      action
      :
      actions
      .values()
    )
    {
      // Icons are resolved here, inside init, so the lookup sees the chained configuration.
      action2icons.put(action, getIconFiles(action));
    }
  }

  public final
  List<ViewActionDisplay>
  createViewActionDisplays(
      final Iterable<ViewAction>
      actions,
      final Context
      context,
      final Map<String,ViewActionDisplay>
      cache
    )
  {
    final List<ViewActionDisplay>
    ret =
        new ArrayList<ViewActionDisplay>();

    for
    (
      final ViewAction
      action
      :
      actions
    )
    {
      ret
      .add(
        createAndInitActionDisplay(
          action,
          context,
          cache));
    }

    return ret;
  }

  public final
  ViewActionDisplay
  createAndInitActionDisplay(
      final ViewAction
      action,
      final Context
      context,
      final Map<String,ViewActionDisplay>
      cache
    )
  {
    final ViewActionDisplay
    ret;

    ViewActionDisplay
    displayFromCache =
        null;

    final String
    name =
        action
        .getConfiguration()
        .getName();

    // With a null cache, a fresh display is created on every call and nothing is stored.
    if (cache != null)
    {
      displayFromCache =
          cache
          .get(name);
    }

    if (displayFromCache == null)
    {
      ret =
          action
          .createActionDisplay();
    }
    else {
      // A cached display is not used as-is; it is re-initialised below with the current action and
      // context.
      ret = displayFromCache;
    }

    final
    IconFiles
    icons =
        action2icons
        .get(action);

    // An action with no icon entry, such as one not loaded by init_, is initialised with four null
    // icons.
    if (icons == null)
    {
      ret
      .init(
          action,
          context,
          null,
          null,
          null,
          null);
    }
    else
    {
      ret
      .init(
          action,
          context,
          icons.getItemIcon(),
          icons.getEntryIcon(),
          icons.getViewIcon(),
          icons.getToolIcon());
    }

    if (cache != null)
    {
      cache
      .put(
          name,
          ret);
    }

    return ret;
  }

  public final ViewAction getAction(
    String
    action
  )
  {
    return actions.get(action);
  }

  public final
  List<? extends ViewAction>
  getActions()
  {
    // Returns a copy, so callers cannot change the factory's map through it.
    return new ArrayList<ViewAction>(actions.values());
  }

  public final
  ViewActionHandler
  createAndInitActionHandler(
      final String
      actionName,
      final Context
      context
    )
  {
    ViewAction
    action =
        getAction(actionName);

    if (action == null)
    {
      // An unknown action name gives null instead of a handler.
      return null;
    }

    ViewActionHandler
    handler =
        action
        .createActionHandler();

    handler
    .init(
        action,
        context);

    return handler;
  }

  private final Map<String, ViewAction>
  actions =
    new HashMap<String, ViewAction>();

  private final Map<ViewAction, IconFiles>
  action2icons =
      new HashMap<ViewAction, IconFiles>();
}
