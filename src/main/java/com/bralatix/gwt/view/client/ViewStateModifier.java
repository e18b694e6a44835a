/*
 * Contract for accepting a view state and for rendering view data for a request.
 */
package com.bralatix.gwt.view.client;

import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public interface ViewStateModifier {
	
	public void submit(ViewState viewState);
	
	public void render(ViewRequest request, ViewData data);

}
