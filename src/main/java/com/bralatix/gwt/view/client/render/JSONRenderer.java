package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Takes a view.output which consists of JSON and parses it into a
 * global JavaScript environment variable named by the "variable"
 * property (default "json").
 * 
 */
public class JSONRenderer extends ViewRenderer {
	
	@Override
	public Widget render(ViewRequest request, ViewData view, Panel container) {
		String variable = view.getProperty("variable", "json");
	    String output = view.getOutput();
        // Output is parsed as strict JSON; any parse failure propagates to the caller.
        JavaScriptObject json = ViewEngine.parseStrictJSON(output);
	    // The value overwrites any existing window property with the same name, for example
	    // window.json by default.
	    setJSON(variable, json);
		return null;
	}


	private static final native void setJSON(String variable, JavaScriptObject value) /*-{
	    $wnd[variable]=value;
    }-*/;

    private static final native JavaScriptObject getJSON(String variable) /*-{
        return $wnd[variable];
    }-*/;

}
