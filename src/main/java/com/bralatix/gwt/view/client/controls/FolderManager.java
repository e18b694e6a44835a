/*
 * Tells the server which folder lists the current page shows by sending a folder-register message
 * with their paths. This happens whenever navigation finishes or the WebSocket starts or
 * reconnects. The paths are read from the page each time, so the registration follows whatever
 * folder lists are on screen.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.query.client.GQuery;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.Message;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.event.NavigationCompleteEvent;
import com.bralatix.gwt.traction.client.event.NavigationCompleteHandler;
import com.bralatix.gwt.traction.client.event.ServerMessageEvent;
import com.bralatix.gwt.traction.client.event.ServerMessageHandler;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeEvent;
import com.bralatix.gwt.traction.client.event.WebSocketStatusChangeHandler;
import com.bralatix.gwt.view.client.ViewEngine;

public class FolderManager implements
	NavigationCompleteHandler,
	WebSocketStatusChangeHandler,
	ServerMessageHandler {
	
	private String paths;
		
	public FolderManager() {
		
		Global.events.addHandler(NavigationCompleteEvent.getType(), this);
		Global.events.addHandler(WebSocketStatusChangeEvent.getType(), this);
		Global.events.addHandler(ServerMessageEvent.getType(), this);
	}
	
	@Override
	public void onServerMessage(ServerMessageEvent event) {
	}

	@Override
	public void onStatusChange(WebSocketStatusChangeEvent event) {
		
		// Only startup and reconnect trigger a registration; every other status is ignored.
		switch (event.getStatus()) {

		case STARTUP:
			updateFolderRegistration(true);
			break;
			
		case RECONNECT:
			updateFolderRegistration(true);
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onNavigationComplete(NavigationCompleteEvent event) {

		updateFolderRegistration(true);
	}
	
	public void updateFolderRegistration(boolean sync) {
		
		String newPaths = null;
		// Paths of each div.folder-list carrying data-path are joined with commas in document
		// order, for example "/a,/b". With no such elements newPaths stays null, and null is sent.
		Element[] folderListElements = GQuery.$("div.folder-list[data-path]").elements();
		for (Element elm : folderListElements) {
			
			String path = elm.getAttribute("data-path");
			if (newPaths != null) {
				
				newPaths += "," + path;
			} else {
				
				newPaths = path;				
			}
		}
		
		User reqUser = ViewEngine.getUser();
		// Without a current user nothing is sent, and the recorded paths keep their previous
		// value.
		if (reqUser != null) {
	
			Message msg = new Message("folder-register", reqUser.getId());
			msg.putProperty("paths", newPaths);
			// The sync flag travels as the text "t" or "f".
			msg.putProperty("sync", sync ? "t" : "f");
			msg.send();
			
			paths = newPaths;
		}		
	}
	
	private boolean isSamePaths(String newPaths) {

		return paths == null ? newPaths == null : paths.equals(newPaths);
	}
}
