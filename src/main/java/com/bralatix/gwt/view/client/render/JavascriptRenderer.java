package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Evaluates some Javascript. There are two modes of execution: 1) if a property
 * <b>src</b> is specified, then the script at that source is loaded and the
 * view's output is ignored. 2) otherwise the view's output is assumed to
 * be Javascript and is loaded as a script literal
 * 
 */
public class JavascriptRenderer extends ViewRenderer {

	@Override
	public Widget render(ViewRequest request, ViewData view, Panel container) {
		String src = view.getProperty("src", "");
		// A non-blank "src" takes priority and the output is ignored.
		if (!src.trim().isEmpty()) {
			ViewEngine.loadScriptByUrl(src);
			return null;
		}

		String script = view.getOutput();
		// Null or whitespace-only output loads nothing.
		if (script!=null && !script.trim().isEmpty()) {
			ViewEngine.loadScriptLiteral(script);
		}
		return null;
	}

}
