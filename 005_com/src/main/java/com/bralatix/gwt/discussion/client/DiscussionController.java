/*
 * Posts inline comments to the edit service and opens reply forms for comment regions. The
 * constructor registers the instance with InlineComment, which then calls submit with a form id.
 * submit reads the form into a ViewState, adds fixed parameters and lets "comment-before-save"
 * listeners veto the save before posting. PostCallback handles the response: a returned Comment is
 * announced, rendered and its form removed, while a returned InlineComment form replaces the open
 * one. openCommentForm finds the enclosing "c#" region, builds a target id from it and renders the
 * comment form that the view service returns.
 */
package com.bralatix.gwt.discussion.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.edit.InlineComment;
import com.bralatix.gwt.view.client.edit.InlineCommentWidget;
import com.bralatix.gwt.view.client.render.CommentRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

public class DiscussionController implements InlineComment.Handler
{
	/**
	 * Passed on to postInlineComment; DiscussionRegionController builds its controller with null
	 * here.
	 */
	private String skinName;

	/**
	 * The save is cancelled when any listener returns false; a page without the
	 * com.bralatix.InlineComment script fails here.
	 */
	public static native boolean fireProteusEvent(String eventName, JavaScriptObject eventData)
	/*-{
		return $wnd.com.traction.InlineComment.fireProteusEvent(eventName, eventData);
	}-*/;
	    
	
	public DiscussionController(String skinName)
	{
		this.skinName = skinName;
		// Each new controller registers itself, so InlineComment routes its insert and submit
		// calls to the last one built.
		InlineComment.setup(this);
	}
	
	@Override
	public boolean insert(String opttype, String id, String extras)
	{
		return false;
	}	

	@Override
	public boolean submit(String id)
	{
		// A null state means the form could not be read, and the false result tells the caller
		// nothing was posted.
		ViewState state = ViewState.fromForm(id, null);
		if (state == null)
		{
			GWT.log("Couldn't create the ViewState from the form at " + id, null);
			return false;
		}
		
		state.setParameter("rs", "{0} type widget_comment_");
		state.setParameter("form", "gwtedit");
		state.setParameter("sdl", "com.bralatix.sdl.widget.comment_");
		
		// The request is built after the fixed parameters are set, so listeners and the post both
		// see them.
		ViewRequest req = ViewRequest.createInstanceForOtherRequest(state);
		if (!fireProteusEvent("comment-before-save", Options.create(state.getParameterMap()).getJavaScriptObject()))
		{
			GWT.log("Comment submit prevented by 'comment-before-save' event listener.");
			return false;
		}
		
		// A true result only means the post was sent; success handling happens later in
		// PostCallback, which gets no discussion handler on this path.
		ViewServiceFactory.getEditService().postInlineComment(req.getState(), skinName, new PostCallback(id, req, null));
		
		return true;
	}

	protected final void openCommentForm(Element triggerRegion)
	{
		openCommentForm_(triggerRegion);
	}
	

	private static final void openCommentForm_(Element triggerRegion)
	{
		// The search starts at the trigger's parent and returns the nearest ancestor whose rg
		// value starts with "c#".
		Element parent = DiscussionRegionController.findParentElementWithAttribute(triggerRegion.getParentElement(), "rg", "c#");
		String rg = parent.getAttribute("rg");
		// Drops the two-character prefix, e.g. rg "c#12" gives "12".
		String tractionId = rg.substring(2);
		// True only when the id has no '.', so "5" becomes "5.00"; other ids are used
		// unchanged.
		if (tractionId.indexOf('.') == -1)
		{
			tractionId = tractionId + ".00";
		}
		
		ViewState formState = ViewState.fromHistoryToken("/commentform_&avatar=t&target=" + tractionId);
    	ViewRequest request = ViewRequest.createInstanceForOtherRequest(formState);
    	ViewServiceAsync view = ViewServiceFactory.getViewService();

    	view.get(request, new AsyncSuccessCallback<ViewData>()
		{
			@Override
			public void onSuccess(ViewData result)
			{				
				// The comment form arrives as a child named InlineComment; without it a fresh
				// exception is logged so the error carries a stack trace.
				ViewData inlineComment = result.getChildByName("InlineComment");
				if (inlineComment == null)
				{
					GwtUtil.logError(new IllegalArgumentException(), "No InlineComment ViewData in response?");
				}
				else
				{
					InlineCommentWidget.render(inlineComment);
				}
			}
		});
	}
	

	/** POST handler. context: "inlinecomment" and "discussion" (multi-comment) */
	public static class PostCallback extends AsyncSuccessCallback<ViewData>
	{
		/**
		 * Inline form id to remove after a save; submit passes it and a null handler.
		 */
		private final String id;
		private final ViewRequest req;
		private DiscussionFormEditor.DiscussionHandler handler;

		public PostCallback(String id, ViewRequest req, DiscussionFormEditor.DiscussionHandler handler)
		{
			this.id = id;
			this.req = req;
			this.handler = handler;
		}
		
		@Override
		public void onSuccess(ViewData data)
		{
			// A Comment child means the save succeeded: the save event fires first, then the
			// comment renders, the form is removed and the handler is told last.
			ViewData comment = data.getChildByName("Comment");
			if (comment != null)
			{
				fireProteusEvent("comment-save", Options.create(CommentRenderer.createEventData(comment)).getJavaScriptObject());
				CommentRenderer.renderComment(req, comment, null);
				if (id != null)
				{
					 InlineComment.remove(id);
				}
				if (handler != null)
				{
					handler.onNewComment(data);
				}
				
				// Returning here keeps the form branch below from also running for a saved
				// comment.
				return;
			}
			
			// With no Comment, a returned InlineComment form replaces the currently open one.
			ViewData inlineCommentForm = data.getChildByName("InlineComment");
			if (inlineCommentForm != null)
			{
				 InlineComment.remove(id);
				 InlineCommentWidget.render(inlineCommentForm);
			}		
		}			
	}
}
