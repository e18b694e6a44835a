package com.bralatix.gwt.file.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.bralatix.gwt.traction.client.Global;

/**
 * File drop UI widget showing upload status and progress.
 * It starts hidden; cancelling fires a {@link FileDropCancelEvent}.
 */
public class FileDrop extends AbstractFileDrop {
  public FileDrop() {
    // Starts hidden and stays hidden until other code shows it.
    getElement().getStyle().setDisplay(Style.Display.NONE);
  }

  @Override
  protected void closeClick(ClickEvent event) {
    // Broadcast on the global bus; FileDropEnabler listens and clears the uploading state.
    Global.events.fireEvent(new FileDropCancelEvent());
  }

  public void setStatus(String statusMessage) {
    status.setHTML(statusMessage);
  }

  public void setPercentComplete(int percentComplete) {
    // No range checks; the value is assumed to be 0 to 100.
    progress.setWidth(percentComplete + "%");
  }
}
