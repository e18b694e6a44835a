/*
 * On module load, injects the subscription manager into the page, then runs the message box's
 * JavaScript setup.
 */
package com.bralatix.gwt.mexico.client;

import com.google.gwt.core.client.EntryPoint;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;

public class Main implements EntryPoint
{
	public void onModuleLoad() 
	{
		SubscriptionManager.get().inject();
		TractionMessageBox.setupJavascript();
	}
}
