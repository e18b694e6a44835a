/*
 * Copies the contents of a clicked copy region to the clipboard. The constructor registers the
 * instance for CopyRegion clicks on the global event bus, and onClick passes the region's element
 * to copyToClipboard.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.regions.client.CopyRegion;
import com.bralatix.gwt.regions.client.event.ClickRegionEvent;
import com.bralatix.gwt.regions.client.event.ClickRegionHandler;
import com.bralatix.gwt.traction.client.Global;

public class ClipboardManager implements ClickRegionHandler<CopyRegion> {
	
	/**
	 * Replaces the page selection with a range covering the element's contents, then runs the
	 * browser's copy command and returns its boolean result.
	 */
	public static final native boolean copyToClipboard(Element el) /*-{
		var range = $doc.createRange();
		range.selectNodeContents(el);
		var selection = $wnd.getSelection();
		selection.removeAllRanges();
		selection.addRange(range);
		return $doc.execCommand("copy");
	}-*/;
	
	public ClipboardManager() {
		Global.events.addHandler(CopyRegion.events.CLICK, this);
	}

	@Override
	public final void onClick(ClickRegionEvent<CopyRegion> event) {
		copyToClipboard(event.getRegion().getElement());
	}
}
