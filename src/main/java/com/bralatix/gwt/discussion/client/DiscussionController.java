/*
 * Posts inline comments and loads the inline comment form, acting as the InlineComment handler
 * from construction onward. submit reads the state from the form at the given id, adds fixed
 * parameters, lets page listeners veto through a "comment-before-save" event, and then posts
 * through the edit service. PostCallback handles that response, and also the one from
 * EmbeddedDiscussionFormEditor: it renders a returned comment and fires "comment-save", or else
 * re-renders a returned InlineComment form. openCommentForm fetches a blank form for the commented
 * region and renders it.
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

public class DiscussionController implements InlineComment.Handler {

  /**
   * Returns the result of ProteusEvents.fireEvent when the host page defines that object, and true
   * otherwise, so a page with no event script lets every action go ahead.
   */
  public static native boolean fireProteusEvent(String eventName, JavaScriptObject eventData)
  /*-{	  
    if (typeof ($wnd.ProteusEvents) != 'undefined') {
      return $wnd.ProteusEvents.fireEvent(eventName, eventData);
    }
    return true;
  }-*/;

  /**
   * Built by submit with the form's id and a null handler, and by EmbeddedDiscussionFormEditor
   * with a null id and its DiscussionHandler.
   */
  static public class PostCallback extends AsyncSuccessCallback<ViewData> {

    private final String id;

    private final ViewRequest req;
    
    private EmbeddedDiscussionFormEditor.DiscussionHandler handler;

    public PostCallback(String id, ViewRequest req, EmbeddedDiscussionFormEditor.DiscussionHandler handler) {
      this.id = id;
      this.req = req;
      this.handler = handler;
    }

    @Override
    public void onSuccess(ViewData data) {
      // A Comment child means the post produced a comment; without one, the response is checked
      // for an InlineComment form.
      ViewData comment = data.getChildByName("Comment");
      if (comment != null) {
        fireProteusEvent("comment-save", Options.create(
            CommentRenderer.createEventData(comment)).getJavaScriptObject());
        CommentRenderer.renderComment(req, comment, null);
        // id is null on the embedded editor's path, which has no inline form to remove.
        if (id != null) {
          InlineComment.remove(id);
        }
        if (handler != null) {
          handler.onNewComment(data);
        }
      } else {
        // The old inline form is removed and the returned one is rendered in its place; if the
        // response has neither child, nothing happens.
        ViewData inlineCommentForm = data.getChildByName("InlineComment");
        if (inlineCommentForm != null) {
          InlineComment.remove(id);
          // we are still here, render now that this is closed
          InlineCommentWidget.render(inlineCommentForm);
        }
      }
    }

  }

  /**
   * Sent with every postInlineComment call made by submit.
   */
  private String skinName;

  /**
   * Creates the controller and registers it as the inline comment handler.
   */
  public DiscussionController(String skinName) {
    this.skinName = skinName;
    InlineComment.setup(this);
  }

  @Override
  public boolean insert(String opttype, String id, String extras) {
    // Returns false for any arguments.
    return false;
  }

  /**
   * Returns true only once the post has been sent; it returns false when no state can be read from
   * the form at id or when a listener vetoes the save.
   */
  public boolean submit(String id) {
    // so we figure out the context now from the form
    ViewState state = ViewState.fromForm(id, null);

    if (state == null) {
      // perhaps we didn't find the form
      GWT.log("Couldn't create the ViewState from the form at " + id, null);
      return false;
    }
    // These fixed parameters are added to the state read from the form before the request is built
    // from it.
    state.setParameter("rs", "{0} type widget_comment_");
    state.setParameter("form", "gwtedit");

    state.setParameter("sdl", "com.bralatix.sdl.widget.comment_");

    // and create a request from that state
    ViewRequest req = ViewRequest.createInstanceForOtherRequest(state);

    // Fired after the fixed parameters are set, so listeners see them in the map; if a listener
    // returns false, nothing is posted.
    if (!fireProteusEvent("comment-before-save", Options.create(state.getParameterMap())
        .getJavaScriptObject())) {
      GWT.log("Comment submit prevented by 'comment-before-save' event listener.");
      return false;
    }

    // do the post
    ViewServiceFactory.getEditService().postInlineComment(req.getState(), skinName,
        new PostCallback(id, req, null));
    return true;
  }

  /**
   * Loads and renders the inline comment form.
   * 
   * @param triggerRegion Element inside the region the comment is for.
   */
  protected final void openCommentForm(Element triggerRegion) {
    openCommentForm_(triggerRegion);
  }

  // Render a comment form inline
  private static final void openCommentForm_(Element triggerRegion) {

    // The search starts at the trigger's parent; its result is used without a check, so the
    // trigger must lie inside an element this lookup finds.
    Element parent = DiscussionRegionController.findParentElementWithAttribute(triggerRegion.getParentElement(), "rg", "c#");

    String rg = parent.getAttribute("rg");
    // Drops the first two characters of rg: "c#123" gives "123", which becomes "123.00" below,
    // while "c#123.4" stays "123.4".
    String tractionId = rg.substring(2);

    if (!tractionId.contains(".")) {
      tractionId += ".00";
    }

    ViewState formState = ViewState.fromHistoryToken("/commentform_&avatar=t&target=" + tractionId);
    ViewRequest request = ViewRequest.createInstanceForOtherRequest(formState);

    ViewServiceAsync view = ViewServiceFactory.getViewService();
    view.get(request, new AsyncSuccessCallback<ViewData>() {

      @Override
      public void onSuccess(ViewData result) {
        // If the InlineComment child is missing, an error is logged and nothing is rendered.
        ViewData inlineComment = result.getChildByName("InlineComment");
        if (inlineComment == null) {
          GwtUtil.logError(new IllegalArgumentException(),
              "No InlineComment ViewData in response?");
        } else {
          InlineCommentWidget.render(inlineComment);
        }
      }
    });
  }
}
