package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ErrorEvent;
import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Image;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.Rect;
import com.bralatix.gwt.view.client.ViewEngine;

/**
 * Shows an image at up to 90% of the viewport, for example at most 1152 by 720 in a 1280 by 800
 * viewport.
 */
public class ImageDialog {
  
  /**
   * Show the provided image url in a large dialog
   * @param altText the image's alt text attribute
   * @param title the dialog's title
   */
  public static final void show(String url, String altText, String title) {
    Rect bounds = Geometry.getViewportBounds();
    int width = (int)(bounds.w*0.9);
    int height = (int)(bounds.h*0.9);
    final Image img = new Image(url);
    if (altText != null) {
      img.setAltText(altText);
    }
    TractionMessageBox.Builder builder = TractionMessageBox.create(title, true)
      .button(i18n.core.Close()).esc(0)
      .styleName("image-dialog").widget(img);
    final TractionMessageBox box = builder.getBox();
    // The caps are set before the image loads so the box cannot grow past the viewport.
    img.getElement().getStyle().setPropertyPx("maxWidth",width);
    img.getElement().getStyle().setPropertyPx("maxHeight",height);
    // The box is centred only after the load, once the real size is known; the loading indicator
    // hides at that point.
    img.addLoadHandler(new LoadHandler() {
      public final void onLoad(LoadEvent event) {
        ViewEngine.hideLoading();
        box.center();
        fireLoadEvent(box,img);
      }
    });
    img.addErrorHandler(new ErrorHandler() {
      public final void onError(ErrorEvent event) {
        ViewEngine.hideLoading();
      }
    });
    // The error handler also hides this indicator, so an image that fails to load does not leave it showing.
    ViewEngine.showLoading();
    builder.showModal();
  }

  private static final String getFilename(String src) {
    int slash = src.lastIndexOf('/');
    src = slash != -1 ? src.substring(slash+1) : src;
    // Returns the last path segment URL-decoded, for example "a/my%20pic.png" becomes "my
    // pic.png".
    return ViewState.decode(src); // un-URL-ify it
  }
  
  private static final void fireLoadEvent(TractionMessageBox box, Image img) {
    try {
      // Errors from listeners are logged so they cannot break the dialog.
      Proteus.fireEvent(Proteus.StandardEventType.IMAGE_DIALOG_LOAD,getEventData(box.getElement(),img.getElement()));
    } catch (Exception e) {
      GwtUtil.logError(e,"Failed to fire "+Proteus.StandardEventType.IMAGE_DIALOG_LOAD+" event");
    }
  }
  
  /**
   * The box element's id is used as an Ext component id to find its hosting window; this fails if no
   * such component exists.
   */
  public static native JavaScriptObject getEventData(Element boxElement, Element imageElement) /*-{
    var box = boxElement.id;
    var dialog = Ext.getCmp(box); // this is the Ext.Window which hosts the message box
    return { 
      element        : dialog.getEl().dom,
      header         : dialog.header.dom,
      image          : imageElement
    };
  }-*/;
}
