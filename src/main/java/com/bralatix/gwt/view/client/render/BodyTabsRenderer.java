/*
 * Parses the view's output as JSON options and builds the tabs from its "tabs" array, then updates
 * them from the engine's current state. Missing options or a missing array logs a warning and
 * leaves the widget as it was.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.controls.BodyTabs;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class BodyTabsRenderer extends PersistentRenderer<BodyTabs> {
	@Override
	public final BodyTabs create(final ViewRequest request,
			final ViewData view, final Panel container) {
		return new BodyTabs();
	}

	@Override
	public final void render(final BodyTabs body, final ViewRequest request,
			final ViewData view, final Panel container) {
		String json = view.getOutput();
		Options options = Options.parse(json);
		if (options == null) {
			GwtUtil.consoleWarn("No BodyTabs options (json = " + json + ")");
			return;
		} else {
			JSONArray array = options.getArray("tabs");
			if (array == null) {
				GwtUtil.consoleWarn("No BodyTabs 'tabs' data (json = " + json
						+ ")");
				return;
			}
			// Setup runs before update, so the state is applied to the tabs just built.
			body.setup(array);
			body.update(ViewEngine.state);
		}
	}
}
