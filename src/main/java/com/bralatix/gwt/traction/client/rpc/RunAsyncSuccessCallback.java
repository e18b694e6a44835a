/*
 * Base for GWT.runAsync callbacks: subclasses supply onSuccess, and every failure goes to
 * SubmitFeedbackDialog.handle.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.core.client.RunAsyncCallback;

import tsi.sdk.gwt.traction.client.controls.SubmitFeedbackDialog;

public abstract class RunAsyncSuccessCallback implements RunAsyncCallback
{
	public void onFailure(Throwable t)
	{
		SubmitFeedbackDialog.handle(t);
	}
}
