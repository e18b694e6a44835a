/*
 * Shows a loading message until the discussion body arrives, then swaps in its HTML. loadContent
 * requests the body view with the proxy options from the global Options. It fills the panel with
 * the returned HTML and then calls the given handler.
 */
package com.bralatix.gwt.discussion.client;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

public class DiscussionBody extends ExtendedHTMLPanel 
{
	public interface Handler
	{
		void onAfterBodyRender();
	}

	public DiscussionBody()
	{
		super("<span class=\"tmpg-discussion-loading\">" + i18n.core.gwtctrl_discussion_body_loading() + "</span>");
	}

	/**
	 * The handler runs only when the response has an HTML child with non-null output; otherwise
	 * the loading text stays and the handler is never called.
	 */
	public void loadContent(final Handler handler)
	{
		final Options proxy = Options.get().getOptions("proxy");
		ViewState formState = DiscussionWidget.getViewStateWithProxy("/widget/discussion&f=body", proxy);
    	ViewRequest request = ViewRequest.createInstanceForOtherRequest(formState);
    	ViewServiceAsync view = ViewServiceFactory.getViewService();

    	view.get(request, new AsyncSuccessCallback<ViewData>()
		{
			@Override
			public void onSuccess(ViewData result)
			{				
				ViewData html = result.getChildByName("HTML");
				if (html != null)
				{
					String output = html.getOutput();
					if (output != null)
					{
						// Replacing the inner HTML before calling the handler lets it work on the
						// rendered body.
						DiscussionBody.this.getElement().setInnerHTML(output);
						handler.onAfterBodyRender();
					}
				}
				
				// Logged for every response, whether or not content was rendered.
				GWT.log(result.getName());
			}
		});		
	}
}
