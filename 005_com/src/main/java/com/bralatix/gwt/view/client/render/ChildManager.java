/*
 * Keeps a list pairing each rendered view with its widget in one panel, and reconciles that list
 * with a new set of child views. The sync path walks the current children, keeps, leaves in place,
 * carries forward or destroys each one by name match, then rebuilds the list from the new views,
 * rendering only those that are not already widgets. Views are matched by name alone, and the
 * first match wins. The add, clear and sync methods all share the children list and the panel.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.ArrayList;

public final class ChildManager {
	protected Panel panel;

	/**
	 * Pairs a view's data with its widget, so that a kept child can stand in a view list in place
	 * of plain ViewData.
	 */
	protected static final class ViewWidget implements ViewContent {
		public ViewData view;
		public Widget widget;

		public ViewWidget(final ViewData view, final Widget widget) {
			this.view = view;
			this.widget = widget;
		}
	}

	/**
	 * Only widgets passed through add or kept by sync are tracked here, and destroy and clear act
	 * on these.
	 */
	protected ArrayList<ViewWidget> children = new ArrayList<ViewWidget>();

	public ChildManager(final Panel panel) {
		this.panel = panel;
	}

	/**
	 * A null widget is ignored. Adding the same widget twice gives two entries but attaches it
	 * only once.
	 */
	public final void add(final ViewData view, final Widget widget) {
		if (widget != null) {
			children.add(new ViewWidget(view, widget));
			if (!panel.equals(widget.getParent())) {
				panel.add(widget);
			}
		}
	}

	private final void reset() {
		children.clear();
	}

	/**
	 * Removes and destroys each child unless a same-named view in the new list has "keep" set or
	 * the registry reports it retained.
	 */
	public final void clear(final ArrayList<ViewContent> newChildViews) {
		for (int i = 0; i < children.size(); i++) {
			ViewWidget child = children.get(i);

			if ("BodyHeading".equals(child.view.getName())) {
				System.err.println("clear BodyHeading");
			}
			boolean removeChild = true;
			ViewData newMatchingChild = findMatchingView(child.view,
					newChildViews);
			if (newMatchingChild != null) {
				if (newMatchingChild.getPropertyBoolean("keep", false)) {
					removeChild = false;
				} else {
					if (ViewEngine.views.isRetained(child.view.getName(),
							newMatchingChild)) {
						removeChild = false;
					}
				}
			}
			if (removeChild) {
				// The index is decremented after removal, so the element that shifts into slot i
				// is not skipped.
				children.remove(i);
				// A failure while detaching or destroying is printed and the loop goes on; the
				// child has already left the list.
				try {
					System.err.println("Remove: " + child.view.getName());
					child.widget.removeFromParent();
					ViewEngine.views.get(child.view.getName()).destroy(
							child.widget);
				} catch (Exception e) {
					System.err.println("Exception during removeFromParent of "
							+ child.view.getName() + " - " + child.widget
							+ " from panel " + panel);
					e.printStackTrace();
				}
				i--;
			}
		}
	}

	public final void destroy() {
		for (ViewWidget child : children) {
			ViewEngine.views.get(child.view.getName()).destroy(child.widget);
		}
	}

	/**
	 * Widgets rendered during an update are not added to children, so afterwards the list holds
	 * only the kept children.
	 */
	public void update(final ViewRequest request,
			final ArrayList<ViewContent> newViews) {
		sync(request, newViews, false, true);
	}

	public final void sync(final ViewRequest request,
			final ArrayList<ViewContent> newViews, final boolean hideIfEmpty) {
		sync(request, newViews, hideIfEmpty, false);
	}

	private final void sync(final ViewRequest request,
			ArrayList<ViewContent> newViews, final boolean hideIfEmpty,
			final boolean isForUpdate) {
		// Works on a copy, so the caller's list is never changed by keepView or by the
		// permanent-view append.
		if (newViews != null) {
			newViews = new ArrayList<ViewContent>(newViews);
		}
		for (ViewWidget child : children) {
			String name = child.view.getName();
			if (keepChild(child, newViews)) {
				// Replaces the matching ViewData with the existing ViewWidget, so the rebuild loop
				// reuses it instead of rendering it again.
				keepView(child, newViews);
			} else {
				if (ViewEngine.views.isPersistent(name)
						&& hasView(child.view, newViews)) {
					continue;
				}

				// A permanent view missing from the new list is appended, so it is rendered again
				// below and its widget is not removed.
				if (ViewEngine.views.isPermanent(name)
						&& !hasView(child.view, newViews)) {
					if (newViews == null) {
						newViews = new ArrayList<ViewContent>();
					}
					newViews.add(child.view);
					continue;
				}

				panel.remove(child.widget);
				ViewEngine.views.get(name).destroy(child.widget);
			}
		}

		// Clearing happens only after the loop, because the loop iterates over children.
		reset();

		if (newViews != null) {
			for (ViewContent view : newViews) {
				if (view instanceof ViewWidget) {
					children.add((ViewWidget) view);
				} else {
					final ViewData data = (ViewData) view;
					ViewEngine.renderView(request, data, panel,
							new RenderCompleteCallback() {
								@Override
								public void onRenderComplete(
										final ViewData data, final Widget widget) {
									if (!isForUpdate) {
										ChildManager.this.add(data, widget);
									}
								}
							});
				}
			}
		}

		// With hideIfEmpty set, a null or empty new list hides the panel; otherwise it is shown.
		if (hideIfEmpty) {
			boolean isEmpty = (newViews == null || newViews.isEmpty());
			panel.setVisible(!isEmpty);
		}
	}

	private void keepView(final ViewWidget child,
			final ArrayList<ViewContent> newViews) {
		int i = findMatchingViewIndex(child.view, newViews);
		if (i != -1) {
			newViews.set(i, child);
		} else {
			newViews.add(child);
		}
	}

	private boolean keepChild(final ViewWidget existingChild,
			final ArrayList<ViewContent> newViews) {
		ViewData view = findMatchingView(existingChild.view, newViews);
		return (view != null && view.getPropertyBoolean("keep", false));
	}

	private static final boolean hasView(final ViewData view,
			final ArrayList<ViewContent> list) {
		return findMatchingViewIndex(view, list) >= 0;
	}

	private static final int findMatchingViewIndex(final ViewData view,
			final ArrayList<ViewContent> list) {
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ViewContent exist = list.get(i);
				String name = (exist instanceof ViewWidget ? ((ViewWidget) exist).view
						: (ViewData) exist).getName();
				if (name.equals(view.getName())) {
					return i;
				}
			}
		}
		return -1;
	}

	private ViewData findMatchingView(final ViewData view,
			final ArrayList<ViewContent> newChildViews) {
		int index = findMatchingViewIndex(view, newChildViews);
		return (index != -1 ? (ViewData) newChildViews.get(index) : null);
	}
}
