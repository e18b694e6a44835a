/*
 * Edits the discussion form. createForm adds the page's proxy options as default properties before
 * fetching form data. Saving disables the form, saves it, and then fetches the new entry rendered
 * as a comment. That follow-up reuses DiscussionController.PostCallback, which passes the response
 * to the DiscussionHandler's onNewComment, while the handler's onSave runs as soon as the save
 * returns.
 */
package com.bralatix.gwt.discussion.client;

import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.HtmlFormFieldData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.FormResult;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.controls.HtmlFormEditor;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.HashMap;

public class DiscussionFormEditor extends HtmlFormEditor
{
	private final Options proxy;
	private final DiscussionHandler handler;

	public interface DiscussionHandler
	{
		void onSave(FormResult result);
		void onNewComment(ViewData data);			 
	}
	
	public DiscussionFormEditor(Options proxy, DiscussionHandler handler)
	{
		super(null);
		this.proxy = proxy;
		this.handler = handler;
	}	
	
	@Override
	public void createForm(ViewData view)
	{
		HtmlFormFieldData fieldData = new HtmlFormFieldData(view);
		HashMap<String, String> properties = fieldData.getProperties();
		// Each proxy key gets the default_property__proxy_ prefix, so a key named space becomes
		// default_property__proxy_space; such a key overwrites any existing property of that name.
		for (String key : proxy.keySet())
		{
			String value = proxy.getString(key);
			properties.put("default_property__proxy_" + key, value);
		}
		
		forms().getFormData(properties, fieldData.getDefaultValues(), new GetFormDataCallback(fieldData));		
	}

	
	private final class GetFormDataCallback extends AbstractGetFormDataCallback
	{
		private GetFormDataCallback(HtmlFormFieldData fieldData)
		{
			super(fieldData);
		}

		@Override
		public final void onSuccess(FormData data)
		{
			renderFormData(data, fieldData);
		}
	}

	private final class SaveCallback extends AsyncSuccessCallback<FormResult>
	{
		private final AuthoredLayoutForm fm;

		private SaveCallback(AuthoredLayoutForm fm)
		{
			this.fm = fm;
		}

		@Override
		public final void onSuccess(FormResult result)
		{
			// The new entry id is read before notifying the handler and then sent as rec in the
			// request for the rendered comment.
			String newId = result.properties.get("new_entry_id");
			if (handler != null)
			{
				handler.onSave(result);
			}
			
			ViewState formState = ViewState.fromHistoryToken("/widget_comment_&targetdomid=proxy&rec=" + newId);
	    	ViewRequest request = ViewRequest.createInstanceForOtherRequest(formState);
	    	ViewServiceAsync view = ViewServiceFactory.getViewService();

	    	// A null id skips inline-form removal when a Comment comes back, and the handler
	    	// receives onNewComment once the comment renders.
	    	view.get(request, new DiscussionController.PostCallback(null, request, handler));			
		}

		@Override
		public final void onFailure(Throwable t)
		{
			// Controls were disabled in onSave; re-enabling them here lets the user retry, while
			// on success they stay disabled.
			fm.setControlsEnabled(true);
			super.onFailure(t);
		}	
	}

	@Override
	public void onSave(AuthoredLayoutForm fm)
	{
		fm.setControlsEnabled(false);
		fm.save(new SaveCallback(fm));
	}
}
