/*
 * Callback interface invoked with each dispatched ProteusEvent whose name it was registered for.
 */
package com.bralatix.gwt.traction.client.event;

import com.google.gwt.event.shared.EventHandler;

public interface ProteusEventHandler extends EventHandler {

  public void onProteusEvent(ProteusEvent event);

}
