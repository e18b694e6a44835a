package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONException;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.render.ViewRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

abstract public class AbstractSectNav extends Composite {
	
	private final ArrayList<PrimaryNavItem> items = new ArrayList<PrimaryNavItem>();
	
	/**
	 * Rebuilds list from the JSON tabs, skipping entries that are not objects; a "more" item is
	 * appended only if some item is under more and onMore is non-null.
	 */
	public static final <N extends NavItem<?>> void createTabs(JSONArray tabs, NavItem.Creator<N> creator, ArrayList<N> list, ClickHandler onMore) {
		list.clear();
		final int sz = tabs.size();
		boolean hasMore = false;
		for (int i = 0; i < sz; ++i) {
			final JSONValue v = tabs.get(i);
			final JSONObject obj = v.isObject();
			if (null != obj) {
				final N item = creator.create(obj);
				if (!hasMore && item.isUnderMore()) {
					hasMore = true;
				}
				list.add(item);
			}
		}
	
		// add the "more"?
		if (hasMore && null != onMore) {
			list.add(creator.createMore(onMore));
		}
	}
	
	/**
	 * An already selected item wins outright; otherwise the highest positive score wins, or with
	 * forceSelection any score of zero or more. Ties keep the earlier item; null items gives null.
	 */
	public static final <N extends NavItem<?>> N getBestMatch(ViewState state, ArrayList<N> items, boolean forceSelection) {
		if (null == items) {
			return null;
		}

		// Example: scores 0, 0 with forceSelection pick the first item; without it nothing is
		// picked.
		int bestScore = forceSelection ? -1 : 0;
		N best = null;

		for (N cur : items) {
			// already selected?
			if (cur.isSelected()) {
				return cur;
			}
			
			// try as a possible candidate
			final int score = cur.matches(state);
			if (score > bestScore) {
				bestScore = score;
				best = cur;
			}
		}
		
		return best;
	}
	
	
	// sub classes must all construct 'panel'
	protected FlowPanel panel;
	protected UnorderedList primary;
	protected ElementPanel refreshItem;
	protected Anchor refresh;
	protected UnorderedList secondary;
	protected HTML tools;
	
	protected void onSetup() {}
	
	/**
	 * Order matters: tabs must exist before sync lays them out and before onSetup runs.
	 */
	public void setup(JSONArray tabs) {
		createTabs(tabs, PrimaryNavItem.CREATOR, items, null);
		sync();
		onSetup();
	}
	
	/** Returns the current item; if none is current, makes the first eligible one current, else returns null */
	public PrimaryNavItem getCurrent() {
		if (items.isEmpty()) {
			return null;
		}
		
		// any item already current?
		for (PrimaryNavItem item : items) {
			if (item.isCurrent()) {
				return item;
			}
		}
		
		// otherwise choose the first item eligible to be current
		for (PrimaryNavItem item : items) {
			if (item.isEligibleToBeCurrent()) {
				// Passing a null state marks the item current without a view state.
				setPrimary(item, null);  // "make it current"
				return item;
			}
		}
		
		return null;
	}
	
	/** Call when the nav bar should be made to reflect the given view state */
	public void update(ViewState state) {
		final PrimaryNavItem cur = getBestMatch(state, items, false);
		setPrimary(cur, state);
	}
	

	/**
	 * Clears primary and re-adds items, putting refresh before the first "notabr" item, or last if
	 * none has it; the secondary list is hidden each time.
	 */
	private final void sync() {
		// move all the items into place
		primary.clear();
		boolean addedRefresh = false;
		boolean first = true;
		for (PrimaryNavItem item : items) {
			if (first) {
				item.addStyleName("first");
				first = false;
			}
			if (!addedRefresh && ElementPanel.hasStyleName(item.getElement(), "notabr")) {
				primary.add(refreshItem);
				addedRefresh = true;
			}
			
			primary.add(item);
		}

		if (!addedRefresh) {
			primary.add(refreshItem);
		}
		
		secondary.setVisible(false);
	}
	
	/**
	 * When refresh is clicked, call to get DEFAULT behaviour (disable button, set focus away
	 * from button & refresh). 
	 */
	protected final void defaultRefreshClick(ClickEvent event) {
		GwtUtil.setEnabled(refresh, false);
		refresh.setFocus(false);
		
		ViewEngine.refresh();
	}
	
	
	// internal way to set the primary without change from anything else
	private final void setPrimary(PrimaryNavItem primary, ViewState state) {
		for (PrimaryNavItem item : items) {
			item.setCurrent(this, (item == primary), "current", state);
		}
	}
	
	/** The renderer for this nav */
	public final ViewRenderer<AbstractSectNav> renderer = new Renderer();
	
	/** Renders the nav from the JSON options of the view output */
	private final class Renderer extends ViewRenderer<AbstractSectNav> {
		
		@Override
		public final AbstractSectNav render(ViewRequest request, ViewData view, Panel container) {
			// Re-enables the refresh button that defaultRefreshClick disabled, once the new view
			// renders.
			GwtUtil.setEnabled(refresh, true);
			
			final String json = view.getOutput();
			try {
				final Options options = Options.parse(json);
				if (null != options) {
					applyOptions(request, view, options);
				}
			} catch (JSONException x) {
				GWT.log("[SectNav] error parsing json: " + json, x);
				// Rethrown after logging so the failure still reaches the caller.
				throw x;
			}
			// The nav updates itself in place rather than producing a new widget.
			return null;
		}
		
		private final void applyOptions(ViewRequest request, ViewData view, Options options) {
			final JSONArray array = options.getArray("tabs");

			// (NOTE: do this BEFORE null test!)
			ViewEngine.components.setHomeIconStyleCurrent("home".equals(request.getState().getType()));
			
			// the "tabs" array
			if (null == array) {
				GwtUtil.consoleWarn("No SectNav 'tabs' data (options = " + options + ")");
				return;  
			}
			
			setup(array);
			update(ViewEngine.state);

			// Off by default; only an explicit "autoselect" property forces navigation.
			if (view.getPropertyBoolean("autoselect", false)) {
				// forcibly select the current or the default
				selectCurrentOrDefault();
			}
			
			final String toolsHtml = view.getProperty("tools", "");
			tools.setHTML(toolsHtml);
		}
		
	}
	
	//	we need to get the "current" item -- if none then go to the default "/feed/everyone" view
	private final void selectCurrentOrDefault() {
		final PrimaryNavItem cur = getCurrent();
		if (null == cur) {
			// select for the CURRENT view request, to be on the safe side
			final ViewState fallback = ViewEngine.state.copy();
			fallback.setParameter("type", "/feed/everyone");
			ViewEngine.replace(fallback);
		} else {
			cur.navigate();
		}
	}
	
}
