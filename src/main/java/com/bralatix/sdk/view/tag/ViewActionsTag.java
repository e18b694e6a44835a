/*
 * Builds the list of view action wrappers that a loop tag iterates over. getValues takes the
 * actions from an iterator that the subclass supplies for the current view, or for the view named
 * by the "othertype" attribute. It narrows them by the "include" attribute, which can also force
 * in actions the view does not offer, and then removes any names listed in "exclude". It asks the
 * subclass to wrap each remaining action and keeps only the wrappers whose show() is true. During
 * the loop, modifyScope publishes each wrapper as the scope's current ViewActionDisplayWrapper.
 * Subclasses supply the iterator, the wrapper, the current entry id and the action type string.
 */
package com.bralatix.sdk.view.tag;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tags that want a collection of {@link ViewActionDisplayWrapper} instances
 * should derive from this class.
 */
public abstract class ViewActionsTag extends SimpleIteratorLoopTag<ViewActionDisplayWrapper> {

    public static final String ATTR_INCLUDE = "include";
    public static final String ATTR_EXCLUDE = "exclude";
    public static final String ATTR_URL_EXTRAS = "extras";
    public static final String ATTR_OTHERTYPE = "othertype";

    public static final String ATTR_FORCE_INCLUDE = "forceinclude";

    /**
     * ACTION_LIST means the attribute value is itself read as a list of action names to force in;
     * because equalsIgnoreCase is false for null, a missing attribute also maps to ACTION_LIST.
     */
    private static enum ForceIncludeMode {
        YES, NO, ACTION_LIST;

        /**
         * "true" maps to YES, "false" to NO, anything else to ACTION_LIST.
         */
        public static final ForceIncludeMode get(final String forceIncludeAttrValue) {
            if ("true".equalsIgnoreCase(forceIncludeAttrValue)) {
                return YES;
            } else if ("false".equalsIgnoreCase(forceIncludeAttrValue)) {
                return NO;
            }
            return ACTION_LIST;
        }

    }

    /**
     * Resolves an action display by name from the server's view factory, whether or not the
     * current view offers that action.
     */
    protected static final ViewActionDisplay getViewActionDisplay(final Context context, final String actionName) {
        return ServerConfiguration.getInstance().getViewFactory().getViewActionDisplay(context, actionName);
    }

    /**
     * Adds a factory-resolved display for each named action that is not already in allowActions,
     * so displays the view offered are never replaced. "*" is skipped here because it is a
     * wildcard that addForInclude expands later.
     */
    protected static final void addIncludedActions(final Context context,
            final Iterable<String> includeActionNames,
            final Map<String, ViewActionDisplay> allowActions) {
        for (final String actionName : includeActionNames) {
            if ("*".equals(actionName)
                    || allowActions.containsKey(actionName)) {
                continue;
            }
            CollectionsUtil.putIfNotNull(actionName,
                    getViewActionDisplay(context, actionName),
                    allowActions);
        }
    }

    public ViewActionsTag(final Configuration configuration) {
        super(configuration);
    }

    /**
     * <p>
     * Get values to display.
     * </p>
     * 
     * @param scope
     * @param globalScope
     * @return a possibly {@code null} Iterable of wrappers to display
     */
    @SuppressWarnings("synthetic-access")
    @Override
    protected final Iterable<ViewActionDisplayWrapper> getValues(final Scope scope, final Scope globalScope) {

        // The subclass chooses which of the view's action lists to use; getTractionView may
        // substitute the view named by "othertype".
        final ViewActionDisplayIterator actions = getViewActionDisplayIterator(scope, getTractionView(scope));

        // With no iterator there is nothing to filter, and the caller receives null rather than an
        // empty list.
        if (actions == null) {
            return null;
        }

        final TractionId currentEntryId = getCurrent(scope);
        final String actionType = getActionType(scope);

        // get the list we're going to keep, instead of copy it
        final LinkedHashSet<ViewActionDisplay> keepActionDisplays = new LinkedHashSet<>();

        // Without an include attribute, every action is kept in iterator order; otherwise
        // addForInclude picks them. The LinkedHashSet keeps the first insertion position and
        // ignores a display added twice, so include "edit,*" lists edit first and does not repeat
        // it when "*" adds all actions.
        final String includeAttrValue = getAttributeValue(ATTR_INCLUDE, scope);
        if (includeAttrValue == null) {
            Iterators.addAll(keepActionDisplays, actions);
        } else {
            final Set<String> includeActionNames = new LinkedHashSet<>();
            NativeTypeConversion.string2list(includeAttrValue, includeActionNames);
            addForInclude(scope,
                    actions,
                    keepActionDisplays, includeActionNames);
        }

        final String excludeAttrValue = getAttributeValue(ATTR_EXCLUDE, scope);

        // Exclusion runs after inclusion, so a name given in both include and exclude is dropped,
        // even if it was force-included.
        if (excludeAttrValue != null) {
            final List<String> excludeActionNames = new ArrayList<>();
            NativeTypeConversion.string2list(excludeAttrValue, excludeActionNames);
            // Matching is by action name, so every display whose name appears in the exclude list
            // is removed.
            keepActionDisplays.removeIf(actionDisplay -> excludeActionNames.contains((actionDisplay.getActionName())));
        }

        // Only the presence of an enclosing context menu is passed on; each subclass's wrap
        // decides what to do with it.
        final boolean hasContextMenu = ContextMenu.getCurrentContextMenu(scope) != null;
        final String urlExtras = getAttributeValue(ATTR_URL_EXTRAS, scope);

        final List<ViewActionDisplayWrapper> wrappers = new ArrayList<>();

        // wrap may return null; such entries, and wrappers whose show() is false, are left out of
        // the loop.
        for (final ViewActionDisplay actionDisplay : keepActionDisplays) {
            final ViewActionDisplayWrapper wrap = wrap(hasContextMenu,
                    actionType,
                    currentEntryId,
                    actionDisplay,
                    urlExtras);
            if (wrap != null && wrap.show())
                wrappers.add(wrap);
        }

        return wrappers;
    }

    @Override
    protected void modifyScope(final Scope scope, final Iterable<? extends ViewActionDisplayWrapper> wrappers,
            final ViewActionDisplayWrapper wrapper, final int loopCounter) {
        // Each iteration makes the wrapper the scope's current ViewActionDisplayWrapper so that
        // nested tags can read it.
        scope.setCurrent(ViewActionDisplayWrapper.class, wrapper);
    }

    protected abstract ViewActionDisplayIterator getViewActionDisplayIterator(final Scope scope,
                                                                               final TractionView view);

    protected abstract ViewActionDisplayWrapper wrap(final boolean hasContextMenu,
                                                     final String actionTypeString,
                                                     final TractionId currentEntryId,
                                                     final ViewActionDisplay actionDisplay,
                                                     final String urlExtrasString);

    /**
     * Get the view for this tag.
     * 
     * @param scope
     */
    protected TractionView getTractionView(final Scope scope) {
        // A non-blank "othertype" fetches that view type from the factory using the current
        // assembly's skin; a blank or missing value uses the context's own view.
        final Context context = scope.getContext();
        // check the attribute override
        final String otherType = getAttributeValue(ATTR_OTHERTYPE, scope, null);
        if (StringUtils.isNotBlank(otherType)) {
            return ServerConfiguration.getInstance().getViewFactory()
                    .getView(context, context.getViewAssembly().getSkin(), otherType);
        }
        return context.getTractionView();
    }

    protected abstract TractionId getCurrent(final Scope scope);

    protected abstract String getActionType(final Scope scope);

    /**
     * <p>
     * Populate keepActionDisplays for the include case based on requested actions.
     * </p>
     * 
     * @param actions
     * @param keepActionDisplays
     * @param includeActionNames
     */
    @SuppressWarnings("synthetic-access")
    private final void addForInclude(final Scope scope,
            final ViewActionDisplayIterator actions,
            final LinkedHashSet<ViewActionDisplay> keepActionDisplays,
            final Set<String> includeActionNames) {

        // Draining the iterator here consumes it. allowActions maps each name to its display, and
        // a later display with the same name replaces an earlier one. dispActions keeps every
        // display in order for the "*" wildcard.
        final HashMap<String, ViewActionDisplay> allowActions = new HashMap<>();
        final ArrayList<ViewActionDisplay> dispActions = new ArrayList<>();

        while (actions.hasNext()) {
            final ViewActionDisplay cur = actions.next();
            allowActions.put(cur.getActionName(), cur);
            dispActions.add(cur);
        }

        final String forceIncludeAttrValue = getAttributeValue(ATTR_FORCE_INCLUDE, scope);
        // NO keeps only actions the view offers, and YES forces every include name in. Otherwise
        // the attribute lists the names to force. A missing attribute is null, so nothing is
        // forced, the same as NO. For example, include="edit,delete" forceinclude="delete"
        // resolves delete from the factory if the view lacks it, while edit is kept only if the
        // view offers it.
        switch (ForceIncludeMode.get(forceIncludeAttrValue)) {
        case NO:
            break;
        case YES:
            // any requested actions get forced into the action list
            addIncludedActions(scope.getContext(), includeActionNames, allowActions);
            break;
        default:
            if (StringUtils.isNotBlank(forceIncludeAttrValue)) {
                final ArrayList<String> forceIncludeActionNames = new ArrayList<>();
                NativeTypeConversion.string2list(forceIncludeAttrValue, forceIncludeActionNames);
                // only the actions named in the attribute get forced in
                addIncludedActions(scope.getContext(), forceIncludeActionNames, allowActions);
            }
            break;
        }

        // The output follows the include list's order. "*" inserts all actions the view offers at
        // its position, but not force-included ones. Names with no entry in allowActions are
        // skipped.
        for (final String actionName : includeActionNames) {
            if ("*".equals(actionName)) {
                keepActionDisplays.addAll(dispActions);
                continue;
            }
            CollectionsUtil.addIfNotNull(allowActions.get(actionName), keepActionDisplays);
        }
    }

}
