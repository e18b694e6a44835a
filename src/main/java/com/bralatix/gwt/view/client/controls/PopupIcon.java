package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.user.client.Window;
import com.bralatix.gwt.view.client.rpc.ViewData;

/**
 * The PopupIcon class is a concrete implementation of the {@link AbstractPopupIcon}
 * to open a pop up window. It uses the following view properties:
 * <ul>
 * <li><code>url</code> URL to open.</li>
 * <li><code>window</code> Window URL should open in.</li>
 * <li><code>features</code> Window features.</li>
 * </ul>
 */
public class PopupIcon extends AbstractPopupIcon {
	
	private String url;
	
	private String window;
	
	private String features;
	
	/** 
	 * Reads the popup settings from the view properties.
	 */
	public void render(ViewData view) {
		url = view.getProperty("url");
		window = view.getProperty("window");
		features = view.getProperty("features");
	}
	/**
	 * Opens the configured <code>url</code> with <code>Window.open</code>.
	 */
	@Override protected void popupClick(ClickEvent event) {
		Window.open(url, window, features);
	}
	
}
