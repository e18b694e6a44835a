package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Base for renderers whose widget outlives the view that made it: the widget is created once
 * with {@link #create(ViewRequest, ViewData, Panel)} and every later view with the same name is
 * rendered into that same widget with {@link #render(Widget, ViewRequest, ViewData, Panel)},
 * until {@link #destroy(Widget)} drops it.
 */
public abstract class PersistentRenderer<T extends Widget> extends ViewRenderer<T> {

	/** The widget made by create, kept until destroyed. */
	protected T widget;

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public T render(ViewRequest request, ViewData view, Panel container) {
		if (widget == null) {
			widget = create(request, view, container);
		}
		render(widget, request, view, container);
		return widget;
	}

	@Override
	public void destroy(T widget) {
		if (this.widget == widget) {
			this.widget = null;
		}
		super.destroy(widget);
	}

	/** Makes the widget; called on the first render only. */
	public abstract T create(ViewRequest request, ViewData view, Panel container);

	/** Brings the widget up to date with the view. */
	public abstract void render(T widget, ViewRequest request, ViewData view, Panel container);
}
