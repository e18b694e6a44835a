/*
 * Puts a generic menu in place of a page element after the current event loop. The render call
 * only schedules a task and returns null at once, so callers get no widget back. The task finds
 * the element whose id is the view's "-id" property. It builds a menu with the renderer registered
 * as "GenericMenu" in ViewEngine.views, swaps it into the element's ExtendedHTMLPanel, and renders
 * it. A DOMChangeEvent fires only when all of this succeeds.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.GenericMenu;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Replaces the element named by the view's "-id" property with a generic menu widget.
 */
public final class InlineGenericMenuRenderer extends ViewRenderer<Widget> {

	/**
	 * Keeps the arguments of one render call so the deferred run can use them.
	 */
	private static final class GenericMenuInsertionTask implements Scheduler.ScheduledCommand {
		
		private final ViewRequest request;
		private final ViewData view;
		private final Panel container;
		
		private GenericMenuInsertionTask (ViewRequest request, ViewData view, Panel container) {
			this.view = view;
			this.request = request;
			this.container = container;
		}
		
		@Override
		public final void execute() {
			if (tryToInsertWidget()) {
				Global.events.fireEvent(new DOMChangeEvent());
			}
		}
		
		/**
		 * Returns false without touching the page when "-id" is missing or no element has that id.
		 * Any exception during creation or insertion is logged and also gives false.
		 */
		private final boolean tryToInsertWidget () {
			String id = view.getProperty("-id");
			if (id==null) {
				return false;
			}
			Element element = DOM.getElementById(id);
			if (element==null) {
				return false;
			}

			view.getChildByName("HtmlForm");
			
			
			try {
				ViewRenderer<?> renderer = ViewEngine.views.get("GenericMenu");
				// Thrown here so the catch below logs it when the registry holds no
				// GenericMenuRenderer under that name.
				if (!(renderer instanceof GenericMenuRenderer)) {
					throw new IllegalStateException();
				}
				GenericMenuRenderer menuRenderer = (GenericMenuRenderer) renderer;
				GenericMenu menu = menuRenderer.create(request, view, container);
				GwtUtil.consoleInfo("inserted TextAreaFormPlaceHolderWidget "+menu);
				ExtendedHTMLPanel elementPanel = ExtendedHTMLPanel.get(element);
				// The menu replaces the element in the DOM before menuRenderer.render fills it in.
				elementPanel.addAndReplaceElement(menu, element);

				menuRenderer.render(menu, request, view, container);
				return true;
			} catch (Exception e) {
				GwtUtil.logError(e, "Failed to insert textarea form place-holder");
				return false;
			}

		}
	}

	@Override
	public final Widget render(ViewRequest request, ViewData view, Panel container) {

		// deferred so the target element is in the DOM before it is looked up
		Scheduler.get().scheduleDeferred(new GenericMenuInsertionTask(request, view, container));
		return null;
	}


}
