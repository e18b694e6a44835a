/*
 * GWT event identified by a string name and carrying an Options state. Each distinct name maps to
 * its own lazily created type, so handlers registered under getType(name) receive only events
 * constructed with an equal name.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.traction.client.Options;

import java.util.HashMap;

public class ProteusEvent extends GwtEvent<ProteusEventHandler> {

  public static final class ProteusEventType extends Type<ProteusEventHandler> {
    private final String type;

    /**
     * The constructor is private, so instances come only from getType and stay unique per name.
     */
    private ProteusEventType(String type) {
      this.type = type;
    }
  }

  /**
   * The cache makes repeated getType calls with an equal name return the same type object; a fresh
   * type per call would match no registered handler.
   */
  final private static HashMap<String, ProteusEventType> types = new HashMap<String, ProteusEventType>();

  public final static ProteusEventType getType(String name) {
    ProteusEventType ret = types.get(name);
    if (ret == null) {
      ret = new ProteusEventType(name);
      types.put(name, ret);
    }
    return ret;
  }

  private String name;

  private Options state;

  public ProteusEvent(String name, Options state) {
    this.name = name;
    this.state = state;
  }

  @Override
  public Type<ProteusEventHandler> getAssociatedType() {
    return getType(name);
  }

  @Override
  protected void dispatch(ProteusEventHandler handler) {
    handler.onProteusEvent(this);
  }

  public String getName() {
    return name;
  }

  public Options getState() {
    return state;
  }

}
