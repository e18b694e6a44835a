package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;

/**
 *  An event that is fired when a comment is closed.
 */
public class CommentCloseEvent extends GwtEvent<CommentCloseHandler>
{
  private String target;

  public CommentCloseEvent(String target)
  {
    this.target = target;
  }

  /**
   *  The comment target for the comment that was created or replied to.
   */
  public String getCommentTarget()
  {
    return target;
  }

  /**
   *  True if this comment was made on a entry, or false if the comment
   *  was made on a sub-comment.
   */
  public boolean isEntryComment()
  {
    // Entry comments have a target with no dot or ending in ".00"; "12.00" and "12" count as
    // entry, "12.03" does not. Throws NullPointerException if the target is null.
    return !target.contains(".") || target.endsWith(".00");
  }

  /**
   * One shared type per event class; handlers register against getType().
   */
  private static GwtEvent.Type<CommentCloseHandler> TYPE = new GwtEvent.Type<CommentCloseHandler>();

  public static final GwtEvent.Type<CommentCloseHandler> getType() { return TYPE; }

  @Override
  public final GwtEvent.Type<CommentCloseHandler> getAssociatedType() { return TYPE; }

  @Override
  protected void dispatch(CommentCloseHandler handler) { handler.onCommentClose(this); }
}
