/*
 * Handles inline comment forms on the client. insert asks for a form for a target that has a
 * comments container. submit turns the form into view state, lets a before-save listener cancel
 * it, and posts it through the edit service. PostCallback then ends the loading indicator and
 * renders either the saved comment or a replacement form.
 */
package com.bralatix.gwt.view.client.edit;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.LoadingRegistration;
import com.bralatix.gwt.view.client.ViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.ViewMarkup;
import com.bralatix.gwt.view.client.controls.CommentArea;
import com.bralatix.gwt.view.client.render.CommentRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

/**
 *  The client side inline comment handler.
 *
 */
public class ProteusInlineCommentHandler implements InlineComment.Handler
{
  /**
   *  Inserts the comment element when the comment is rendered.
   */
  public static class PostCallback extends AsyncSuccessCallback<ViewData>
  {
    /** The comment target where it is being inserted.  The inline comment form for it is removed once saved. */
    private final String id;
    private final ViewRequest req;
    /**
     * Comes from ViewEngine.showLoading() and is completed on both success and failure, so the
     * indicator never outlives the request.
     */
    private final LoadingRegistration loadingRequest;

    public PostCallback(String id, ViewRequest req, LoadingRegistration loadingRequest)
    {
      this.id = id;
      this.req = req;
      this.loadingRequest = loadingRequest;
    }

    @Override
    public final void onFailure(Throwable t)
    {
      loadingRequest.onCompleted();

      super.onFailure(t);
    }

    @Override
    public final void onSuccess(ViewData viewdata)
    {
      loadingRequest.onCompleted();

      // A saved "Comment" child takes priority over a returned "InlineComment" form; if neither is
      // present nothing is rendered and the form stays in place.
      ViewData comment = viewdata.getChildByName("Comment");
      if (comment != null)
      {
        // fire comment event handlers using the comment data
        Proteus.fireEvent(Proteus.StandardEventType.COMMENT_SAVE, Options.create(CommentRenderer.createEventData(comment)));

        // The saved comment is rendered first, and only then is the form at id removed.
        ViewEngine.renderView(req, comment, null, null);
        InlineComment.remove(id);
      }
      else
      {
        ViewData inlineCommentForm = viewdata.getChildByName("InlineComment");
        if (inlineCommentForm != null)
        {
          // Here the old form is removed before the returned form is rendered in its place.
          InlineComment.remove(id);
          ViewEngine.renderView(req, inlineCommentForm, null, null);
        }
      }
    }
  }

  /**
   *  Callback for the comment form request; always lets the form render.
   */
  public static class GetCallback implements ViewCallback
  {
    @Override
    public void afterRender(ViewRequest request, ViewData view)
    {
    }

    @Override
    public boolean beforeRender(ViewRequest request, ViewData view)
    {
      // Always lets the form render; afterRender does nothing.
      return true;
    }

    @Override
    public boolean onFailure(ViewRequest request, Throwable t)
    {
      return false;
    }

    /**
     * The id argument is ignored.
     */
    public GetCallback(String id)
    {
    }
  }

  public ProteusInlineCommentHandler()
  {
  }

  @Override
  public boolean insert(String opttype, String id, String extras)
  {
    GwtUtil.consoleInfo("InlineComment.insert(" + opttype + "," + id + ")");

    // The id is lowercased both for the container lookup and for the form request; without a
    // comments container the call returns false and requests nothing.
    if (ViewMarkup.getCommentsDiv(id.toLowerCase(), true) == null)
      return false;

    CommentArea.requestAndInsertCommentForm(opttype, id.toLowerCase(), extras);
    return true;
  }

  @Override
  public boolean submit(String id)
  {
    // A form that yields no state aborts the submit before any event fires or any request is sent.
    ViewState state = ViewState.fromForm(id, null);
    if (state == null)
    {
      GWT.log("Couldn't create the ViewState from the form at " + id, null);
      return false;
    }

    // Both parameters are set before the event fires, so before-save listeners see them in the
    // parameter map.
    state.setParameter("rs", "{0} type comment_");
    state.setParameter("form", "gwtedit");

    // A listener returning false cancels the save, and submit reports false.
    if (!Proteus.fireEvent(Proteus.StandardEventType.COMMENT_BEFORE_SAVE, Options.create(state.getParameterMap())))
    {
      GWT.log("Comment submit prevented by 'comment-before-save' event listener.");
      return false;
    }

    ViewRequest req = ViewRequest.createInstanceForOtherRequest(state);
    ViewServiceFactory.getEditService().postInlineComment(req.getState(), ViewEngine.skinName,
      new PostCallback(id, req, ViewEngine.showLoading()));

    // True means only that the request was sent; the outcome is handled later by PostCallback.
    return true;
  }
}
