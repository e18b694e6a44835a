/*
 * Places a server-rendered comment into existing page markup. renderComment reads the comment's
 * own DOM id and its target's DOM id from the view properties, then asks ViewMarkup for the inner
 * comment element, passing true and a class that defaults to sameproj. It fills that element with
 * the comment's output HTML, unhides the target's comments container and fires a Proteus insert or
 * update event. createEventData builds that event's payload, and render only delegates to
 * renderComment.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.view.client.ErrorHandler;
import com.bralatix.gwt.view.client.ViewMarkup;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

import java.util.HashMap;

/**
 * Renders wiki comments.
 */
public class CommentRenderer extends ViewRenderer<Widget> {

  /**
   * Copies four lower-case ViewData properties into camel-case event keys: id, targetid, domid and
   * targetdomid become id, targetId, domId and targetDomId.
   */
  public static final HashMap<String, String> createEventData(ViewData comment) {
    HashMap<String, String> data = new HashMap<String, String>();

    data.put("id", comment.getProperty("id"));
    data.put("targetId", comment.getProperty("targetid"));
    data.put("domId", comment.getProperty("domid"));
    data.put("targetDomId", comment.getProperty("targetdomid"));

    return data;
  }

  /**
   * A static helper method to render wiki comments.
   */
  public static final void renderComment(ViewRequest request,
                                         ViewData comment,
                                         Panel container)
  {
    // Both DOM ids are required; a missing one is reported at MESSAGE level and rendering stops
    // before any DOM change or event.
    String domId = comment.getProperty("domid", null);
    if(domId == null) {
      ErrorHandler.handleError(new IllegalStateException("No DOM ID for newly created comment?"), ErrorHandler.Level.MESSAGE);
      return;
    }

    String targetDomId = comment.getProperty("targetdomid", null);
    if(targetDomId == null) {
      ErrorHandler.handleError(new IllegalStateException("No target DOM ID for newly created comment?"), ErrorHandler.Level.MESSAGE);
      return;
    }

    Element ci = ViewMarkup.getCommentInner(domId,
                                            targetDomId,
                                            true,
                                            comment.getProperty("class", "sameproj"));

    // A null inner element ends rendering silently, with nothing reported and no event fired.
    if(ci == null)
      return;

    ci.setInnerHTML(comment.getOutput());

    Element cs = ViewMarkup.getCommentsDiv(targetDomId, true);
    if(cs == null) {
      ErrorHandler.handleError(new IllegalStateException("No comment container for newly created comment? ('"+domId+"' / '"+targetDomId+"')"), ErrorHandler.Level.MESSAGE);
      return;
    }

    // Setting display to the empty string removes the inline display rule, so a container hidden
    // that way becomes visible.
    cs.getStyle().setProperty("display", "");

    // The update flag defaults to false and selects COMMENT_UPDATE over COMMENT_INSERT; both
    // events carry the same payload from createEventData.
    Proteus.fireEvent(
      comment.getPropertyBoolean("update", false) ?
      Proteus.StandardEventType.COMMENT_UPDATE : Proteus.StandardEventType.COMMENT_INSERT,
      Options.create(createEventData(comment))
    );
  }

  @Override
  public Widget render(ViewRequest request,
                       ViewData view,
                       Panel container)
  {
    // The output goes straight into existing page elements, so no widget is handed back to the
    // caller.
    renderComment(request, view, container);

    return null;
  }

}
