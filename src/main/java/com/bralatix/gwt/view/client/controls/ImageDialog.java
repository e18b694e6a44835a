package com.bralatix.gwt.view.client.controls;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.ErrorEvent;
import com.google.gwt.event.dom.client.ErrorHandler;
import com.google.gwt.user.client.ui.Image;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.traction.client.Proteus;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.util.Geometry;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.traction.client.util.Rect;
import com.bralatix.gwt.view.client.LoadingRegistration;
import com.bralatix.gwt.view.client.ViewEngine;

/**
 * Static helper that shows an image in a modal message box.
 */
public class ImageDialog {

    /**
     * Creates the dialog, loads the image and shows it modally. The image is limited to 90% of the viewport. 
     * Once the image has loaded, the dialog is centered and the image dialog load event is fired.
     * 
     * @param url URL of image
     * @param altText alternative text of the image, may be null
     * @param title title of the dialog
     */
    public static final void show(String url, String altText, String title) {
        Rect bounds = Geometry.getViewportBounds();
        // Truncates toward zero; a 1000x700 viewport gives a 900x630 size cap.
        int width = (int) (bounds.w*0.9);
        int height = (int) (bounds.h*0.9);
        final Image img = new Image(url);
        if (altText!=null) {img.setAltText(altText);}
        
        /* The box is created before the load handler is added so the handler can center it. */
        TractionMessageBox.Builder builder = TractionMessageBox.create(title, true).button(i18n.core.Close())
          .esc(0).styleName("image-dialog").widget(img);
        // The box must exist before the load handler is added, since the handler centers it.
        final TractionMessageBox box = builder.getBox();
        img.getElement().getStyle().setPropertyPx("maxWidth", width);
        img.getElement().getStyle().setPropertyPx("maxHeight", height);
        final LoadingRegistration loadingRequest = ViewEngine.showLoading();
        img.addLoadHandler(new LoadHandler() {
            public final void onLoad(LoadEvent e) {
                // Ends the loading indicator once the image has loaded; the error handler ends it
                // on a load error.
                loadingRequest.onCompleted();
                box.center();
                fireLoadEvent(box, img); // after the box has been centered
            }
        });
        img.addErrorHandler(new ErrorHandler() {
            public final void onError(ErrorEvent e) {
                loadingRequest.onCompleted();
            }
        });
        builder.showModal();
    }

    /**
     * Takes the text after the last '/', decoded; "a/b%20c.png" gives "b c.png". No caller in this
     * class uses it.
     */
    private static final String getFilename(String src) {
        int slash = src.lastIndexOf('/');
        src = (slash != -1) ?  src.substring(slash + 1) : src;
        return ViewState.decode(src);
    }

    
    private static final void fireLoadEvent(TractionMessageBox box, Image img) {
        // Errors from the event listeners are logged so they cannot stop the dialog from showing.
        try {
            Proteus.fireEvent(Proteus.StandardEventType.IMAGE_DIALOG_LOAD, getEventData(box.getElement(), img.getElement()));    
        } catch (Exception ex) {
            GwtUtil.logError(ex, "Failed to fire "
                                     + Proteus.StandardEventType.IMAGE_DIALOG_LOAD
                                     + " event"); //$NON-NLS-1$
        }       
    }
    
    /**
     * Builds a plain JavaScript object holding the box and image elements for event listeners.
     */
    public static native JavaScriptObject getEventData(Element boxElement, Element imgElement) /*-{
        try {
            return {
                boxElement: boxElement,
                imgElement: imgElement,
            };
        } catch (ex) {
            @com.bralatix.gwt.traction.client.util.GwtUtil::logError(Ljava/lang/Throwable;Ljava/lang/String;)(ex, "error getting event data"); 
        }
    }-*/;

}
