/*
 * Connects JSNI inline comment forms to GWT. insert checks that a comments div exists for the
 * lowercased id and asks CommentArea to fetch and insert a form. submit builds a ViewState from
 * the form, lets COMMENT_BEFORE_SAVE listeners cancel it, and posts it through the edit service.
 * PostCallback then either renders the saved comment and removes the form, or removes it and
 * renders the returned replacement form.
 */
package com.bralatix.gwt.view.client.edit;

import com.google.gwt.core.client.GWT;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.ViewCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.ViewMarkup;
import com.bralatix.gwt.view.client.controls.CommentArea;
import com.bralatix.gwt.view.client.render.CommentRenderer;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

/**
  * GWT client callbacks used by {@link InlineComment}s.
  */
public class ProteusInlineCommentHandler implements InlineComment.Handler {

  /**
    * Events:
    * 1. COMMENT_BEFORE_SAVE
    * 2. COMMENT_SAVE
    */
  public static class PostCallback extends AsyncSuccessCallback<ViewData> {
    private final String id;
    private final ViewRequest req;
    /**
     * The form id is kept so the form can be removed, and the request so the result can be
     * rendered in the same request context.
     */
    public PostCallback(String id, ViewRequest req) {
      this.id = id;
      this.req = req;
    }
    /**
     * Hides the loading indicator on failure too, before the base class handles the error.
     */
    public void onFailure(Throwable t) {
      ViewEngine.hideLoading();
      super.onFailure(t);
    }
    public void onSuccess(ViewData viewdata) {
      ViewEngine.hideLoading();

      // A "Comment" child means the save succeeded. COMMENT_SAVE is fired before rendering, then
      // the form is removed.
      final ViewData comment = viewdata.getChildByName("Comment");
      if (comment != null) {
        Proteus.fireEvent(Proteus.StandardEventType.COMMENT_SAVE, Options.create(CommentRenderer.createEventData(comment)));

        /* Skin render the comment */
        ViewEngine.renderView(req, comment, null, null);

        /* Cleanup */
        InlineComment.remove(id);
      } else {

        // Otherwise an "InlineComment" child carries a re-rendered form, which replaces the old
        // one; with neither child, the form is left open.
        final ViewData inlineCommentForm = viewdata.getChildByName("InlineComment");
        if (inlineCommentForm != null) {
          /* Re-render the returned comment form */
          InlineComment.remove(id);
          ViewEngine.renderView(req, inlineCommentForm, null, null);
        }
      }
    }
  }

  public static class GetCallback implements ViewCallback {
    
    public GetCallback(String id) {}
    
    @Override
    public boolean beforeRender(ViewRequest request, ViewData view) {
      return true;
    }
    @Override public void afterRender(ViewRequest request, ViewData view) {}
    @Override public boolean onFailure(ViewRequest request, Throwable t) {return false;}
  }

  public boolean insert(final String opttype, final String id, String extras) {
    GwtUtil.consoleInfo("InlineComment.insert(" + opttype + "," + id + ")");

    //noinspection SimplifiableIfStatement
    if (ViewMarkup.getCommentsDiv(id.toLowerCase(), true) == null)
      return false;

    // The same lowercased id used in the check is passed on for the request.
    CommentArea.requestAndInsertCommentForm(opttype, id.toLowerCase(), extras);
    return true;
  }

  public boolean submit(final String id) {

    // Parameters are read from the form with the given id; a null state means nothing is posted.
    final ViewState state = ViewState.fromForm(id, null);

    if (state == null) {
      GWT.log("Couldn't create the ViewState from the form at " + id, null);
      return false;
    }

    // Marks the request as an inline comment edit from GWT before listeners see the parameters.
    state.setParameter("rs", "{0} type comment_");
    state.setParameter("form", "gwtedit");

    // Listeners receive the parameter map; a false return cancels the submit before the loading
    // indicator is shown.
    if (!Proteus.fireEvent(Proteus.StandardEventType.COMMENT_BEFORE_SAVE, Options.create(state.getParameterMap()))) {
      GWT.log("Comment submit prevented by 'comment-before-save' event listener.");
      return false;
    }

    // Shown here and hidden by PostCallback on both success and failure.
    ViewEngine.showLoading();
    final ViewRequest req = ViewRequest.createInstanceForOtherRequest(state);
    ViewServiceFactory.getEditService().postInlineComment(req.getState(), ViewEngine.skinName, new PostCallback(id, req));

    return true;
  }

}
