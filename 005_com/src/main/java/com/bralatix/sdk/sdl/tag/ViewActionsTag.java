package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.ViewActionDisplayIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The base class of the &lt;viewactions&gt; tags. These allow the view
 * designer to control which ViewActions are visible in any location.
 */
public abstract class ViewActionsTag extends LoopTag {
    protected ViewActionsTag(Configuration config) {
        super(config);
    }


    /**
     * ordered, comma-delimited list of action names to show
     * (will show all if not present; "*" stands for all of the view's actions)
     */
    public static final String ATTR_INCLUDE = "include";


    /**
     * ordered, comma-delimited list of action names to hide
     */
    public static final String ATTR_EXCLUDE = "exclude";

    /**
     * For URL-based actions, you can specify extra parameters.
     */
    public static final String ATTR_URL_EXTRAS = "extras";

    /**
     * For situations where you might be succeeding/nested to &lt;with&gt;, you
     * can signal that a different TractionView's ViewActions should be loaded.
     */
    public static final String ATTR_OTHERTYPE = "othertype";


    /**
     * explicitly assigned the value "true" or "false".
     * If "true", the action names in the include parameter are loaded
     * even if the view doesn't provide them.
     * If "false" then no extra action is loaded.
     * Otherwise, a comma-delimited list of view action names that will be loaded
     * even if the view doesn't provide them; they are shown only if named in include.
     */
    public static  final String ATTR_FORCE_INCLUDE = "forceinclude";


    /**
     * Builds the list of actions to show from include, forceinclude and exclude, wraps each one,
     * and then evaluates the children once per shown action, up to the skip and max limits. When
     * nothing is shown, the none branch runs instead.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        Context context = scope.getContext();

        // this will either be the current view or a previous one if
        // othertype is specified
        TractionView view = getTractionView(scope);

        // this depends on whether the main Entry is present or not.
        TractionId id = getCurrent(scope);
        // For tools, type is "entry" when the view has a main entry and "view" otherwise. The
        // views variant always uses "view".
        String type = getActionType(scope);
        ArrayList<ViewActionDisplay> keep = new ArrayList<ViewActionDisplay>();

        // When include is absent, every action the view provides is taken in default order. A
        // present include both selects and orders the actions.
        String include = getAttributeValue(ATTR_INCLUDE, scope, null);
        // The extras value is passed unchanged to every wrapper, so all URL-based actions in this
        // loop share the same extras.
        String urlextras = getAttributeValue(ATTR_URL_EXTRAS, scope, null);

        if (include != null) {
            // so, we will only include view actions that are also in this list
            ArrayList<String> inc = new ArrayList<String>();
            NativeTypeConversion.string2list(include, inc);

            // Maps each name to its display so that include can be resolved by name. If the
            // iterator yields two actions with the same name, the later one wins in the map, but
            // both stay in dispActions.
            HashMap<String, ViewActionDisplay> allowActions = new HashMap<String, ViewActionDisplay>();

            // NOTE: we must preserve the existing order, so we will keep
            //       a separate list to be able to remember the default
            //       order when "*" is specified, while at the same time
            //       ordering the included actions by supplied order.

            ArrayList<ViewActionDisplay> dispActions = new ArrayList<ViewActionDisplay>();

            // create a map of all the names -> ViewActionDisplay
            // for the current view
            ViewActionDisplayIterator dispiter = getViewActionDisplayIterator(scope, view, context);
            // Fills the map and the ordered list from the same pass, so "*" reproduces the view's
            // own order.
            while (dispiter.hasNext()) {
                ViewActionDisplay cur = dispiter.nextViewActionDisplay();
                allowActions.put(cur.getName(), cur);
                dispActions.add(cur);
            }

            // we interpret "true" or "false" as special keywords for the
            // entire include parameter for the forceinclude parameter.
            // this isn't a perfect solution, but it should handle most
            // cases.
            ArrayList<String> forceinclude = new ArrayList<String>();
            // A missing forceinclude gives an empty list, so it is neither true nor false. It
            // falls into the last branch, which then loads nothing.
            NativeTypeConversion.string2list(getAttributeValue(ATTR_FORCE_INCLUDE, scope, null), forceinclude);
            // Only a lone "true" or "false" counts as a keyword. A value such as "true,edit" is
            // treated as a list of names.
            boolean forceIsTrue = forceinclude.size() == 1 && "true".equals(forceinclude.get(0));
            boolean forceIsFalse = forceinclude.size() == 1 && "false".equals(forceinclude.get(0));


            SdkFactory sdk = context.getSdkFactory();
            // Actions loaded here are not added to dispActions, so "*" never brings them in. They
            // appear only where include names them.
            if (forceIsTrue) {
                // load every included action that the view doesn't
                // already provide, using the SdkFactory

                Iterator<String> inciter = inc.iterator();
                while (inciter.hasNext()) {
                    String actionname = inciter.next();

                    // "*" is not an action name
                    if ("*".equals(actionname)) continue;

                    // skip if already in the map
                    if (allowActions.containsKey(actionname)) continue;

                    // so, if the name of the action is valid, there will be
                    // something to add to our map
                    ViewActionDisplay cur = sdk.getViewActionDisplay(actionname, context);
                    // An unknown name yields null and is dropped without any error.
                    if (cur != null) {
                        allowActions.put(actionname, cur);
                    }
                }
            } else if (forceIsFalse) {
                // nothing extra to load in this case
            } else {
                // forceinclude names the actions to load even if the view
                // doesn't provide them. They only show if named in include.
                for (String actionname : forceinclude) {
                    // "*" is not an action name
                    if ("*".equals(actionname)) continue;

                    // skip if already in the map
                    if (allowActions.containsKey(actionname)) continue;

                    ViewActionDisplay cur = sdk.getViewActionDisplay(actionname, context);
                    if (cur != null) {
                        allowActions.put(actionname, cur);
                    }
                }
            }

            // now that we have a map, take the list of acceptable names
            // and use them to build the list
            Iterator<String> inciter = inc.iterator();
            // Walks include in its given order. Each action is kept at most once, so in "edit,*"
            // the "*" adds the remaining view actions after edit.
            while (inciter.hasNext()) {
                String actionname = inciter.next();

                // "*" adds all of the view's actions not yet kept, in
                // their default order, at this position
                if ("*".equals(actionname)) {
                    // Uses a linear contains check for each item. This is quadratic, which is
                    // acceptable for short action lists.
                    for (int i = 0; i < dispActions.size(); i++) {
                        if (!keep.contains(dispActions.get(i))) {
                            keep.add(dispActions.get(i));
                        }
                    }
                } else {
                    ViewActionDisplay cur = allowActions.get(actionname);
                    // Names that are neither provided by the view nor force-loaded resolve to null
                    // and are skipped.
                    if (cur != null && !keep.contains(cur)) {
                        keep.add(cur);
                    }
                }
            }
        } else {
            // otherwise, we'll just take the whole list; exclusions
            // are filtered out below
            ViewActionDisplayIterator dispiter = getViewActionDisplayIterator(scope, view, context);
            // Uses next() rather than nextViewActionDisplay(), and adds the results unchecked to
            // the typed list.
            while (dispiter.hasNext()) {
                keep.add(dispiter.next());
            }
        }


        String exclude = getAttributeValue(ATTR_EXCLUDE, scope, null);
        // Exclude is applied after include, so a name listed in both is hidden, including names
        // that came in through "*".
        if (exclude != null) {
            ArrayList<String> exc = new ArrayList<String>();
            NativeTypeConversion.string2list(exclude, exc);

            // filter the main list if present
            Iterator<ViewActionDisplay> keepiter = keep.iterator();
            while (keepiter.hasNext()) {
                ViewActionDisplay cur = keepiter.next();
                // Removing through the iterator avoids a ConcurrentModificationException while
                // filtering.
                if (exc.contains(cur.getName())) keepiter.remove();
            }
        }

        // remember whether or not we're in a ContextMenu; the wrappers
        // need to know
        boolean contextmenu = ContextMenu.getCurrentContextMenu(scope) != null;

        // create some wrappers that help this be displayable
        ArrayList<ViewActionDisplayWrapper> wrappers = new ArrayList<ViewActionDisplayWrapper>();
        Iterator<ViewActionDisplay> keepiter = keep.iterator();
        while (keepiter.hasNext()) {
            ViewActionDisplay cur = keepiter.next();
            ViewActionDisplayWrapper wrap = wrap(contextmenu, type, id, cur, urlextras);
            // Wrappers whose show() is false are dropped before counting begins, so skip, max and
            // the none check see only visible actions.
            if (wrap != null && wrap.show()) wrappers.add(wrap);
        }


        int loopcounter = 0;
        // The child scope holds current.ViewAction, so the variable does not leak into the outer
        // scope.
        Scope s = scope.create(this);
        Iterator<ViewActionDisplayWrapper> wrapiter = wrappers.iterator();

        // Skip advances the shared iterator before the loop starts, so skipped actions are never
        // evaluated.
        applySkipAttribute(scope, wrapiter);

        int max = getMaxAttribute(scope);

        while (wrapiter.hasNext()) {
            ViewActionDisplayWrapper cur = wrapiter.next();
            // Counts every attempt, including the one that stops the loop. evalNones uses the
            // count to tell whether anything ran.
            if (shouldContinueLoop(loopcounter++, wrapiter, s, max)) {
                s.setVariable("current.ViewAction", cur);
                evalChildren(s, out);
            } else {
                break;
            }
        }

        // handle no actions
        evalNones(loopcounter, s, out);
    }


    /**
     * Gets the action iterator for this class: either for views or tools.
     */
    public abstract ViewActionDisplayIterator getViewActionDisplayIterator(Scope scope, TractionView view, Context context);

    /**
     * Wraps the actions for this class: either views or tools.
     */
    public abstract ViewActionDisplayWrapper wrap(boolean contextmenu, String actiontype, TractionId cur, ViewActionDisplay disp, String urlextras);

    /**
     * Since this is used by viewActionsView and viewActionsTool, we need input on whether
     * othertype is specified.  If so, we use that instead of the current.
     * @param scope
     * @return view to use to get actions
     */
    public TractionView getTractionView(Scope scope) {
        Context context = scope.getContext();
        // With othertype, the actions come from that view type's assembly, built with the current
        // skin. The main entry still comes from the current view.
        String othertype = getAttributeValue(ATTR_OTHERTYPE, scope, null);
        if (othertype != null) {
            Skin skin = context.getViewAssembly().getSkin();
            // Assumes the factory returns an assembly for any name. An unknown othertype would
            // fail on getView().
            ViewAssembly curAssembly = ServerConfiguration.getInstance().getViewFactory().getViewAssembly(othertype, skin, context);
            return curAssembly.getView();
        } else {
            return context.getTractionView();
        }
    }

    public abstract TractionId getCurrent(Scope scope);
    public abstract String getActionType(Scope scope);
}
