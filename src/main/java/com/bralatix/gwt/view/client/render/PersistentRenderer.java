package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Base for renderers whose widget outlives the view that made it: the widget is created once
 * with {@link #create(ViewRequest, ViewData, Panel)} and every later view with the same name is
 * rendered into that same widget with {@link #render(Widget, ViewRequest, ViewData, Panel)},
 * until {@link #destroy(Widget)} drops it. While rendering, {@link #lastview} still holds the
 * view rendered before, so renderers can apply only what changed ({@link #hasNewProperty}).
 */
public abstract class PersistentRenderer<T extends Widget> extends ViewRenderer<T> {

	/** The widget made by create, kept until destroyed. */
	private T persistentWidget;

	/** The view rendered before the current one; null before the first render. */
	protected ViewData lastview;

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public T render(ViewRequest request, ViewData view, Panel container) {
		if (persistentWidget == null) {
			persistentWidget = create(request, view, container);
			lastview = null;
		}
		render(persistentWidget, request, view, container);
		lastview = view;
		return persistentWidget;
	}

	@Override
	public void destroy(T widget) {
		if (persistentWidget == widget) {
			persistentWidget = null;
			lastview = null;
		}
		super.destroy(widget);
	}

	/** The widget currently kept, or null if none has been made (or it was destroyed). */
	public T getWidget() {
		return persistentWidget;
	}

	/**
	 * True if the property differs from the one of the view rendered before, or if there was none.
	 */
	protected boolean hasNewProperty(ViewData view, String key) {
		return view.isNewProperty(key, lastview);
	}

	/** Makes the widget; called on the first render only. */
	public abstract T create(ViewRequest request, ViewData view, Panel container);

	/** Brings the widget up to date with the view. */
	public abstract void render(T widget, ViewRequest request, ViewData view, Panel container);
}
