package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.TabItem;
import com.bralatix.gwt.view.client.controls.TabbedWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Utility class to manage widgets added in stacked, tabbed view
 */
public final class ChildManager {
	private final Panel panel;
	protected static final class ViewWidget implements ViewContent {
		public ViewWidget(ViewData view, Widget widget) {
			this.view = view;
			this.widget = widget;
		}

		public ViewData view;
		public Widget widget;
	}
	
	public ChildManager(Panel panel) {
		this.panel = panel;
	}
	
	private final ArrayList<ViewWidget> children = new ArrayList<>();

	public final void addTabs(TabbedWidget widget) {
		for(Iterator<ViewWidget> iter = children.iterator(); iter.hasNext(); ) {
			final ViewWidget child = iter.next();
			final String tab = child.view.getProperty("tab", "tab");
			final TabItem item = new TabItem(tab, child.widget);
			item.name = child.view.getProperty("tabName", null);
			item.setSelected(child.view.getPropertyBoolean("selected", false), true);
			// The boolean is true only for the last child, which tells the tabbed widget the batch
			// is complete.
			widget.add(item, !iter.hasNext());
		}
	}

	public final void add(ViewData view, Widget widget) {
		// Null widgets are ignored. The widget is attached only when it is not already in this
		// panel, so re-adding a kept widget does not move it.
		if (widget != null) {
			children.add(new ViewWidget(view,widget));
			if (!panel.equals(widget.getParent()))
				panel.add(widget);
		}
	}

	private final void reset() {
		children.clear();
	}

	/** Remove from panel all children whose view is not found in newChildViews, or is neither marked keep nor retained **/
	public final void clear(final ArrayList<ViewContent> newChildViews) {
		// Remove child views from panel
		for (int i = 0; i < children.size(); i++) {
			final ViewWidget child = children.get(i);
			if ("BodyHeading".equals(child.view.getName())) {
				System.err.println("clear BodyHeading");
			}
			boolean removeChild = true;
			// See if we can keep the existing child: it is marked keep or retained by its renderer
			final ViewData newMatchingChild = findMatchingView(child.view, newChildViews);
			// A child stays only if a view with the same name is in the new list and is marked
			// keep or retained. A null list removes everything.
			if (newMatchingChild != null) {
				if (newMatchingChild.getPropertyBoolean("keep",false)) {
					removeChild = false;
				} else if (ViewEngine.views.isRetained(child.view.getName(), newMatchingChild)) {
					removeChild = false;
				}
			}
			// The current entry is removed, so i is stepped back to avoid skipping the next one.
			// Errors while detaching are logged and the loop continues.
			if (removeChild) {
				children.remove(i);
				try {
					System.err.println("Remove: " + child.view.getName());
					child.widget.removeFromParent();
					ViewEngine.views.get(child.view.getName()).destroy(child.widget);
		        } catch (Exception e) {
		            System.err.println("Exception during removeFromParent of " + child.view.getName() + " - "  + child.widget + " from panel " + this.panel);
		            e.printStackTrace();
		        }
				i--;
			}
		}
	}

	public final void destroy() {
		for (ViewWidget child : this.children) {
			ViewEngine.views.get(child.view.getName()).destroy(child.widget);
		}
	}

	public void update(ViewRequest request, ArrayList<ViewContent> newViews) {
		sync(request, newViews, false, true);
	}

	/**
	 * Update view, removing widgets not in newViews and creating new ones for all others.
	 * 
	 * @param request the view request used to render new widgets
	 * @param newViews replaces existing widgets
	 * @param hideIfEmpty hide the panel if there are no views
	 */
	public final void sync(ViewRequest request, ArrayList<ViewContent> newViews, boolean hideIfEmpty) {
		sync(request, newViews, hideIfEmpty, false);
	}

	/**
	 * The list is copied first because kept widgets are swapped into it and permanent views are
	 * appended.
	 */
	private final void sync(ViewRequest request, ArrayList<ViewContent> newViews, boolean hideIfEmpty, final boolean isForUpdate) {
		// ensure modifiable copy
		if (newViews != null) newViews = new ArrayList<>(newViews);

		for(Iterator<ViewWidget> itr = children.iterator(); itr.hasNext(); ) {
			final ViewWidget child = itr.next();
			final String name = child.view.getName();
			// The order matters: keep is checked before persistent, and persistent before
			// permanent. Children matching no rule are detached and destroyed.
			if (keepChild(child, newViews)) {
				// If the existing child widget's viewdata is marked keep in the new viewdata, we keep the widget
				// replacing its viewdata in newViews.
				keepView(child, newViews);
			} else if (ViewEngine.views.isPersistent(name) && hasView(child.view, newViews)) {
				// persistent view present in the new views is left as is
			} else if (ViewEngine.views.isPermanent(name) && !hasView(child.view, newViews)) {
				// permanent view missing from the new views can only move place but not destroyed
				if (newViews == null) newViews = new ArrayList<>();
				// A permanent view is appended at the end of the new list, so it can move to the
				// end but is re-rendered, never dropped.
				newViews.add(child.view);
			} else {
				panel.remove(child.widget);
				ViewEngine.views.get(name).destroy(child.widget);
			}
		}

		// Children are rebuilt from newViews. Kept widgets are reused as they are, and everything
		// else is rendered again.
		reset();
		if (newViews != null) {
			for(ViewContent view : newViews) {
				if (view instanceof ViewWidget) {
					children.add((ViewWidget)view);
				} else {
					final ViewData data = (ViewData)view;
					ViewEngine.renderView(request, data, panel, new RenderCompleteCallback() {
						@Override
						public void onRenderComplete(ViewData data, Widget widget) {
							// In update mode, rendered widgets are not tracked as children.
							if (!isForUpdate)
								add(data, widget);
						}
					});
				}
			}
		}

		if (hideIfEmpty) {
			// Kept and permanent entries count toward being non-empty.
			final boolean isEmpty = newViews == null || newViews.isEmpty();
			panel.setVisible(!isEmpty);
		}
	}

    private void keepView(ViewWidget child, ArrayList<ViewContent> newViews) {
        int i = findMatchingViewIndex(child.view, newViews);
        if (i != -1)
            newViews.set(i, child);
        else
            newViews.add(child);
    }

	private boolean keepChild(ViewWidget existingChild, ArrayList<ViewContent> newViews) {
    	final ViewData view = findMatchingView(existingChild.view, newViews);
		return view != null? view.getPropertyBoolean("keep", false): false;
    }

    private static final boolean hasView(ViewData view, ArrayList<ViewContent> list) {
        return findMatchingViewIndex(view, list) >= 0;
    }

    private static final int findMatchingViewIndex(ViewData view, ArrayList<ViewContent> list) {
        if (list != null) {
            for(int i = 0; i < list.size(); i++) {
                final ViewContent exist = list.get(i);
                // entries already replaced by kept widgets are not view data
                if (!(exist instanceof ViewData))
                    continue;
                String name = ((ViewData) exist).getName();
                // Matching is by view name only, so the first view with that name wins when names
                // are duplicated.
                if (name.equals(view.getName()))
                    return i;
            }
        }
        return -1;
    }

    private ViewData findMatchingView(ViewData view, ArrayList<ViewContent> newChildViews) {
    	final int index = findMatchingViewIndex(view, newChildViews);
    	return index != -1? (ViewData)newChildViews.get(index): null;
    }
}
