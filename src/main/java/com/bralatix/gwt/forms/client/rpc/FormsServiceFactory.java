/*
 * Lazily creates a single FormsService proxy and keeps its endpoint in step with a settable path.
 * The path defaults to DEFAULT_ENTRY_POINT.
 */
package com.bralatix.gwt.forms.client.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

public final class FormsServiceFactory {
	
	public static final String DEFAULT_ENTRY_POINT = "/traction/gwt/forms";

	private static FormsServiceAsync service = null;
	private static volatile String entryPoint = DEFAULT_ENTRY_POINT;
	
	/**
	 * This retargets an existing proxy at once. Before the first getFormsService, the path is only
	 * stored for later use.
	 */
	public static final synchronized void setServiceEntryPoint(final String entryPoint) {
		FormsServiceFactory.entryPoint = entryPoint;
		if (service != null) {
			setServiceEntryPoint();
		}
	}
	
	public static final FormsServiceAsync getFormsService() {
		// The first call creates the proxy and applies the current entry point.
		if (service == null) {
			service = (FormsServiceAsync) GWT.create(FormsService.class);		
			setServiceEntryPoint();
		}
	    return service;
	}
	
	private static final void setServiceEntryPoint() {
		ServiceDefTarget target = (ServiceDefTarget) service;
		target.setServiceEntryPoint(entryPoint);
	}

}
