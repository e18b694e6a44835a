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
 * Display for a view action.
 */
public abstract class ViewActionDisplay {

    /**
     * The tool modes are bit flags that can be combined. For example, FOR_ENTRY | FOR_FILE = 0x005
     * shows the action for a single entry or a file, but not for a view.
     */
    public static final int TOOL_MODE_NONE = 0x000;

    /**
     * All bits are set, so every mask test passes. For example, -1 & 0x004 = 0x004.
     */
    public static final int TOOL_MODE_ALL = -1;
    
    public static final int TOOL_MODE_FOR_ENTRY = 0x001;
    
    public static final int TOOL_MODE_FOR_VIEW = 0x002;

    public static final int TOOL_MODE_FOR_FILE = 0x004;
	
	/**
	 * Create the window features part of an open command with the given parameters.
	 * @param windowFeaturesBase the features without the size and position.
	 */
	public static final String createWindowFeatures(String windowFeaturesBase, String widthProperty, String heightProperty) {
		// The result sits inside a single-quoted script string. The quotes close and reopen that
		// string so getSizeAndPosition runs in the page. For example, "resizable=yes," with w and
		// h gives "resizable=yes,'+getSizeAndPosition(w,h)+'".
		return windowFeaturesBase + "'+getSizeAndPosition(" + widthProperty + "," + heightProperty + ")+'";
	}

	/**
	 * Find the window features using the given parameter names.
	 */
	public static final String findWindowFeatures(GetProperty config, String featuresProperty, String widthProperty, String heightProperty) {
		// The width and height values are inserted unquoted as script arguments, so they must be
		// valid script expressions.
		return createWindowFeatures(config.getProperty(featuresProperty), config.getProperty(widthProperty), config.getProperty(heightProperty));
	}
	
	/** The optional property names for the icon resource names. */
	public static final String ITEM_ICON_PROPERTY = "itemicon";
	/** The optional property names for the icon resource names. */
	public static final String ENTRY_ICON_PROPERTY = "entryicon";
	/** The optional property names for the icon resource names. */
	public static final String VIEW_ICON_PROPERTY = "viewicon";
	/** The optional property names for the icon resource names. */
	public static final String TOOL_ICON_PROPERTY = "toolicon";

	/**
	 * These fields stay null until init runs. getName, the scope helpers and the skin checks all
	 * dereference action or context.
	 */
	public Context context = null;

	public Icon itemIcon = null;
	public Icon entryIcon = null;
	public Icon viewIcon = null;
	public Icon toolIcon = null;
	
	public ViewAction action = null;

	/**
	 * This must be called before any other instance method is used.
	 */
	public void init(ViewAction action, Context context, Icon itemIcon, Icon entryIcon, Icon viewIcon, Icon toolIcon) {
		this.action = action;
		this.context = context;
		this.itemIcon = itemIcon;
		this.entryIcon = entryIcon;
		this.viewIcon = viewIcon;
		this.toolIcon = toolIcon;
	}

	/**
	 * Get the name of this action, used as the type in URLs.
	 */
	public final String getName() {
		return action.getConfiguration().getName();
	}

	/**
	 * Get the name of this action (the 7.1 name of {@link #getName()}).
	 */
	public final String getActionName() {
		return getName();
	}

	/**
	 * Return true if the action should be displayed for items.
	 */
	public abstract boolean showForItems();
	
	/**
	 * Return true if the action should be displayed for entries.
	 */
	public abstract boolean showForEntries();

	/**
	 * Return true if the action should be displayed for the view as a whole,
	 * such as the "add entry" actions.
	 */
	public abstract boolean showForView();

	/**
	 * Determine whether to show for a tool. The value is a combination of the
	 * TOOL_MODE_... bit masks; the default is TOOL_MODE_NONE.
	 */
	public int showToolMode() {
		return TOOL_MODE_NONE;
	}

	/**
	 * Determine whether to show for a tool for the given view.
	 */
	public final boolean showForTool(TractionView view) {
		return showForTool(view.getMainEntry() != null, view.getMainFile() != null, view.hasMultipleEntries());
	}
	
	/**
	 * Determine whether to show for a tool by checking the matching bit of {@link #showToolMode()}.
	 */
	public final boolean showForTool(boolean hasMainEntry, boolean hasMainFile, boolean hasMultipleEntries) {
		final int toolModeMask = showToolMode();
		// The order of these tests matters. A single main entry wins over a main file, and any
		// view with multiple entries uses the view bit even if it has a main entry or file.
		if (hasMainEntry && !hasMultipleEntries) {
			return (toolModeMask & TOOL_MODE_FOR_ENTRY) != 0;
		} else if (hasMainFile && !hasMultipleEntries) {
			return (toolModeMask & TOOL_MODE_FOR_FILE) != 0;
		} else {
			return (toolModeMask & TOOL_MODE_FOR_VIEW) != 0;
		}
	}

	/**
	 * Get the display name to use when this action is displayed for items.
	 */
	public String getItemDisplayName() {
		return SimpleProperties.loadString(action.getConfiguration(), "item_display_name", null);
	}

	/**
	 * Get the display name to use when this action is displayed for entries.
	 */
	public String getEntryDisplayName() {
		return SimpleProperties.loadString(action.getConfiguration(), "entry_display_name", null);
	}

	/**
	 * Get the display name to use when this action is displayed for the view.
	 */
	public String getViewDisplayName() {
		return SimpleProperties.loadString(action.getConfiguration(), "view_display_name", null);
	}

	/**
	 * Get the display name to use when this action is displayed for a tool.
	 */
	public String getToolDisplayName() {
		return SimpleProperties.loadString(action.getConfiguration(), "tool_display_name", null);
	}

	/**
	 * Get the display name to use when this action includes the type of the target entry.
	 * @param i18nResourceName the resource name for a message that includes a single placeholder ({0} will be the type of entry).
	 * @param noEntryDefault the value to return when there is no target entry.
	 */
	protected final String getTargetEntryDisplayName(String i18nResourceName, String noEntryDefault) {
		//format comment or the entry name
		final Entry entry = getEntryFromScopeOrView();
		if (entry == null) {
			return noEntryDefault;
		}
		String entryDisplayTypeText;
		if (entry.isComment()) {
			entryDisplayTypeText = i18n.core("Comment");
		} else { 
			//default entry class with pages is shown as a page
			final EntryClass entryClass = entry.getEntryClass();
			// An entry of the default class with at least one page name is labelled as a page
			// rather than by its class name.
			if (entryClass.isDefault() && entry.getPageNames().hasNext()) {
				entryDisplayTypeText = i18n.core("editentry_pagestyle_Page");
			} else {
				entryDisplayTypeText = entryClass.getDisplayName();
			}
		}
		// The resource receives exactly one argument, the type text.
		return i18n.core(i18nResourceName, new String[]{ entryDisplayTypeText });
	}

	/**
	 * Does this apply to a target (as obtained from {@link #getEntryFromScopeOrView()})
	 * that is a normal action target?
	 */
	protected final boolean hasNormalActionEligibleTarget() {
		final Entry entry = getEntryFromScopeOrView();
		if (entry == null) {
			return false;
		}
		return entry.getEntryClass().isNormalActionTarget();
	}

	/**
	 * Get the icon to use for items.
	 */
	public Icon getItemIcon() {
		return itemIcon;
	}
		
	/**
	 * Get the icon to use for entries.
	 */
	public Icon getEntryIcon() {
		return entryIcon;
	}

	/**
	 * Get the icon to use for the view.
	 */
	public Icon getViewIcon() {
		return viewIcon;
	}

	/**
	 * Get the icon to use for the tool.
	 */
	public Icon getToolIcon() {
		return toolIcon;
	}

	/**
	 * Get the href for this action.
	 * @param opttype the optional action type.
	 * @return by default, null.
	 */
	public String getHref(String opttype) {
		return null;
	}

	/**
	 * Get the javascript to use in the onclick handler.
	 */
	public String getJavascript(String opttype) {
		return null;
	}	

	/**
	 * Get the URL to use for the window.open. The default is null.
	 */
	public String getWindowUrl() {
		return null;
	}

	/**
	 * Get the name to use for the window.open. The default is an empty string.
	 */
	public String getWindowName() {
		return "";
	}

	/**
	 * Get the features to use for the window.open. Null means no features.
	 */
	public String getWindowFeatures() {
		return null;
	}

	/**
	 * Get the form target for form submissions. The default is _top.
	 */
	public String getFormTarget() {
		return "_top";
	}

	/**
	 * Get the javacript to use to open a window with the details of a form.
	 */
	public String getFormTargetOpenJS() {
		return null;
	}
	
	/**
	 * Whether to use a GWT action. By default, this is false.
	 * @see #getGwtActionKey()
	 */
	public boolean getUseGwtAction() {
		return false;
	}

	/**
	 * The key to use for the GWT action. By default, this is the action name.
	 * @see #getUseGwtAction()
	 */
	public String getGwtActionKey() {
		return getName();
	}

	/**
	 * A read-only map of key-value pairs for GWT actions, filled by {@link #setGwtActionProperties(GetPutProperty)}.
	 */
	public final GetProperty getGwtActionProperties() {
		// A new map is built on each call, so values never carry over between calls. LinkedHashMap
		// keeps the subclass's insertion order.
		GetPutProperty gwtActionProps = SimpleProperties.asGetPutProperty(new LinkedHashMap<String,String>());
		setGwtActionProperties(gwtActionProps);
		return gwtActionProps.toReadOnly();
	}

	/**
	 * Set the optional key-values. The default does not set anything.
	 */
	protected void setGwtActionProperties(GetPutProperty props) {
	}
	
	@Override
	public boolean equals(Object other) {
		// Equality uses only the action name, so two displays of different classes with the same
		// configuration name are equal. A set keeps only one of them.
		if (other instanceof ViewActionDisplay) {
			return (getName().equals(((ViewActionDisplay)other).getName()));
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// The hash code is based on the name, to match equals.
		return getName().hashCode();
	}

	/**
	 * Get the type of the source (the current) view.
	 */
	protected final String getSourceViewType() {
		// If the scope has no "curtype", this falls back to the current view's configuration name.
		return SimpleProperties.loadString(context.getCurrentScope(), "curtype", context.getViewAssembly().getConfiguration().getName());
	}

	/**
	 * Does the skin support GWT actions?
	 * This is a convenience method for subclassing {@link #getUseGwtAction()}.
	 */
	protected final boolean skinSupportsGwtActions() {
		final Skin skin = context.getViewAssembly().getSkin();
		return (skin.isGwtSkin() || skin.isGwtRpcSkin());
	}

	/**
	 * Get the "target" item if any.
	 * This is a convenience method for getting the current
	 * scope's current item or a null.
	 */
	protected final Item getItemFromScope() {
		// Unlike the file and entry helpers, this has no fallback to the view and returns null
		// when the scope has no item.
		final Item fromScope = context.getCurrentScope().getCurrentItem();
		if (fromScope != null) {
			return fromScope;
		}
		return null;
	}

	/**
	 * Get the "target" file if any.
	 * This is a convenience method for getting the current
	 * scope's current file or the view's main file, which may be null.
	 */
	protected final File getFileFromScopeOrView() {
		final File fromScope = context.getCurrentScope().getCurrentFile();
		if (fromScope != null) {
			return fromScope;
		}
		return context.getTractionView().getMainFile();
	}

	/**
	 * Get the "target" entry if any.
	 * This is a convenience method for getting the current
	 * scope's current entry or the view's main entry, which may be null.
	 */
	protected final Entry getEntryFromScopeOrView() {
		final Entry fromScope = context.getCurrentScope().getCurrentEntry();
		if (fromScope != null) {
			return fromScope;
		}
		return context.getTractionView().getMainEntry();
	}

	/**
	 * Get the current action type: from the current wrapper if it wraps this display,
	 * otherwise from the "opttype" scope variable.
	 */
	@Beta
	public final String getCurrentActionType() {
		final ViewActionDisplayWrapper wrapper = context.getCurrentScope().getCurrent(ViewActionDisplayWrapper.class);
		// This is an identity test, not equals. An equal display with the same name does not take
		// the wrapper's action type.
		if (wrapper != null && wrapper.disp == this) {
			return wrapper.getActionType();
		}
		return context.getCurrentScope().getVariable("opttype", String.class);
	}
}
