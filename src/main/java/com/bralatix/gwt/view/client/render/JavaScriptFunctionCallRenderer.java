/*
 * Parses the view's "json" property into a JavaScript object and asks for its execute function to
 * be called. render always returns null. A missing property or a failed parse yields null, which
 * only logs a console warning.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class JavaScriptFunctionCallRenderer extends ViewRenderer {

	@Override
	public final Widget render(ViewRequest request, ViewData view, Panel container) {
		invokeFunction(getFunctionData(view));
		return null;
	}

	/**
	 * Returns null when the property is absent or parsing throws. Parse errors are logged, not
	 * passed on.
	 */
	protected JavaScriptObject getFunctionData(ViewData view) {
		String json = view.getProperty("json");
		if (json==null) {
			return null;
		}

		try {
			return ViewEngine.parseStrictJSON(json);
		} catch (Exception e) {
			GwtUtil.logError(e, "Unexpected error handling JSON for JavaScriptFunctionCall");
			return null;
		}
	}
	
	private final void invokeFunction (JavaScriptObject functionData) {
		if (functionData==null) {
			GwtUtil.consoleWarn("JavaScriptFunctionCall had no function");
			return;
		}
		try {
			invokeFunction0(functionData);
		} catch (Exception e) {
			GwtUtil.logError(e, "Unexpected error invoking custom function for JavaScriptFunctionCall");
		}
	}

	/**
	 * Hands $wnd.GWT_rsc.defer a callback that calls functionData.execute(). The callback is
	 * wrapped in $entry so it runs through GWT's entry-point handling.
	 */
	private static final native void invokeFunction0 (JavaScriptObject functionData) /*-{
	    $wnd.GWT_rsc.defer($entry(function(){
	    	functionData.execute();
	    }));
	}-*/;
	
}
