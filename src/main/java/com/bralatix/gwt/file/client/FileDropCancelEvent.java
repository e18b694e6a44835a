/*
 * A GWT event carrying no data. It is fired when the file drop cancel link is clicked, and it is
 * dispatched to FileDropCancelHandler instances.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.event.shared.GwtEvent;

public class FileDropCancelEvent extends GwtEvent<FileDropCancelHandler>{
  /**
   * One shared Type instance ties handlers registered through getType() to events whose
   * getAssociatedType returns it.
   */
  private static Type<FileDropCancelHandler> TYPE = new Type<FileDropCancelHandler>();

  public static final Type<FileDropCancelHandler> getType() {
    return TYPE;
  }

  @Override
  public final com.google.gwt.event.shared.GwtEvent.Type<FileDropCancelHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(FileDropCancelHandler handler) {
    handler.onFileDropCancel(this);
  }
}
