/*
 * GWT event carrying a native key code. Dispatch hands it to each KeyActionHandler registered
 * under the one static type that getType() returns.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;

public class KeyActionEvent extends GwtEvent<KeyActionHandler> {

  private int nativeKeyCode;

  public KeyActionEvent(int nativeKeyCode) {
    this.nativeKeyCode = nativeKeyCode;
  }

  public int getNativeKeyCode() {
    return nativeKeyCode;
  }

  private static Type<KeyActionHandler> TYPE = new Type<KeyActionHandler>();

  public static final Type<KeyActionHandler> getType() {
    return TYPE;
  }

  /**
   * This is final, so a subclass cannot report a type other than the one handlers register under.
   */
  @Override
  public final Type<KeyActionHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(KeyActionHandler handler) {
    handler.onKeyAction(this);
  }


}
