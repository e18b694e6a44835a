/*
 * Declares one operation, enhance, which receives the current ViewState and an EventBus.
 */
package com.bralatix.gwt.traction.client.progressive;

import com.google.gwt.event.shared.EventBus;
import com.bralatix.gwt.traction.client.ViewState;

public interface Enhancement
{
  public void enhance(ViewState state, EventBus eventBus);
}
