/*
 * Records chart settings per element id in a window-level Proxies table. Each renderer instance
 * also registers a DOM-change handler. It calls coUpdate on the parent of each recorded element
 * still in the document and deletes entries whose element is gone. Rendering returns no widget and
 * records its entry later, once it runs.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.view.client.event.DOMChangeEvent;
import com.bralatix.gwt.view.client.event.DOMChangeHandler;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class ChartRenderer extends ViewRenderer {

	public ChartRenderer() {
		Global.events.addHandler(DOMChangeEvent.getType(),
				new DOMChangeHandler() {
					@Override
					public native void onDOMChange(DOMChangeEvent event)
					/*-{
						if ($wnd.Proxies) {
							Object.keys($wnd.Proxies).forEach(function (id) {
								var el = $doc.getElementById(id);
								if (el) {
									var parent = el.parentNode;
									if (parent && parent.coUpdate) parent.coUpdate();
								} else {
									delete $wnd.Proxies[id];
								}
							});
						}
					}-*/;
				});
	}

	@Override
	public Widget render(final ViewRequest request, final ViewData view,
			final Panel container) {
		// Deferred so that the element named by "-id" is likely in the document before the lookup;
		// if it is not found, no entry is recorded.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				String id = view.getProperty("-id");
				// Options default to "{}" and are parsed with parseStrict, not parse.
				JavaScriptObject options = Options
						.parseStrict(view.getProperty("options", "{}"))
						.getJavaScriptObject();
				render(Document.get().getElementById(id),
						view.getPropertiesAsJavaScriptObject(), options);
			}
		});
		return null;
	}

	public native void render(final Element el,
			final JavaScriptObject properties, final JavaScriptObject options)
	/*-{
		if (!el) {
			return;
		}
		if (!$wnd.Proxies) {
			$wnd.Proxies = {};
		}
		$wnd.Proxies[el.id] = {
			properties : properties,
			options : options
		};
	}-*/;
}
