package com.bralatix.gwt.regions.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Image click event handler.
 */
public interface ImageClickHandler extends EventHandler
{

  /**
   * Called when an image is clicked.
   *
   * @param event The event object containing information about the image click.
   */
  void onImageClick(ImageClickEvent event);
}
