/*
 * Loads the discussion form from the view service with the page's proxy options, adds a
 * DiscussionFormEditor for it to the given panel, and reports back through its Handler. It acts as
 * the editor's DiscussionHandler, passing save results straight on and removing the form once the
 * new comment has been rendered.
 */
package com.bralatix.gwt.discussion.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.file.client.FileDropEnabler;
import com.bralatix.gwt.forms.client.FormManager;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

public class DiscussionWidget implements DiscussionFormEditor.DiscussionHandler
{
	public interface Handler
	{
		void onAfterFormRender();
		void onSaveComplete(FormResult result);
		void onNewComment(ViewData data);
	}
		
	public FileDropEnabler	filedrop = FileDropEnabler.getInstance();
	private DiscussionFormEditor		fm;
	private Panel					body;
	private Handler	handler;

	public DiscussionWidget(Panel body, Handler handler)
	{
		// Set before the editor is built; the flag is static on FormManager, so it applies to
		// every form on the page.
		FormManager.isFileDropSupported =true;
		this.body = body;
		this.handler = handler;
		createEditor();
	}
	
	public void createEditor()
	{
		final Options proxy = Options.get().getOptions("proxy");
		ViewState formState = getViewStateWithProxy("/widget/discussion&f=form",proxy);
    	ViewRequest request = ViewRequest.createInstanceForOtherRequest(formState);
    	ViewServiceAsync view = ViewServiceFactory.getViewService();

    	view.get(request, new AsyncSuccessCallback<ViewData>()
		{
			@Override
			public void onSuccess(ViewData result)
			{			
				ViewData formView = result.getChildByName("DiscussionForm");
				// The editor is created only when the response has a DiscussionForm child;
				// otherwise fm stays null and onAfterFormRender is never called.
				if (formView != null)
				{
					fm = new DiscussionFormEditor(proxy, DiscussionWidget.this); 
					fm.render(formView);
					body.add(fm);
					handler.onAfterFormRender();
				}
				
				GWT.log(result.getName());
			}
		});
	}
	
	
	/**
	 * Each proxy entry is set as a parameter of the same name on the state parsed from the token.
	 */
	public static final ViewState getViewStateWithProxy(String historyToken, Options proxy)
	{
		ViewState formState = ViewState.fromHistoryToken(historyToken);
		for (String key : proxy.keySet())
		{
			String value = proxy.getString(key);
			formState.setParameter(key, value);
		}

		return formState;
	}
	

	@Override
	public void onSave(FormResult result)
	{
		handler.onSaveComplete(result);
	}
	

	@Override
	public void onNewComment(ViewData data)
	{
		// Removes the editor and clears fm first, so a repeated call skips the removal.
		if (fm != null)
		{
			fm.removeFromParent();
			fm = null;
		}
		
		handler.onNewComment(data);
	}
}
