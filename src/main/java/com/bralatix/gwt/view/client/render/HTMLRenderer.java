package com.bralatix.gwt.view.client.render;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.HashMap;

/**
 * Inserts an HTML panel that comes as the view's output, optionally appending
 * to parent regions if mode or region set
 * 
 */
public class HTMLRenderer extends ViewRenderer {

	/**
	 * how values for "mode" are interpreted
	 */
	public static final int
      MODE_PREPEND=-1, // insert new output before anything in parent
      MODE_CREATE=0, // create a new top-level region
      MODE_APPEND=1;// new output is laid out at the end of the parent region's block

	/**
	 * Shared by every HTMLRenderer; a region registered under a name already present replaces the
	 * earlier panel.
	 */
	public static HashMap<String, ExtendedHTMLPanel> regions = new HashMap<String, ExtendedHTMLPanel>();

	/**
	 * fetch a named parent region
	 * @return the ExtendedHTMLPanel acting as a parent, or null if not found
	 */
	public static final ExtendedHTMLPanel getRegion(String region) {
		return regions.get(region);
	}

	/**
	 * register a named parent region
	 */
	public static final void setRegion(String region, ExtendedHTMLPanel panel) {
		regions.put(region, panel);
	}

	@Override
	public Widget render(ViewRequest request, ViewData view, Panel container) {
		ExtendedHTMLPanel ret = renderFromOutput(view);
		renderChildren(request, view, container);
		GWT.log("HTMLRenderer returning "+ret+" (of "+regions.size()+")");		
		return ret;
	}

	private final ExtendedHTMLPanel renderFromOutput(ViewData view) {
		String output = view.getOutput();
		if (output==null) {
			return null;
		}
		// are we inserting this inside a region?
		String region  = view.getProperty("region");
		int mode = view.getPropertyInt("mode", MODE_CREATE);

		// Prepend and append both need a registered region; with a missing or unknown region name
		// they fall back to creating a new one.
		if (mode!=MODE_CREATE) {
			// inserting in a region, fetch it
			ExtendedHTMLPanel panel = regions.get(region);
			if (panel!=null) {
				Element exist = panel.getElement();
				Element div = DOM.createDiv();
				div.setClassName("chunk");
				DOM.setInnerHTML(div, output);
				// A null reference node makes insertBefore append, so MODE_APPEND adds the chunk
				// at the end of the region.
				exist.insertBefore(div, mode==MODE_PREPEND ? exist.getFirstChild() : null);
				// Scripts in the output run only after the chunk is attached to the region.
				GwtUtil.evalScripts(div);
			} else {
				// don't know how to insert, so create a new region
				mode = MODE_CREATE;
			}
		}

		if (mode==MODE_CREATE) {
			// create end-region
			ExtendedHTMLPanel ret = new ExtendedHTMLPanel(output);
			Element elm = ret.getElement();
			GwtUtil.evalScripts(elm);
			
			if (region!=null) {
				// A created panel becomes the parent for later views that name the same region.
				setRegion(region, ret);
			}
			String ty = view.getProperty("class", null);
			if (ty!=null) {
				ret.addStyleName(ty);
			}
			return ret;
		}
		// Output inserted into an existing region returns no widget, because the region already
		// holds it.
		return null;
	}
	
}
