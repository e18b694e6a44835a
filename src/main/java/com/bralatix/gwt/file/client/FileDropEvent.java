/*
 * Carries a DOM drop event and the files it delivered to handlers on the global event bus. Because
 * every drop on the page produces this event, isInsideElement and isInsideWidget let each handler
 * accept only drops that landed within its own area.
 */
package com.bralatix.gwt.file.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.ui.Widget;

public class FileDropEvent extends GwtEvent<FileDropHandler> {

  private final DropEvent event;
  private final FileList files;

  public FileDropEvent(DropEvent event, FileList files) {
    this.event = event;
    this.files = files;
  }

  public FileList getFiles() {
    return files;
  }

  public DropEvent getEvent() {
    return event;
  }

  public boolean isInsideWidget(Widget widget) {
    return isInsideElement(widget.getElement());
  }

  /**
   * Returns true when the native event target is the given element or one of its descendants; a
   * target that is not an Element yields false.
   */
  public boolean isInsideElement(Element element) {
    NativeEvent ne = event.getNativeEvent();
    EventTarget target = ne.getEventTarget();

    if (Element.is(target)) {
      Element elm = Element.as(target);
      return element.isOrHasChild(elm);
    }

    return false;
  }

  /**
   * One shared Type that ties handlers registered through getType() to this event.
   */
  private static Type<FileDropHandler> TYPE = new Type<FileDropHandler>();

  public static final Type<FileDropHandler> getType() {
    return TYPE;
  }

  @Override
  public final com.google.gwt.event.shared.GwtEvent.Type<FileDropHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(FileDropHandler handler) {
    handler.onFileDrop(this);
  }
}
