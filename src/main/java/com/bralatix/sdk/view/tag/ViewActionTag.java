package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.view.ContextMenu;
import com.bralatix.sdk.view.ViewActionDisplay;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Evaluates its children for the named view action, if the action is
 * shown for the given action type.
 * <p/>
 * The selected ViewAction is made available to the children as the current
 * <em>ViewActionDisplayWrapper</em> object.
 */
public class ViewActionTag
		extends LoopTag {

	/**
	 * the name of the action to display.
	 */
	public static final String ATTR_NAME = "name";

	/**
	 * the type of action, determines which object the action applies to.
	 * possible values:
	 * <ul>
	 * <li>item</li>
	 * <li>entry</li>
	 * <li>view</li>
	 * <li>tool (the default)</li>
	 * </ul>
	 */
	public static final String ATTR_TYPE = "type";

	/**
	 * adds additional URL parameters to the window url of the action,
	 * for example a &linkback=circle parameter.
	 */
	public static final String ATTR_URL_EXTRAS = "extras";

	public static final String TYPE_ITEM = "item";

	public static final String TYPE_ENTRY = "entry";

	public static final String TYPE_VIEW = "view";

	public static final String TYPE_TOOL = "tool";

	public ViewActionTag(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		int loopcounter = 0;
		Scope s = scope.create(this);
		// A skip of one or more suppresses the single action entirely, since this tag yields at
		// most one result.
		if (getSkipAttribute(scope) <= 0) {
			String name = getAttributeValue(ATTR_NAME, scope);
			if (name != null) {
				ViewActionDisplay disp = ServerConfiguration.getInstance()
						.getViewFactory().getViewActionDisplay(
								scope.getContext(), name);
				// An unknown action name renders the none branch instead of failing.
				if (disp != null) { // guard against missing display action
					String type = getAttributeValue(ATTR_TYPE, scope, TYPE_TOOL);
					// A null default leaves extras off when the attribute is absent.
					String urlextras = getAttributeValue(ATTR_URL_EXTRAS, scope, null);
					TractionId id = getCurrent(type, scope);
					boolean contextmenu = (ContextMenu.getCurrentContextMenu(scope) != null);
					// The type is passed both as the wrapper kind and as the action type.
					ViewActionDisplayWrapper wrapper =
						wrap(type, contextmenu, type, id, disp, urlextras);
					// The loop counter advances only when the action is shown, so evalNones sees
					// zero for hidden actions.
					if (wrapper.show()
						    && shouldContinueLoop(loopcounter++, false, s, getMaxAttribute(scope))) {
						s.setCurrent(ViewActionDisplayWrapper.class, wrapper);
						evalChildren(s, out);
					}
				}
			}
		}
		evalNones(loopcounter, s, out);
	}

	public TractionId getCurrent(String type, Scope scope) {
		// Tool actions apply to the view's main entry, if there is one.
		if (TYPE_TOOL.equals(type)) {
			// use the main entry of the view
			Entry main = scope.getContext().getTractionView().getMainEntry();
			return (main != null) ? main.getTractionId() : null;
		} else if (TYPE_VIEW.equals(type)) {
			// View actions have no target object, so the generated url omits setItem.
			return null;
		} else if (TYPE_ENTRY.equals(type)) {
			Entry cur = scope.getCurrentEntry();
			return (cur != null) ? cur.getTractionId() : null;
		} else {
			// Any unrecognized type is handled as item.
			Item cur = scope.getCurrentItem();
			return (cur != null) ? cur.getTractionId() : null;
		}
	}

	public ViewActionDisplayWrapper wrap(String type,
	                                     boolean contextmenu,
	                                     String actiontype,
	                                     TractionId cur,
	                                     ViewActionDisplay disp,
	                                     String urlextras) {

		if (TYPE_TOOL.equals(type)) {
			return new ViewActionsTool.Wrapper(actiontype, cur, disp, urlextras);
		} else if (TYPE_VIEW.equals(type)) {
			return new ViewActionsView.Wrapper(actiontype, cur, disp, urlextras);
		} else if (TYPE_ENTRY.equals(type)) {
			return new ViewActionsEntry.Wrapper(actiontype, cur, disp, urlextras);
		} else {
			return new ViewActionsItem.Wrapper(actiontype, cur, disp, urlextras);
		}
	}

}
