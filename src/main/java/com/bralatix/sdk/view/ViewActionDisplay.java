package com.bralatix.sdk.view;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.util.LinkedHashMap;

/**
 * A helper to construct the display of a view, for example for constructing HTML like a menu.
 */
public abstract class ViewActionDisplay {

  /**
   * Tool modes are bit flags combined with '|'; ALL is -1 so every bit, including future flags, is
   * set.
   */
  public static final int TOOL_MODE_NONE = 0;

  public static final int TOOL_MODE_ALL = -1;

  public static final int TOOL_MODE_FOR_ENTRY = 1;

  public static final int TOOL_MODE_FOR_VIEW = 2;

  public static final int TOOL_MODE_FOR_FILE = 4;

  public static final String ITEM_ICON_PROPERTY = "itemicon";

  public static final String ENTRY_ICON_PROPERTY = "entryicon";

  public static final String VIEW_ICON_PROPERTY = "viewicon";

  public static final String TOOL_ICON_PROPERTY = "toolicon";

  // ==== members ====

  protected final Context context;

  // ==== static methods ====

  public static final String createWindowFeatures(String windowFeatures,
      String windowWidthProperty, String windowHeightProperty) {
    // Produces a JavaScript string fragment: it closes the surrounding single-quoted string,
    // concatenates a getSizeAndPosition call, then reopens the quote. It must be embedded inside a
    // single-quoted JS string. The width and height values are inserted as raw expressions.
    return windowFeatures + "'+getSizeAndPosition(" + windowWidthProperty + ","
        + windowHeightProperty + ")+'";
  }

  public static final String findWindowFeatures(GetProperty config, String windowFeaturesProperty,
      String windowWidthProperty, String windowHeightProperty) {
    String windowFeatures = config.getProperty(windowFeaturesProperty);
    String windowWidth = config.getProperty(windowWidthProperty);
    String windowHeight = config.getProperty(windowHeightProperty);
    return createWindowFeatures(windowFeatures, windowWidth, windowHeight);
  }

  // ==== constructors ====

  /**
   * Creates a new ViewActionDisplay.
   */
  public ViewActionDisplay(Context context) {
    this.context = context;
  }

  // ==== public methods ====

  @Override
  public boolean equals(Object other) {
    // Two displays are equal when their actions share a configuration name, whatever their
    // context; hashCode keys on the same name.
    if (other instanceof ViewActionDisplay) {
      return this.getActionName().equals(((ViewActionDisplay) other).getActionName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.getActionName().hashCode();
  }

  // ==== getters and setters ====

  public final String getActionName() {
    return getAction().getConfiguration().getName();
  }

  public final Context getContext() {
    return context;
  }

  // ==== public abstract methods ====

  public abstract ViewAction getAction();

  /**
   * Returns whether this action should be shown for items.
   */
  public abstract boolean showForItems();

  /**
   * Returns whether this action should be shown for entries.
   */
  public abstract boolean showForEntries();

  /**
   * Returns whether this action should be shown for the current view.
   */
  public abstract boolean showForView();

  // ==== getters of presentation properties ====

  /**
   * @return a combination of the TOOL_MODE_ flags.
   */
  public int showToolMode() {
    // The default of no flags means the action never shows as a tool.
    return 0;
  }

  /**
   * Checks if the action should be displayed as a tool in the given view context.
   */
  public final boolean showForTool(final TractionView view) {
    return showForTool(view.getMainEntry() != null, view.getMainFile() != null, view
        .hasMultipleEntries());
  }

  /**
   * Checks if the action should be displayed as a tool in the given view context.
   */
  public final boolean showForTool(boolean hasEntry, boolean hasFile, boolean hasMultipleEntries) {
    // treat single-file-in-file view same as single-entry-in-entry-view
    int toolModeMask = showToolMode();
    // A single main entry takes precedence over a main file; with several entries, only the view
    // flag is checked.
    if ((hasEntry) && (!hasMultipleEntries)) {
      return (toolModeMask & TOOL_MODE_FOR_ENTRY) != 0;
    } else if ((hasFile) && (!hasMultipleEntries)) {
      return (toolModeMask & TOOL_MODE_FOR_FILE) != 0;
    } else {
      return (toolModeMask & TOOL_MODE_FOR_VIEW) != 0;
    }
  }

  /**
   * Returns the display name of the view action when acting on a single item, possibly a comment.
   *
   * This setting is used for example by the item menu.
   */
  public String getItemDisplayName() {
    return SimpleProperties.loadString(getAction().getConfiguration(), "item_display_name");
  }

  /**
   * Returns the display name of the view action when acting on a single entry or comment.
   *
   * This setting is used for example by the entry menu.
   */
  public String getEntryDisplayName() {
    return SimpleProperties.loadString(getAction().getConfiguration(), "entry_display_name");
  }

  /**
   * Returns the display name of the view action when acting on the action's view.
   */
  public String getViewDisplayName() {
    return SimpleProperties.loadString(getAction().getConfiguration(), "view_display_name");
  }

  /**
   * Returns the display name of the view action when acting from a tool menu.
   */
  public String getToolDisplayName() {
    return SimpleProperties.loadString(getAction().getConfiguration(), "tool_display_name");
  }

  /**
   * Returns the icon to use when displaying the view action in a context that acts on a single
   * item, possibly a comment.
   */
  public Icon getItemIcon() {
    return getAction().getIcons().forItem();
  }

  /**
   * Returns the icon to use when displaying the view action in a context that acts on a single
   * entry or comment.
   */
  public Icon getEntryIcon() {
    return getAction().getIcons().forEntry();
  }

  /**
   * Returns the icon to use when displaying the view action in a context that acts on a view.
   */
  public Icon getViewIcon() {
    return getAction().getIcons().forView();
  }

  /**
   * Returns the icon to use when displaying the view action with a tool display name.
   */
  public Icon getToolIcon() {
    return getAction().getIcons().forTool();
  }

  /**
   * The href to use in the link when the menu is displayed to a user.
   */
  public String getHref(String styleHint) {
    return null;
  }

  /**
   * The onclick javascript to use when the menu is displayed to a user.
   */
  public String getJavascript(String styleHint) {
    return null;
  }

  // ==== for use by javascript ====

  public String getWindowUrl() {
    return null;
  }

  public String getWindowName() {
    return "";
  }

  /**
   * The features string to use with window.open(), such as width, height, status, etc. See the
   * Javascript API for a description.
   */
  public String getWindowFeatures() {
    return null;
  }

  public String getFormTarget() {
    return "_top";
  }

  public String getFormTargetOpenJS() {
    return null;
  }

  // ==== GWT action setup ====

  public boolean getUseGwtAction() {
    return false;
  }

  public String getGwtActionKey() {
    return getActionName();
  }

  public final GetProperty getGwtActionProperties() {
    // A fresh insertion-ordered map is used on each call; subclasses fill it, and callers receive
    // a read-only view.
    GetPutProperty gwtActionProps = SimpleProperties.asGetPutProperty(new LinkedHashMap<>());
    setGwtActionProperties(gwtActionProps);
    return gwtActionProps.toReadOnly();
  }

  // ==== protected methods ====

  protected final String getSourceViewType() {
    // Falls back to the current view assembly's configuration name when the scope has no
    // "curtype".
    return SimpleProperties.loadString(context.getCurrentScope(), "curtype", context
        .getViewAssembly().getConfiguration().getName());
  }

  protected final boolean skinSupportsGwtActions() {
    Skin skin = context.getViewAssembly().getSkin();
    return skin.isGwtSkin() || skin.isGwtRpcSkin();
  }

  protected final Entry getEntryFromScopeOrView() {
    // An entry in scope, such as one being rendered in a list, overrides the main entry of the
    // view.
    Entry fromScope = context.getCurrentScope().getCurrentEntry();
    if (fromScope != null) {
      return fromScope;
    } else {
      return context.getTractionView().getMainEntry();
    }
  }

  /**
   * Unlike entries and files, items have no fallback to the view.
   */
  protected final Item getItemFromScope() {
    Item fromScope = context.getCurrentScope().getCurrentItem();
    if (fromScope != null) {
      return fromScope;
    } else {
      return null;
    }
  }

  protected final File getFileFromScopeOrView() {
    File fromScope = context.getCurrentScope().getCurrentFile();
    if (fromScope != null) {
      return fromScope;
    } else {
      return context.getTractionView().getMainFile();
    }
  }

  /**
   * @param dest Write java script action properties to this property map.
   */
  protected void setGwtActionProperties(GetPutProperty dest) {
    // subclasses override
  }

  @Beta
  public final String getCurrentActionType() {
    ViewActionDisplayWrapper current =
        context.getCurrentScope().getCurrent(ViewActionDisplayWrapper.class);
    // The wrapper's action type applies only when this exact display is the one being wrapped;
    // otherwise the "opttype" scope variable is used.
    if ((current == null) || (current.disp != this)) {
      return context.getCurrentScope().getVariable("opttype", String.class);
    } else {
      return current.getActionType();
    }
  }

  protected final String getTargetEntryDisplayName(String i18nResourceName,
      String noEntryDefault) {
    Entry entry = getEntryFromScopeOrView();
    if (entry == null) {
      return noEntryDefault;
    }

    String entryDisplayTypeText;
    if (entry.isComment()) {
      entryDisplayTypeText = i18n.core("Comment");
    } else {
      EntryClass entryClass = entry.getEntryClass();
      // A default-class entry that has pages is labeled as a Page instead of by its class name.
      if (entryClass.isDefault() && entry.getPageNames().hasNext()) {
        entryDisplayTypeText = i18n.core("editentry_pagestyle_Page");
      } else {
        entryDisplayTypeText = entryClass.getDisplayName();
      }
    }
    // The resource is formatted with the type label as its argument.
    return i18n.core(i18nResourceName, new String[] { entryDisplayTypeText });
  }

  /**
   * Utility method that returns true if the current scope is set to an Entry that supports normal
   * actions, otherwise returns false.
   *
   * This method should only be used by derived {@link ViewActionDisplay}s, in order to ensure
   * consistent sematics of normal actions.
   */
  protected final boolean hasNormalActionEligibleTarget() {
    Entry entry = getEntryFromScopeOrView();
    if (entry == null) {
      return false;
    }
    return entry.getEntryClass().isNormalActionTarget();
  }
}
