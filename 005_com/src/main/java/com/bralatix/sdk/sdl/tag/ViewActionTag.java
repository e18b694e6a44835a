/*
 * Renders the tag body at most once for a single view action looked up by its "name" attribute,
 * exposing it to the body as the scope variable "current.ViewAction". The "type" attribute,
 * defaulting to "tool", picks both the TractionId used as the current object (getCurrent) and the
 * Wrapper subclass that is built (wrap); the same string is also passed as the wrapper's action
 * type. The skip, max and none handling of LoopTag is reused even though there is only one
 * candidate.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Displays a single named view action; the type attribute (default "tool") selects
 * item, entry, view or tool handling.
 */
public class ViewActionTag extends LoopTag {
    public ViewActionTag(Configuration config) {
        super(config);
    }

    public static final String ATTR_NAME = "name";
    public static final String ATTR_TYPE = "type";
    public static final String ATTR_URL_EXTRAS = "extras";
    public static final String TYPE_ITEM = "item";
    public static final String TYPE_ENTRY = "entry";
    public static final String TYPE_VIEW = "view";
    public static final String TYPE_TOOL = "tool";
    public static final String VAR_CURRENT_VIEW_ACTION = "current.ViewAction";

    @Override
    public void eval(final Scope scope, final PrintWriter out) throws IOException {
        // Counts passes made; it stays 0 when the name, the action or its visibility fails, and
        // that count is handed to evalNones.
        int loopcounter = 0;
        // The child scope is created before any check so evalNones gets the same scope whether or
        // not the body ran.
        final Scope s = scope.create(this);
        // Any positive skip value passes over the one candidate, so nothing is shown.
        if (this.getSkipAttribute(scope) <= 0) {
            final String name = this.getAttributeValue(ATTR_NAME, scope, null);
            if (name != null) {
                final Context context = scope.getContext();
                final ViewActionDisplay disp = context.getSdkFactory().getViewActionDisplay(name, context);
                if (disp != null) {
                    final String type = this.getAttributeValue(ATTR_TYPE, scope, TYPE_TOOL);
                    final String urlextras = this.getAttributeValue(ATTR_URL_EXTRAS, scope, null);
                    final TractionId id = this.getCurrent(type, scope);
                    final boolean contextmenu = ContextMenu.getCurrentContextMenu(scope) != null;
                    final ViewActionDisplayWrapper wrapper = this.wrap(type, contextmenu, type, id, disp, urlextras);
                    // Short-circuit order matters: loopcounter is incremented only when show() is
                    // true, so a hidden action counts as zero passes.
                    if (wrapper.show() && this.shouldContinueLoop(loopcounter++, false, s, this.getMaxAttribute(scope))) {
                        // store the viewactiondisplay in a variable:
                        s.setVariable(ViewActionTag.VAR_CURRENT_VIEW_ACTION, wrapper);
                        this.evalChildren(s, out);
                    }
                }
            }
        }
        this.evalNones(loopcounter, s, out);
    }

    /**
     * "tool" uses the view's main entry, "view" has no current object, "entry" uses the scope's
     * current entry, and any other string, "item" included, uses the current item; each branch
     * returns null when no such object exists.
     */
    public TractionId getCurrent(final String type, final Scope scope) {
        if (TYPE_TOOL.equals(type)) {
            final Entry main = scope.getContext().getTractionView().getMainEntry();
            return main != null ? main.getTractionId() : null;
        } else if (TYPE_VIEW.equals(type)) {
            return null;
        } else if (TYPE_ENTRY.equals(type)) {
            final Entry cur = scope.getCurrentEntry();
            return cur != null ? cur.getTractionId() : null;
        } else {
            final Item cur = scope.getCurrentItem();
            return cur != null ? cur.getTractionId() : null;
        }
    }

    /**
     * Unknown type strings fall through to the item wrapper, matching the last branch of
     * getCurrent; every branch builds a new wrapper, so this never returns null.
     */
    public ViewActionDisplayWrapper wrap(
            final String type,
            final boolean contextmenu,
            final String actiontype,
            final TractionId cur,
            final ViewActionDisplay disp,
            final String urlextras) {
        if (TYPE_TOOL.equals(type)) {
            return new ViewActionsTool.Wrapper(contextmenu, actiontype, cur, disp, urlextras);
        } else if (TYPE_VIEW.equals(type)) {
            return new ViewActionsView.Wrapper(contextmenu, actiontype, cur, disp, urlextras);
        } else if (TYPE_ENTRY.equals(type)) {
            return new ViewActionsEntry.Wrapper(contextmenu, actiontype, cur, disp, urlextras);
        } else {
            return new ViewActionsItem.Wrapper(contextmenu, actiontype, cur, disp, urlextras);
        }
    }

}
