/*
 * Registers itself on the global event bus for image clicks, shows each clicked image in the large
 * image dialog and then cancels the click's default browser action.
 */
package com.bralatix.gwt.view.client.controls;

import com.bralatix.gwt.regions.client.event.ImageClickEvent;
import com.bralatix.gwt.regions.client.event.ImageClickHandler;
import com.bralatix.gwt.traction.client.Global;

public class ImageManager implements ImageClickHandler {
  
  public ImageManager() {
    Global.events.addHandler(ImageClickEvent.getType(),this);
  }
  
  public void onImageClick(ImageClickEvent event) {
    ImageDialog.show(event.getUrl(),event.getAltText(),event.getTitle());
    event.getNativeEvent().preventDefault();
  }
}
