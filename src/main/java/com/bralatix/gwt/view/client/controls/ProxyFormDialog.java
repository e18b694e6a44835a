/*
 * Entry form dialog whose save handler, once a feed region is set, refreshes and shows that region
 * through the feed manager and hides the dialog instead of running the inherited save handling.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.forms.client.rpc.SetFormDataResult;
import com.bralatix.gwt.regions.client.FeedRegion;
import com.bralatix.gwt.view.client.ViewEngine;

import java.util.HashMap;

public class ProxyFormDialog extends EntryFormDialog {

	private FeedRegion feed;

	public ProxyFormDialog(HashMap<String, String> properties)
	{
		super(properties);
	}
	
	public void setFeedRegion(FeedRegion feed)
	{
		this.feed = feed;
	}
	
	@Override
	protected FormEditor.Handler getFormEditorHandler() {
		return new DefaultProxyEntryFormEditorHandler();
	}

	protected class DefaultProxyEntryFormEditorHandler extends DefaultEntryFormEditorHandler {
		protected DefaultProxyEntryFormEditorHandler() {
			super();
		}

		@Override
		protected void onSaveSuccess(FormEditor fm, SetFormDataResult result) {
			// Without setFeedRegion the inherited save handling runs unchanged.
			if(feed != null)
			{
				ViewEngine.components.getFeedManager().refreshAndShowRegion(feed);
				ProxyFormDialog.this.hide();
			}
			else
				super.onSaveSuccess(fm, result);
		}
	}
}
